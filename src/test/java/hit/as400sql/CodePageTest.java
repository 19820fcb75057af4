package hit.as400sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import hit.as400.As400Driver;

class CodePageTest {

  // J13: a ccsid without a converter is refused before any socket is opened.
  @Test
  void loadConfigRefusesAnUnknownCcsid() {
    Properties props = new Properties();
    props.setProperty("ccsid", "4711");
    ConnectionInfo info = new ConnectionInfo("jdbc:as400://localhost:1", props);
    SQLException refused = assertThrows(SQLException.class,
        () -> new As400Connection(new As400Driver(), info) { public void checkLicense() {} });
    assertEquals("22522", refused.getSQLState());
  }
}
