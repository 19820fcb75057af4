/*
 * Shared state for driver objects: a per-object sequence number, a protocol code, a chain of SQL
 * warnings and a closed flag that subclasses test through complainIfClosed before doing work.
 */
package hit.as400sql;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;

public class BaseHandler {
   // Common Constants
   public static final int kUnknownProtocol = 0;
   public static final int kSybaseProtocol = 1;
   public static final int kMicrosoftProtocol = 2;
   public static final int kOracleProtocol = 3;
   public static final int kInformixProtocol = 4;
   public static final int kAs400Protocol = 5;

   int handlerProtocol = kUnknownProtocol;
   /**
    * Process-wide counter, guarded by the class lock in assignUnique, so the first handler gets 1,
    * the next 2, and so on.
    */
   private static int availableUnique = 0;

   protected int unique; // Every Connection, Statement,
                         // ResultSet, or DatabaseMetaData
                         // gets assigned this
   protected SQLWarning warnings = null;
   protected boolean closed = false;
   protected int cursor = 0;

   BaseHandler() {
      assignUnique(this);
   }

   void setProtocol(int protocol) {
      handlerProtocol = protocol;
   }

   int getProtocol() {
      return handlerProtocol;
   }

   synchronized static void assignUnique(BaseHandler handler) {
      handler.unique = ++availableUnique;
   }

   public SQLWarning getWarnings() throws SQLException {
      return warnings;
   }

   public void clearWarnings() throws SQLException {
      warnings = null;
   }

   protected void appendWarning(SQLWarning w) {
      DriverManager.println("BaseHandler.appendWarning - " + w);
      // setNextWarning appends to the end of the existing chain, so getWarnings returns the first
      // warning with the later ones linked behind it.
      if (warnings != null)
         warnings.setNextWarning(w);
      else
         warnings = w;
   }

   public synchronized void close() throws SQLException {
      clearWarnings();
      closed = true;
   }

   public synchronized boolean isClosed() {
      return closed;
   }

   /**
    * Throws with SQLState HY010 and vendor code -99999 once close has run, and nothing here resets
    * closed.
    */
   protected synchronized void complainIfClosed() throws SQLException {
      if (closed)
         throw new SQLException(
                  "This object was closed() and cannot be used anymore.", "HY010", -99999);
   }
}
