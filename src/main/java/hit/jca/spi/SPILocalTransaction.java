/*
 * Local transaction over a managed connection's physical connection: begin records the current
 * auto-commit setting and turns auto-commit off, and commit or rollback restores the recorded
 * setting afterwards.
 */
package hit.jca.spi;

import java.sql.Connection;
import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;

public class SPILocalTransaction implements LocalTransaction {
   SPIManagedConnection mc;
   Connection conn;
   /**
    * Defaults to false, so a commit or rollback without a prior begin leaves auto-commit off.
    */
   boolean autoCommit;

   public SPILocalTransaction(SPIManagedConnection mc) {
      this.mc = mc;
      conn = this.mc.getPhysConnection();
   }

   public void begin() throws ResourceException {
      try {
         checkConnection();
         autoCommit = conn.getAutoCommit();
         conn.setAutoCommit(false);
      } catch (SQLException ex) {
         throw new ResourceException(ex.getMessage());
      }

   }

   public void commit() throws ResourceException {
      try {
         checkConnection();
         conn.commit();
         // Auto-commit is restored only after a successful commit, since a failed commit jumps to
         // the catch.
         conn.setAutoCommit(autoCommit);
      } catch (SQLException ex) {
         throw new ResourceException(ex.getMessage());
      }
   }

   public void rollback() throws ResourceException {
      try {
         checkConnection();
         conn.rollback();
         conn.setAutoCommit(autoCommit);
      } catch (SQLException ex) {
         throw new ResourceException(ex.getMessage());
      }
   }

   private void checkConnection() throws ResourceException {
      // conn is fixed at construction, so this fails only if the physical connection was null at
      // that time.
      if (conn == null) { throw new ResourceException("Pooled connection closed"); }
   }

}
