/*
 * Implements a JDBC connection to the server on top of ConnectionBase, keeping session settings
 * (auto-commit, read-only, isolation, catalog, query timeout) in public fields that the getters
 * and setters read and write directly. Logging goes through DriverManager and is silent unless a
 * log writer is installed. nativeSQL rewrites JDBC escape clauses, innermost first, through
 * translateEscape and extractBetween. close shuts the network layer once and marks the object
 * closed. Static synchronized counters track open connections, connection serials and a statement
 * sequence shared by all connections, while savepoints, holdability and the JDBC 4 object
 * factories throw SQLException.
 */
package hit.as400sql;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Map;

public class AS400Connection extends ConnectionBase implements java.sql.Connection {

    /**
     * Only has an effect while DriverManager has a log writer; getLogLevel reports 0 otherwise.
     */
    public int logLevel;

    public boolean autoCommit = true;
    public boolean readOnly = false;
    /**
     * Holds whatever level setTransactionIsolation was given, without a range check.
     */
    public int isolation;
    public int queryTimeout = 0;
    /**
     * Null until switchCatalog accepts a non-null name different from the current one.
     */
    public java.lang.String catalog  = null;

    public java.io.IOException ioException = null;

    public hit.as400sql.JdbcDriver driver = null;
    public ConnectionInfo info = null;
    /**
     * Must be non-null before setQueryTimeout runs, because its socket is fetched outside that
     * method's try; close sets it back to null.
     */
    public hit.as400net.SocketExtras network = null; // TCP layer
    public java.sql.DatabaseMetaData metaData = null;

    private static int openCount = 0; // count opened connections
    private static long connectionSerial = 0; // create an (maybe not 100% unique) ID for this connection
    private static long statementSerial = 0;

    public long connectionId;

    public AS400Connection (hit.as400sql.JdbcDriver driver, ConnectionInfo info) throws SQLException {

        this.info = info;
        // connections start in autocommit mode
        this.autoCommit = true;
        // Starting isolation for every new connection; setTransactionIsolation can replace it.
        this.isolation = java.sql.Connection.TRANSACTION_READ_COMMITTED;
        this.readOnly = false;

    }

    public void initialize (AS400Connection source, ConnectionInfo info) throws SQLException {}

    // *** helpers ***
    public int getLogLevel () {
        // Returns 0 when no DriverManager log writer is set, so every log method below skips its
        // output even if logLevel is nonzero.
        return java.sql.DriverManager.getLogWriter() == null ? 0 : logLevel;
    }
    public void logMessage (java.lang.String message) {
        // Each line carries this object's hash code in hex, so output from several connections can
        // be told apart.
        if (getLogLevel() != 0)
            java.sql.DriverManager.println("[hitas400][@" + Integer.toHexString(hashCode()) + "] " + message);
    }
    public void logThreadMessage (java.lang.String message) {
        if (getLogLevel() != 0)
            java.sql.DriverManager.println("[hitas400][@" + Integer.toHexString(hashCode()) + "][t:" + Thread.currentThread().getName()+ "] " + message);
    }
    public void logTaggedMessage (java.lang.String message, java.lang.Object tag) {
        // tag must be non-null whenever logging is on, because its toString() is called to build
        // the prefix.
        if (getLogLevel() != 0)
            java.sql.DriverManager.println("[hitas400][@" + Integer.toHexString(hashCode()) + "][" + tag.toString() + "][t:" + Thread.currentThread().getName()+ "] " + message);
    }

    public int getLicenseProduct () {
        return 0;
    }
    public int getLicenseType () {
        return 0;
    }
    /**
     * Loading the two license classes is best effort: a missing class or failed instantiation is
     * only logged and the check goes on.
     */
    public void checkLicense () throws SQLException {
        try { Class.forName("hit.license.License").newInstance(); } catch (Exception ex) { // load the license pack and check
            logMessage("No hit.license.License (" + ex + ")"); }
        try { Class.forName("hit.license.As400License").newInstance(); } catch (Exception ex) {
            logMessage("No hit.license.As400License (" + ex + ")"); }
        try { hit.license.LicenseException licExc;
            // hasLicense hands back the failure as an object instead of throwing it; a non-null
            // result is thrown here and caught just below to be reported and rethrown as
            // SQLException.
            if ((licExc = hit.license.LicenseManager.hasLicense(getLicenseType(), 1 + getLicenseProduct())) != null)
                throw licExc;
        } catch (hit.license.LicenseException licExc) { java.lang.String message = "[hitas400]" + licExc.getMessage() + " Driver Version " + driver.getMajorVersion() + "." + driver.getMinorVersion();
            // The message built above reads driver's version, so driver must be set for a failing
            // check to report it.
            java.sql.DriverManager.println(message);
            throw new SQLException(message, "42968", -99999);
        }
    }

