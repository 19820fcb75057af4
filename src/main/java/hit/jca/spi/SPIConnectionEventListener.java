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
    * Builds the event of the given type (a ConnectionEvent constant) for the handle and hands it
    * to every listener.
    */
   public void sendEvent(int eventType, Exception ex, Object handle) {
      ConnectionEvent event = ex == null ? new ConnectionEvent(mc, eventType) : new ConnectionEvent(mc, eventType, ex);
      if (handle != null) {
         event.setConnectionHandle(handle);
      }
      Object[] all = listeners.toArray();
      for (int i = 0; i < all.length; i++) {
         ConnectionEventListener listener = (ConnectionEventListener) all[i];
         switch (eventType) {
            case ConnectionEvent.CONNECTION_CLOSED:
               listener.connectionClosed(event);
               break;
            case ConnectionEvent.LOCAL_TRANSACTION_STARTED:
               listener.localTransactionStarted(event);
               break;
            case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED:
               listener.localTransactionCommitted(event);
               break;
            case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK:
               listener.localTransactionRolledback(event);
               break;
            case ConnectionEvent.CONNECTION_ERROR_OCCURRED:
               listener.connectionErrorOccurred(event);
               break;
            default:
               throw new IllegalArgumentException("Illegal eventType: " + eventType);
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
