/*
 * Checks the driver's public surface: which URLs it claims through DriverManager, the property
 * list it reports for a URL, the version line main prints, and the refusal of a connection with
 * SQLState 42968 when no valid licence key is given. Each test makes its own driver or goes
 * through DriverManager after loading the class, so the tests share no state beyond that
 * registration.
 */
package hit.as400;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class As400DriverTest {

  // J1: Class.forName registers the driver, which takes both subprotocols and no other.
  @Test
  void loadsAndAcceptsItsUrlsOnly() throws Exception {
    // Loading the class is what registers the driver, so getDriver finds it for the two
    // subprotocols that follow.
    Class.forName("hit.as400.As400Driver");
    assertInstanceOf(As400Driver.class, DriverManager.getDriver("jdbc:as400://localhost/DB"));
    assertInstanceOf(As400Driver.class, DriverManager.getDriver("jdbc:HIT-AS400://localhost:8471;naming=system"));
    assertThrows(SQLException.class, () -> DriverManager.getDriver("jdbc:db2://localhost/DB"));
    // A URL without the jdbc: prefix is refused by acceptsURL itself, without DriverManager in
    // between.
    assertFalse(new As400Driver().acceptsURL("as400://localhost"));
  }

  @Test
  void listsItsPropertiesWithTheUrlsValues() {
    DriverPropertyInfo[] info = new As400Driver().getPropertyInfo("jdbc:as400://localhost;libraries=LIB1", new Properties());
    // 26 is the full property count, and info[0] must be the required user property, so adding or
    // reordering properties breaks these checks.
    assertEquals(26, info.length);
    assertTrue(info[0].required && info[0].name.equals("user"));
    // The passed Properties are empty, so the LIB1 value can only come from the URL's
    // ;libraries=LIB1 part.
    DriverPropertyInfo libraries = Arrays.stream(info).filter(p -> p.name.equals("libraries")).findFirst().get();
    assertEquals("LIB1", libraries.value);
  }

  @Test
  void mainPrintsTheVersion() {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // main writes to System.out, so it is captured here and restored in finally even if main
    // throws.
    System.setOut(new PrintStream(printed));
    try {
      As400Driver.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    As400Driver driver = new As400Driver();
    // The printed line must carry the same major and minor versions the driver reports, and a
    // failure shows what was printed.
    assertTrue(printed.toString().contains("Version " + driver.getMajorVersion() + "." + driver.getMinorVersion()), printed.toString());
  }

  // J2: no connection without a valid key, whether no key or an invalid one is given.
  @Test
  void refusesAConnectionWithoutAValidLicense() throws Exception {
    Class.forName("hit.as400.As400Driver");
    Properties props = new Properties();
    props.setProperty("user", "TEST");
    props.setProperty("password", "pwd");
    SQLException refused = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:as400://localhost/DB", props));
    assertEquals("42968", refused.getSQLState());
    // A key that does not validate gives the same 42968 refusal as no key, here reached through
    // the lower-case subprotocol.
    props.setProperty("license", "970224-015-005-AL-0001-001-E828");
    refused = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:hit-as400://localhost/DB", props));
    assertEquals("42968", refused.getSQLState());
  }
}
