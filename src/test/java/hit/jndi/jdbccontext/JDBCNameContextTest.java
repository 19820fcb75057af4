package hit.jndi.jdbccontext;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.SQLException;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import hit.as400.As400ConnectionPoolDataSource;
import hit.as400.As400DataSource;
import hit.as400.As400PooledDataSource;

class JDBCNameContextTest {

  @TempDir
  Path dir;

  JDBCNameContext context() throws Exception {
    System.setProperty("hit.jndi.jdbccontext.binding_file", dir.resolve("jdbc.bindings").toString());
    return new JDBCNameContext(null);
  }

  @AfterEach
  void clearBindingFile() {
    System.clearProperty("hit.jndi.jdbccontext.binding_file");
  }

  static As400DataSource dataSource() throws Exception {
    As400DataSource ds = new As400DataSource();
    ds.setServerName("localhost");
    ds.setPortNumber(18471);
    ds.setDatabaseName("@LIB1,LIB2");
    ds.setDataSourceName("orders");
    ds.setUser("OPS");
    ds.setPassword("p@ss@word");
    ds.setConnectionOptions("naming=system;ccsid=37;x=a@");
    return ds;
  }

  // J22 and J18's Reference round trip: a data source bound in the file comes back through its own
  // ObjectFactory with every property, values holding, starting or ending with '@' included.
  @Test
  void bindsLooksUpListsRenamesAndUnbindsADataSource() throws Exception {
    JDBCNameContext ctx = context();
    ctx.bind("jdbc/orders", dataSource());
    As400DataSource back = (As400DataSource) ctx.lookup("jdbc/orders");
    assertEquals(dataSource().getAllValues(), back.getAllValues());
    assertInstanceOf(As400DataSource.class, ctx.lookup(new CompositeName("jdbc/orders")));
    assertEquals("jdbc:as400://localhost:18471;libraries=@LIB1,LIB2;user=OPS;naming=system;ccsid=37;x=a@", back.getURL());

    NamingEnumeration names = ctx.list("");
    NameClassPair pair = (NameClassPair) names.next();
    assertEquals("jdbc/orders", pair.getName());
    assertEquals("hit.as400.As400DataSource", pair.getClassName());
    assertFalse(names.hasMore());

    ctx.rename("jdbc/orders", "jdbc/sales");
    assertThrows(NameNotFoundException.class, () -> ctx.lookup("jdbc/orders"));
    Binding binding = (Binding) ctx.listBindings("").next();
    assertEquals("jdbc/sales", binding.getName());
    assertEquals(dataSource().getAllValues(), ((As400DataSource) binding.getObject()).getAllValues());
    ctx.bind("jdbc/other", dataSource());
    assertThrows(NameAlreadyBoundException.class, () -> ctx.rename("jdbc/other", "jdbc/sales"));
    assertInstanceOf(As400DataSource.class, ctx.lookup("jdbc/other"));
    ctx.unbind("jdbc/other");

    ctx.unbind("jdbc/sales");
    assertFalse(ctx.list("").hasMore());
    assertThrows(NameNotFoundException.class, () -> ctx.lookup("jdbc/sales"));
  }

  // A binding with an empty value keeps its fields in place; without a factory the Reference itself
  // comes back.
  @Test
  void keepsAnEmptyField() throws Exception {
    JDBCNameContext ctx = context();
    Referenceable empty = () -> new Reference("some.Type", new StringRefAddr("ref", ""), null, null);
    ctx.bind("empty", empty);
    Reference ref = (Reference) ctx.lookup("empty");
    assertEquals("some.Type", ref.getClassName());
    assertEquals("", ref.get("ref").getContent());
    assertEquals("", ((Reference) ((Binding) ctx.listBindings("").next()).getObject()).get("ref").getContent());
  }

  // listBindings restores a pooled data source in this context, where it finds its pool data source.
  @Test
  void listsAPooledDataSource() throws Exception {
    JDBCNameContext ctx = context();
    ctx.bind("jdbc/cp", new As400ConnectionPoolDataSource());
    As400PooledDataSource pooled = new As400PooledDataSource();
    pooled.namingContext = ctx;
    pooled.setDataSourceName("jdbc/cp");
    ctx.bind("jdbc/pooled", pooled);
    NamingEnumeration bindings = ctx.listBindings("");
    bindings.next();
    assertNotNull(((As400PooledDataSource) ((Binding) bindings.next()).getObject()).getPoolDataSource());
  }

  // J18: the looked-up data source's getConnection reaches the driver, which refuses it without a
  // valid licence.
  @Test
  void getConnectionReachesTheLicenceCheck() throws Exception {
    JDBCNameContext ctx = context();
    ctx.bind("jdbc/orders", dataSource());
    As400DataSource ds = (As400DataSource) ctx.lookup("jdbc/orders");
    SQLException refused = assertThrows(SQLException.class, ds::getConnection);
    assertEquals("42968", refused.getSQLState());
    refused = assertThrows(SQLException.class, () -> ds.getConnection("OTHER", "pwd"));
    assertEquals("42968", refused.getSQLState());
  }
}
