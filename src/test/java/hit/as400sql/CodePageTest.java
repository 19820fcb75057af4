package hit.as400sql;

import static java.nio.charset.StandardCharsets.UTF_16BE;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * J13: text through the connection's code page, written in the SQL text and read back from the
 * column.
 */
class CodePageTest {

  static ResultSet writeAndRead(int ccsid, String text) throws SQLException {
    As400Connection con = TestHost.connect("libraries=J13;ccsid=" + ccsid);
    Statement st = con.createStatement();
    st.executeUpdate("CREATE TABLE T" + ccsid + " (V VARCHAR(60))");
    st.executeUpdate("INSERT INTO T" + ccsid + " VALUES ('" + text + "')");
    ResultSet rs = st.executeQuery("SELECT V FROM T" + ccsid);
    assertTrue(rs.next());
    return rs;
  }

  // The host's bytes are those of the code page (1027 is the single-byte part of 939).
  @Test
  void dedicatedConvertersKeepTextOutsideAscii() throws Exception {
    Object[][] cases = { { 37, "Café ¢ ñ ü", "IBM037" }, { 1027, "ｶﾀｶﾅ ¥‾¬ £", "x-IBM939" } };
    for (Object[] c : cases) {
      ResultSet rs = writeAndRead((Integer) c[0], (String) c[1]);
      assertEquals(c[1], rs.getString(1));
      assertArrayEquals(((String) c[1]).getBytes(Charset.forName((String) c[2])), rs.getBinaryStream(1).readAllBytes());
      rs.getStatement().getConnection().close();
    }
  }

  // 5035 converts as 939: the host holds the characters themselves, so UPPER works on them.
  @Test
  void aCcsidConvertedAsAnotherKeepsItsCharactersOnTheHost() throws Exception {
    ResultSet rs = writeAndRead(5035, "テスト日本語abc").getStatement().executeQuery("SELECT UPPER(V) FROM T5035");
    assertTrue(rs.next());
    assertEquals("テスト日本語ABC", rs.getString(1));
    // A Unicode stream takes as many host bytes as its text needs, neither cut nor padded.
    PreparedStatement ps = rs.getStatement().getConnection().prepareStatement("INSERT INTO T5035 VALUES (?)");
    ps.setUnicodeStream(1, new java.io.ByteArrayInputStream("日本".getBytes(UTF_16BE)), 4);
    ps.executeUpdate();
    rs = rs.getStatement().executeQuery("SELECT V FROM T5035 WHERE V = '日本'");
    assertTrue(rs.next());
    rs.getStatement().getConnection().close();
  }

  // ccsid 420 keeps the host's text in visual order with shaped letters; it reads back in
  // logical order, also as double-byte Unicode.
  @Test
  void arabicWithDigitsAndLatinWordsReadsBackAsWritten() throws Exception {
    String text = "IBM JDBC: كتاب عربي 12 و 7 ملفات";
    ResultSet rs = writeAndRead(420, text);
    assertEquals(text, rs.getString(1));
    assertArrayEquals("IBM JDBC: تاﻓﻟﻣ ٧ و ١٢ ﻲﺑرﻋ باﺗﻛ".getBytes(Charset.forName("IBM420")), rs.getBinaryStream(1).readAllBytes());
    assertEquals(text, new String(rs.getUnicodeStream(1).readAllBytes(), UTF_16BE));
    // A LAM ALEF ligature makes the host text shorter than its chars: the frame counts bytes.
    Statement st = rs.getStatement();
    st.executeUpdate("UPDATE T420 SET V = 'JDBC للسلام'");
    ResultSet again = st.executeQuery("SELECT V FROM T420");
    assertTrue(again.next());
    assertEquals("JDBC للسلام", again.getString(1));
    // Arabic first, as a parameter: the space after the Latin word stays between the words.
    PreparedStatement ps = st.getConnection().prepareStatement("UPDATE T420 SET V = ?");
    ps.setString(1, "كتاب abc كتاب");
    ps.executeUpdate();
    again = st.executeQuery("SELECT V FROM T420");
    assertTrue(again.next());
    assertEquals("كتاب abc كتاب", again.getString(1));
    // HAMZA joins no letter after it, so the closing ALEF stands isolated, not final.
    ps.setString(1, "جزءا");
    ps.executeUpdate();
    again = st.executeQuery("SELECT V FROM T420");
    assertTrue(again.next());
    assertArrayEquals("اءزﺟ".getBytes(Charset.forName("IBM420")), again.getBinaryStream(1).readAllBytes());
    // Digits after an Arabic run stand before it on the host, as Arabic-Indic digits.
    ps.setString(1, "IBM JDBC: كتاب عربي 12");
    ps.executeUpdate();
    again = st.executeQuery("SELECT V FROM T420");
    assertTrue(again.next());
    assertEquals("IBM JDBC: كتاب عربي 12", again.getString(1));
    // A CHAR parameter shorter than its column is padded to the column's length.
    st.executeUpdate("CREATE TABLE C420 (C CHAR(24))");
    ps = st.getConnection().prepareStatement("INSERT INTO C420 VALUES (?)");
    ps.setString(1, "ABC 42");
    ps.executeUpdate();
    again = st.executeQuery("SELECT C FROM C420");
    assertTrue(again.next());
    assertEquals(String.format("%-24s", "ABC 42"), again.getString(1));
    st.getConnection().close();
  }

  // A space dropped after a final-state letter (DAL) leaves nothing in its place.
  @Test
  void optimizationShortensTheTextByTheSpacesDropped() {
    assertEquals("دب", ArabicCharClassifier.Optimization("دب", "د ب"));
  }

  // A ccsid without a converter is refused before any socket is opened.
  @Test
  void loadConfigRefusesAnUnknownCcsid() {
    SQLException refused = assertThrows(SQLException.class,
        () -> TestHost.connect("jdbc:as400://localhost:1;ccsid=4711", "test"));
    assertEquals("22522", refused.getSQLState());
  }
}
