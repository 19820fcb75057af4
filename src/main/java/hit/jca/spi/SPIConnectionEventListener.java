package hit.jca.spi;

import java.util.Vector;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;

/**
 * Sends a managed connection's events to the listeners the application server registered on it.
 * Registered on the XA connection as well, so that connection's close and error events reach the
 * same listeners.
 */
public class SPIConnectionEventListener implements javax.sql.ConnectionEventListener {
   private SPIManagedConnection mc;
   private Vector listeners = new Vector();

   public SPIConnectionEventListener(SPIManagedConnection mc) {
      this.mc = mc;
   }

   public void addConnectorListener(ConnectionEventListener listener) {
      listeners.addElement(listener);
   }

   public void removeConnectorListener(ConnectionEventListener listener) {
      listeners.removeElement(listener);
   }

   /**
    * Builds the event of the given type (CONNECTION_CLOSED or CONNECTION_ERROR_OCCURRED, the
    * ones the callers send) for the handle and hands it to every listener.
    */
   public void sendEvent(int eventType, Exception ex, Object handle) {
      ConnectionEvent event = ex == null ? new ConnectionEvent(mc, eventType) : new ConnectionEvent(mc, eventType, ex);
      if (handle != null) {
         event.setConnectionHandle(handle);
      }
      Object[] all = listeners.toArray();
      for (int i = 0; i < all.length; i++) {
         ConnectionEventListener listener = (ConnectionEventListener) all[i];
         if (eventType == ConnectionEvent.CONNECTION_CLOSED) {
            listener.connectionClosed(event);
         } else {
            listener.connectionErrorOccurred(event);
         }
      }
   }

   public void connectionClosed(javax.sql.ConnectionEvent event) {
      sendEvent(ConnectionEvent.CONNECTION_CLOSED, null, null);
   }

   public void connectionErrorOccurred(javax.sql.ConnectionEvent event) {
      sendEvent(ConnectionEvent.CONNECTION_ERROR_OCCURRED, event.getSQLException(), null);
   }
}
