package hit.jca.spi;

import hit.as400.As400DataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class SPIDataSource extends As400DataSource {
   private ManagedConnectionFactory mcf;
   private ConnectionManager cm;
   private transient Context ctx;
   private String xaDataSourceName;

   /**
    * Creates a new instance of SPIDataSource
    */
   public SPIDataSource(ManagedConnectionFactory mcf, ConnectionManager cm) {
      this.mcf = mcf;
      if (cm == null) {
         this.cm = new SPIConnectionManager();
      } else {
         this.cm = cm;
      }
   }

   public void setXADataSourceName(String xaDSName) {
      xaDataSourceName = xaDSName;
   }

   public String getXADataSourceName() {
      return xaDataSourceName;
   }

   public Connection getConnection() throws SQLException {
      try {
         return (Connection) cm.allocateConnection(mcf, null);
      } catch (ResourceException ex) {
         throw new SQLException(ex.getMessage());
      }
   }

   public Connection getConnection(String userName, String password) throws SQLException {
      SPIConnectionRequestInfo info = new SPIConnectionRequestInfo(userName, password);
      try {
         return (Connection) cm.allocateConnection(mcf, info);
      } catch (ResourceException ex) {
         throw new SQLException(ex.getMessage());
      }
   }

   public Connection getPhysicalConnection(String inUser, String inPassword) throws Exception {
      Connection underlyingConn = null;
      constructURL();
      String url = getURL();
      try {
         if (inUser == null) {
            underlyingConn = DriverManager.getConnection(url, passwordProperty(null));
         } else {
            underlyingConn = DriverManager.getConnection(url + ";user=" + inUser, passwordProperty(inPassword));
         }

         return underlyingConn;
      } catch (Exception ex) {
         throw ex;
      }
   }

   protected XAConnection getXAConnection(String inUser, String inPassword)
            throws ResourceException {
      XADataSource nsXADataSource = null;
      try {
         if (ctx == null) {
            ctx = new InitialContext();
         }

         nsXADataSource = (XADataSource) ctx.lookup(xaDataSourceName);
         XAConnection xaConn = null;
         if (inUser == null || inUser.length() == 0) {
            xaConn = nsXADataSource.getXAConnection();
         } else {
            xaConn = nsXADataSource.getXAConnection(inUser, inPassword);
         }
         return xaConn;
      } catch (Exception ex) {
         throw new ResourceException(ex.getMessage());
      }
   }

}
