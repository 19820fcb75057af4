/*
 * Non-pooling connection manager used when none is supplied: each allocateConnection creates a new
 * managed connection with no Subject, gives it the factory's log writer and returns that
 * connection's handle for the request info.
 */
package hit.jca.spi;

import java.io.Serializable;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

public class SPIConnectionManager implements ConnectionManager, Serializable {

   public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo info)
            throws ResourceException {

      if (mcf == null)
         throw new ResourceException("ManagedConnectionFactory is null");

      ManagedConnection mc = mcf.createManagedConnection(null, info);
      mc.setLogWriter(mcf.getLogWriter());
      return mc.getConnection(null, info);
   }
}
