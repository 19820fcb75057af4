package hit.silverstream;

import static org.junit.jupiter.api.Assertions.*;

import com.sssw.db.api.AgiSqlDDLGenerator;
import com.sssw.db.api.AgiSqlDMLGenerator;
import com.sssw.rt.util.MalformedMetaDataException;
import com.sssw.rt.util.MetaData;
import com.sssw.rt.util.MetaDataParser;
import com.sssw.srv.sql.TypeNotSupportedException;
import hit.as400sql.TestHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** The SilverStream SQL generators of both versions, on the example metadata file that the README names. */
class SqlGeneratorsTest {

  static final String SHOP = "stubs/silverstream/shop.meta";

  record Version(String name, AgiSqlDDLGenerator ddl, AgiSqlDMLGenerator dml, Consumer<String[]> command,
      String createOption) {
    public String toString() {
      return name;
    }
  }

  static Stream<Version> versions() {
    return Stream.of(
        new Version("2.5", new hit.as400ss25.SqlDDLGenerator(), new hit.as400ss25.SqlDMLGenerator(),
            hit.as400ss25.SqlDDLGenerator::main, "-c"),
        new Version("3.0", new hit.as400ss30.SqlDDLGenerator(), new hit.as400ss30.SqlDMLGenerator(),
            hit.as400ss30.SqlDDLGenerator::main, "-t"));
  }

  // J23: the CREATE TABLE statements (and 3.0's CREATE INDEX) of the example file run on the host.
  @ParameterizedTest
  @MethodSource("versions")
  void theCreateStatementsRunOnTheHost(Version v) throws Exception {
    try (Connection con = TestHost.connect("libraries=SS" + v.name().replace(".", ""));
        Statement st = con.createStatement()) {
      MetaData orders = null;
      for (MetaData table = MetaDataParser.fromFile(SHOP).getFirstChild(); table != null; table = table.getNextMetaData()) {
        st.executeUpdate(v.ddl().generateCreateStmt(table, con));
        orders = table;
      }
      if (v.ddl() instanceof hit.as400ss30.SqlDDLGenerator ddl30) {
        MetaData index = orders.getFirstChild();
        while (!index.getType().equals("INDEX")) {
          index = index.getNextMetaData();
        }
        st.executeUpdate(ddl30.generateCreateIndexStmt(index));
      }
      st.executeUpdate("INSERT INTO Customer VALUES (1, 'Ann')");
      assertEquals(1, st.executeUpdate("INSERT INTO Orders VALUES (1, 1, 12.50, CURRENT TIMESTAMP, X'0102')"));
      assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO Orders (OrderNo, CustId) VALUES (2, 2)"));
    }
  }

  // Two nameless foreign keys of one table get distinct default names, so the CREATE TABLE runs.
  @ParameterizedTest
  @MethodSource("versions")
  void twoNamelessForeignKeysGetDistinctNames(Version v, @TempDir Path dir) throws Exception {
    String key = "\n    FOREIGNKEY\n      _Columns = %s\n      _RefTable = Customer\n      _RefCols = Id";
    MetaData sale = MetaDataParser.fromFile(Files.writeString(dir.resolve("sale.meta"), "DATABASE Shop\n  TABLE Sale"
        + "\n    COLUMN Buyer\n      _ColType = INTEGER\n    COLUMN Seller\n      _ColType = INTEGER"
        + String.format(key, "Buyer") + String.format(key, "Seller")).toString()).getFirstChild();
    try (Connection con = TestHost.connect("libraries=SSFK" + v.name().replace(".", ""));
        Statement st = con.createStatement()) {
      st.executeUpdate(v.ddl().generateCreateStmt(MetaDataParser.fromFile(SHOP).getFirstChild(), con));
      st.executeUpdate(v.ddl().generateCreateStmt(sale, con));
    }
  }

  @ParameterizedTest
  @MethodSource("versions")
  void anUnsupportedColumnTypeAndANodeThatIsNotATableAreRefused(Version v) throws Exception {
    Method typeClause = Class.forName(v.ddl().getClass().getPackageName() + ".As400")
        .getMethod("generateColumnTypeClause", StringBuffer.class, int.class, int.class, int.class, boolean.class);
    typeClause.setAccessible(true);
    InvocationTargetException e = assertThrows(InvocationTargetException.class,
        () -> typeClause.invoke(null, new StringBuffer(), Types.ARRAY, 0, 0, false));
    assertInstanceOf(TypeNotSupportedException.class, e.getCause());

    MetaData database = MetaDataParser.fromFile(SHOP);
    assertThrows(MalformedMetaDataException.class, () -> v.ddl().generateCreateStmt(database, null));
  }

  @ParameterizedTest
  @MethodSource("versions")
  void insert(Version v) throws Exception {
    MetaData customer = MetaDataParser.fromFile(SHOP).getFirstChild();
    assertEquals("INSERT INTO Customer(Id, CustName) VALUES (?, 'Ann')",
        v.dml().generateInsertStmt(new String[] {"Id", "CustName"}, new String[] {"?", "'Ann'"}, customer));
  }

