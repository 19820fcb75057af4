package hit.jca.spi;

import java.io.Serializable;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

public class SPIConnectionManager implements ConnectionManager, ConnectionEventListener, Serializable {

   public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo info)
            throws ResourceException {

      if (mcf == null)
         throw new ResourceException("ManagedConnectionFactory is null");

      ManagedConnection mc = mcf.createManagedConnection(null, info);
      mc.setLogWriter(mcf.getLogWriter());
      mc.addConnectionEventListener(this);
      return mc.getConnection(null, info);
   }

   // Without a pool, the managed connection goes when its handle is closed.
   public void connectionClosed(ConnectionEvent event) {
      try {
         ((ManagedConnection) event.getSource()).destroy();
      } catch (ResourceException ex) {
      }
   }

   public void connectionErrorOccurred(ConnectionEvent event) {}
   public void localTransactionStarted(ConnectionEvent event) {}
   public void localTransactionCommitted(ConnectionEvent event) {}
   public void localTransactionRolledback(ConnectionEvent event) {}
}
