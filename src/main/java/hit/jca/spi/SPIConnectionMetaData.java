package hit.jca.spi;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

public class SPIConnectionMetaData implements ManagedConnectionMetaData {
   private SPIManagedConnection mc;
   private Connection conn;
   private boolean loaded = false;

   private String productName;
   private String productVersion;
   private int maxConnections;
   private String userName;

   /**
    * loads the connection meta-data
    */
   private void load() throws ResourceException {
      try {
         DatabaseMetaData metaData = conn.getMetaData();

         productName = metaData.getDatabaseProductName();
         productVersion = metaData.getDatabaseProductVersion();
         maxConnections = metaData.getMaxConnections();
         userName = metaData.getUserName();
      } catch (Exception ex) {
         throw new ResourceException(ex.getMessage());
      }
   }

   /** Creates the meta-data for the given managed connection */
   public SPIConnectionMetaData(SPIManagedConnection mc) {
      this.mc = mc;
      conn = mc.getPhysConnection();
   }

   /**
    * Return the EIS product name.
    */
   public String getEISProductName() throws ResourceException {
      if (!loaded) load();
      return productName;
   }

   /** Return the EIS product version */
   public String getEISProductVersion() throws ResourceException {
      if (!loaded) load();
      return productVersion;
   }

   /** The maximum limit for total number of connections */
   public int getMaxConnections() throws ResourceException {
      if (!loaded) load();
      return maxConnections;
   }

   /** Return name of the user associated with the ManagedConnection instance. */
   public String getUserName() throws ResourceException {
      if (!loaded) load();
      return userName;
   }
}