  // J23-6: an outer join from a table already joined (c, the right table before; o, the first left one) chains on.
  @ParameterizedTest
  @MethodSource("versions")
  void anOuterJoinFromATableAlreadyJoinedChainsOn(Version v, @TempDir Path dir) throws Exception {
    String joins = "OUTERJOIN";
    for (String[] j : new String[][] {{"ORD", "o", "o.CUST", "CUST", "c", "c.ID"},
        {"CUST", "c", "c.REGION", "REGION", "r", "r.ID"}, {"ORD", "o", "o.SHIP", "SHIPPER", "s", "s.ID"}}) {
      joins += String.format("\n JOIN\n  LeftTable = %s\n  LeftAlias = %s\n  LeftColumn = %s\n  RightTable = %s"
          + "\n  RightAlias = %s\n  RightColumn = %s", (Object[]) j);
    }
    MetaData join = (MetaData) v.dml().getClass().getMethod("generateODBCOuterJoinMeta", MetaData.class).invoke(v.dml(),
        MetaDataParser.fromFile(Files.writeString(dir.resolve("joins.meta"), joins).toString()));
    assertEquals("ORD o LEFT OUTER JOIN CUST c ON o.CUST = c.ID LEFT OUTER JOIN REGION r ON c.REGION = r.ID"
        + " LEFT OUTER JOIN SHIPPER s ON o.SHIP = s.ID", join.getStringValue("FromOuterSyntax"));
  }

  @Test
  void update() throws Exception {
    MetaData customer = MetaDataParser.fromFile(SHOP).getFirstChild();
    assertEquals("UPDATE Customer SET CustName = ?, Id = 2 WHERE Id = 1", new hit.as400ss30.SqlDMLGenerator()
        .generateUpdateStmt(new String[] {"CustName", "Id"}, new String[] {"?", "2"}, customer, "Id = 1"));
  }

  @Test
  void aColumnDefaultRunsOnTheHost() throws Exception {
    MetaData customer = MetaDataParser.fromFile(SHOP).getFirstChild();
    customer.getFirstChild().getNextMetaData().setValue("DefValue", "none");
    customer.getFirstChild().getNextMetaData().setValue("_Unique", "true");
    try (Connection con = TestHost.connect("libraries=SSDEF"); Statement st = con.createStatement()) {
      st.executeUpdate(new hit.as400ss30.SqlDDLGenerator().generateCreateStmt(customer, con));
      st.executeUpdate("INSERT INTO Customer (Id) VALUES (1)");
      ResultSet rs = st.executeQuery("SELECT CustName FROM Customer");
      assertTrue(rs.next());
      assertEquals("none", rs.getString(1));
    }
  }

  // J23-7: with QuoteIdentifiers on, 3.0's CREATE INDEX and the ALTER that drops a named key find what CREATE made.
  @ParameterizedTest
  @MethodSource("versions")
  void withQuotedIdentifiersTheIndexAndAKeyDropRunOnTheHost(Version v) throws Exception {
    MetaData options = new MetaData();
    options.setValue("QuoteIdentifiers", "true");
    v.ddl().getClass().getMethod("setDDLGeneratorOptions", MetaData.class).invoke(v.ddl(), options);
    MetaData customer = MetaDataParser.fromFile(SHOP).getFirstChild();
    MetaData key = customer.getFirstChild().getNextMetaData().getNextMetaData();
    key.setValue("Name", "CustKey");
    try (Connection con = TestHost.connect("libraries=SSQ" + v.name().replace(".", ""));
        Statement st = con.createStatement()) {
      st.executeUpdate(v.ddl().generateCreateStmt(customer, con));
      if (v.ddl() instanceof hit.as400ss30.SqlDDLGenerator ddl30) {
        MetaData index = new MetaData();
        index.setValue("Name", "ByName");
        index.setValue("_Table", "Customer");
        index.setValue("_Columns", "CustName");
        st.executeUpdate(ddl30.generateCreateIndexStmt(index));
      }
      key.setValue("State", "2");
      Method alter = v.ddl().getClass().getMethod("generateAlterStmts", MetaData.class, Vector.class, Connection.class);
      st.executeUpdate(((String[]) alter.invoke(v.ddl(), customer, null, con))[0]);
    }
  }

  @ParameterizedTest
  @MethodSource("versions")
  void commandPrintsTheCreateStatements(Version v) {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      v.command().accept(new String[] {"-v", v.createOption(), SHOP});
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString().contains("CREATE TABLE Orders\n(\n  OrderNo DECIMAL(9)  NOT NULL\n, CustId INTEGER\n"),
        printed.toString());
  }

  // 3.0's command with -e -i runs the CREATE INDEX through the -L connection (here an H2 database), in a JVM of its own.
  @Test
  void commandCreatesTheIndexWithE(@TempDir Path dir) throws Exception {
    String url = "jdbc:h2:" + dir.resolve("db");
    try (Connection con = DriverManager.getConnection(url, "sa", "")) {
      con.createStatement().execute("CREATE TABLE Customer (Id INT, CustName VARCHAR(40))");
    }
    Path index = Files.writeString(dir.resolve("index.meta"), "INDEX ByName\n  _Table = Customer\n  _Columns = [CustName]\n");
    assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        System.getProperty("java.class.path"), "hit.as400ss30.SqlDDLGenerator", "-e", "-L", url, "-D", "org.h2.Driver",
        "-U", "sa", "-P", "", "-i", index.toString()).inheritIO().start().waitFor());
    try (Connection con = DriverManager.getConnection(url, "sa", "")) {
      con.createStatement().execute("DROP INDEX ByName");
    }
  }
}