    // *** RDBMS ***
    public java.sql.Statement createStatement() throws SQLException { return null; }
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql) throws SQLException { return null; }
    public java.sql.CallableStatement prepareCall(java.lang.String sql) throws SQLException { return null; }
    /**
     * Replaces each escape, from a "{" to the next "}" after it with the braces included and no
     * other "{" between, by translateEscape of the text between them, so inner escapes go before
     * outer ones. It repeats until no such pair is left. Text without braces comes back unchanged.
     */
    public java.lang.String nativeSQL(java.lang.String sql) throws SQLException {
        java.lang.String result = sql;
        logThreadMessage("Native SQL: \"" + sql + "\"");
        for (;;) {
            // start is the first "{" and stop the first "}" after it; with no "{" at all stop is
            // -1 and the loop ends.
            int start = StringSearch.indexOf(result, "{", 0, true),
                stop = start != -1 ? StringSearch.indexOf(result, "}", start, true) : -1;
            // Moves start to the last "{" that still lies before stop, so the pair is innermost:
            // in "a {x {y} z}" start ends on the "{" of "{y}".
            for (int i; stop != -1 && (i = StringSearch.indexOf(result, "{", start + 1, true)) != -1 && i < stop; )
                start = i;
            // A "{" with no "}" after it also ends the loop here, leaving the unmatched brace in
            // the returned text.
            if (stop == -1) {
                logThreadMessage("Server SQL: \"" + result + "\"");
                break;
            } else {
                java.lang.String temp = translateEscape(result.substring(start + 1, stop));
                if (start > 0)
                    temp = result.substring(0, start) + temp;
                // Splices the translation in place of the braces. Tracing "a {x {y} z}": "{y}"
                // becomes "y", since translateEscape returns unknown text trimmed, giving "a {x y
                // z}", and the next pass gives "a x y z".
                result = result.length() > stop ? temp + result.substring(stop + 1) : temp;
            }
        }
        return result;
    }
    /**
     * Works on the trimmed text and tries the prefixes in the order call, escape, ts, t, d, fn; ts
     * must come before t because any text starting with "ts" also starts with "t". When
     * StringSearch finds the keyword, call and escape clauses come back as they are, t and d give
     * the quoted literal, ts is rebuilt in the server's timestamp form and fn goes to
     * As400Util.translateScalarFunction. Text matching none of them is returned trimmed.
     */
    private java.lang.String translateEscape (java.lang.String sql) { java.lang.String value = sql.trim(), lower = value.toLowerCase();
        if (lower.startsWith("call") && StringSearch.indexOf(value, "call", 0, true, true) != -1)
            return value;
        if (lower.startsWith("escape") && StringSearch.indexOf(value, "escape", 0, true, true) != -1)
            return value;
        if (lower.startsWith("ts")) {
            int pos = StringSearch.indexOf(value, "ts", 0, true, true);
            if (pos != -1 && (value = extractBetween(value.substring(pos + 2), "'", "'")) != null) {
                // The timestamp literal "yyyy-mm-dd hh:mm:ss.f..." is rewritten as
                // yyyy-mm-dd-hh.mm.ss.ffffff. The fraction is read from position 20 (none when the
                // literal ends with the seconds) and padded on the right to 9 digits (nanoseconds).
                // Dividing by 1000 gives microseconds: ".5" gives 500000000 / 1000 = 500000. Nine
                // digits stay below Integer.MAX_VALUE.
                java.lang.String ns = value.substring(Math.min(20, value.length()));
                while (ns.length() < 9)    ns = ns + "0";
                // The fixed offsets expect the yyyy-mm-dd hh:mm:ss layout; a literal shorter than
                // 19 characters makes substring throw StringIndexOutOfBoundsException. With
                // exactly 19 characters the fraction is "000000", so 'yyyy-mm-dd hh:mm:ss' becomes
                // 'yyyy-mm-dd-hh.mm.ss.000000'.
                value = "'" + value.substring(0, 10) + "-"
                        + value.substring(11, 13) + "."
                        + value.substring(14, 16) + "."
                        + value.substring(17, 19) + "."
                        + (value.length() > 19 ? As400Util.intTo0String(Integer.parseInt(ns) / 1000, 6) : "000000") + "'";
                return value;
            }
        }
        if (lower.startsWith("t")) {
            int pos = StringSearch.indexOf(value, "t", 0, true, true);
            // Keeps only the text between the first two single quotes, so "t '12:30:00'" becomes
            // '12:30:00'.
            if (pos != -1 && (value = extractBetween(value.substring(pos + 1), "'", "'")) != null)
                return "'" + value + "'";
        }
        if (lower.startsWith("d")) {
            int pos = StringSearch.indexOf(value, "d", 0, true, true);
            // Same handling as the time escape: "d 'yyyy-mm-dd'" becomes 'yyyy-mm-dd'.
            if (pos != -1 && (value = extractBetween(value.substring(pos + 1), "'", "'")) != null)
                return "'" + value + "'";
        }
        if (lower.startsWith("fn")) {
            int pos = StringSearch.indexOf(value, "fn", 0, true, true);
            // Everything after the fn keyword, untrimmed, is handed to As400Util for translation.
            if (pos != -1 && (value = value.substring(pos + 2)) != null)
                return As400Util.translateScalarFunction(value);
        }
        return value;
    }
    /**
     * Returns the text after the first occurrence of from up to the next occurrence of to, or null
     * when either is missing. Both offsets step by to.length(), so from and to are expected to
     * have the same length, as the single quotes passed here do.
     */
    private java.lang.String extractBetween (java.lang.String sql, java.lang.String from, java.lang.String to) {
        int start = StringSearch.indexOf(sql, from, 0, false),
            stop = start != -1 ? StringSearch.indexOf(sql, to, start + to.length(), false) : -1;
        return stop != -1 ? sql.substring(start + to.length(), stop) : null;
    }

    /**
     * Throws SQLException once the connection is closed; otherwise the flag is only stored.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException { checkNotClosed();
        this.autoCommit = autoCommit;
    }
    public boolean getAutoCommit() throws SQLException {
        return autoCommit;
    }
    /**
     * commit and rollback both go through finishTransaction, with true and false respectively.
     */
    public void commit() throws SQLException {
        finishTransaction(true);
    }
    public void finishTransaction(boolean commit) throws SQLException {}
    public void rollback() throws SQLException {
        finishTransaction(false);
    }
    /**
     * The level is stored as given; nothing is checked or sent to the server here.
     */
    public void setTransactionIsolation(int level) throws SQLException {
        isolation = level;
    }

    public int getTransactionIsolation() throws SQLException {
        return isolation;
    }
    /**
     * A second call does nothing. Errors from closing the network layer are swallowed, so the
     * fields are still cleared and the object marked closed.
     */
    public void close() throws SQLException {
        if (!this.isClosed()) {
            try {
                if (network != null)
                    network.close(); } catch (Exception e) {
            }
            network = null;
            metaData = null;
            super.close(); // closed = true warnings = null
        }
    }


    // *** meta data ***
    public java.sql.DatabaseMetaData getMetaData() throws SQLException {
        return metaData;
    }

    // *** read only ***
    public void setReadOnly(boolean readOnly) throws SQLException {
        this.readOnly = readOnly;
    }
    public boolean isReadOnly() throws SQLException {
        return readOnly;
    }

    // *** catalog (alias database) ***
    public void setCatalog(java.lang.String catalog) throws SQLException {
        switchCatalog(catalog, true);
    }
    // when jdbc is set, the switch is sent to the server as a "use" statement
    public synchronized void switchCatalog(java.lang.String catalog, boolean jdbc) throws SQLException {
        // A null name or the name already current changes nothing.
        if (catalog != null && !catalog.equals(this.catalog)) {
            // With jdbc set the use statement runs before the field is updated, so if it throws,
            // catalog keeps its old value.
            if (jdbc) { java.sql.Statement statement = createStatement();
                statement.execute("use " + catalog); statement.close();
            } this.catalog = catalog;
        }
    }

    public java.lang.String getCatalog() throws SQLException {
        return catalog;
    }

    // *** connection information ***
    public ConnectionInfo getConnectionInfo() {
        return info;
    }

    // *** timeout ***
    public void setQueryTimeout(int queryTimeout) throws SQLException {
        // Stored first, so the value stays set even when applying the socket timeout fails below.
        this.queryTimeout = queryTimeout;
        // low level socket timeout
        java.net.Socket socket = network.getSocket();
        try {
            // Seconds become milliseconds for the socket: 30 gives 30000 and 0 stays 0. Exceptions
            // and Errors from SocketTimeout are only logged, not rethrown.
            new hit.as400net.SocketTimeout(socket, queryTimeout * 1000);
        } catch (Exception ex) {
            logThreadMessage("Connection.setQueryTimeout is only supported in JDK 1.1 (or newer), exception: " + ex.getMessage());
        } catch (Error err) {
            logThreadMessage("Connection.setQueryTimeout is only supported in JDK 1.1 (or newer), error: " + err.getMessage());
        }
    }

    public int getQueryTimeout() throws SQLException {
        return queryTimeout;
    }

    // *** statement sequence counter ***
    public static synchronized void incrementSequence() {
        // One counter for all connections; the static synchronized methods lock the class, so
        // increments from different threads are not lost.
        ++statementSerial;
    }

    public static synchronized long getSequence() {
        return statementSerial;
    }

    /**
     * Counts one more open connection and returns the next serial, 1 on the first call.
     */
    public synchronized static long registerConnection() {
        ++openCount;
        return ++connectionSerial;
    }
    public synchronized static void unregisterConnection() {
        // Each call must match an earlier registerConnection, or getOpenCount drifts; nothing here
        // keeps it from going below zero.
        --openCount;
    }
    public synchronized static int getOpenCount() {
        return openCount;
    }



    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
        return null;
    }
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
        return null;
    }
    public java.sql.CallableStatement prepareCall(java.lang.String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
        return null;
    }

    public java.util.Map getTypeMap() throws SQLException {
        return null;
    }

    public void setTypeMap(Map map) throws SQLException {
    }

    public int getHoldability() throws SQLException {
        throw new SQLException("Function not yet support");
    }

    public void setHoldability(int holdability) throws SQLException {
        throw new SQLException("Function not yet support");
    }

    public Savepoint setSavepoint() throws SQLException {
        throw new SQLException("Function not yet support");
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        throw new SQLException("Function not yet support");
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        throw new SQLException("Function not yet support");
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new SQLException("Function not yet support");
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new SQLException("Function not yet support");
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new SQLException("Function not yet support");
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new SQLException("Function not yet support");
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLException("Function not yet support");
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLException("Function not supported");
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw new SQLException("Function not supported");
    }

    // *** JDBC 4 ***
    public java.sql.Clob createClob() throws SQLException { throw new java.sql.SQLFeatureNotSupportedException("createClob"); }
    public java.sql.Blob createBlob() throws SQLException { throw new java.sql.SQLFeatureNotSupportedException("createBlob"); }
    public java.sql.NClob createNClob() throws SQLException { throw new java.sql.SQLFeatureNotSupportedException("createNClob"); }
    public java.sql.SQLXML createSQLXML() throws SQLException { throw new java.sql.SQLFeatureNotSupportedException("createSQLXML"); }
    public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException("createArrayOf"); }
    public java.sql.Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException("createStruct"); }
    /**
     * Ignores timeout and does not contact the server; the answer depends only on the closed flag.
     */
    public boolean isValid(int timeout) throws SQLException { return !isClosed(); }
    public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException { throw new java.sql.SQLClientInfoException(); }
    public void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException { throw new java.sql.SQLClientInfoException(); }
    public String getClientInfo(String name) throws SQLException { return null; }
    /**
     * Returns a new empty Properties on each call.
     */
    public java.util.Properties getClientInfo() throws SQLException { return new java.util.Properties(); }
    public void setSchema(String schema) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException("setSchema"); }
    public String getSchema() throws SQLException { return null; }
    public void abort(java.util.concurrent.Executor executor) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException("abort"); }
    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException("setNetworkTimeout"); }
    public int getNetworkTimeout() throws SQLException { throw new java.sql.SQLFeatureNotSupportedException("getNetworkTimeout"); }
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // There is no wrapped delegate; only types this object itself is an instance of can be
        // unwrapped.
        if (iface.isInstance(this))
            return iface.cast(this);
        throw new SQLException("Not a wrapper for " + iface.getName());
    }
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
}
