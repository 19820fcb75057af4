package hit.jca.spi;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Map;

import javax.resource.spi.ConnectionEvent;

public class SPIConnection implements Connection {
   private SPIManagedConnection mc;
   private Connection conn;

   public SPIConnection(SPIManagedConnection mc) {
      this.mc = mc;
      conn = mc.getPhysConnection();
   }

   protected void setManagedConnection(SPIManagedConnection mc) {
      if (this.mc != null) this.mc.removeConnection(this);
      this.mc = mc;
      conn = mc.getPhysConnection();
      mc.addConnection(this);
   }

   private void ensureOpen() throws SQLException {
      if (conn == null) {
         throw new SQLException("Connection is closed");
      }
   }

   public void invalidate() {
      mc = null;
      conn = null;
   }

   public void close() throws SQLException {
      if (mc == null) return;
      mc.removeConnection(this);
      mc.sendEvent(ConnectionEvent.CONNECTION_CLOSED, null, this);
      invalidate();
   }

   public boolean isClosed() throws SQLException {
      return conn == null || conn.isClosed();
   }

   public Statement createStatement() throws SQLException {
      ensureOpen();
      return conn.createStatement();
   }

   public PreparedStatement prepareStatement(String sql) throws SQLException {
      ensureOpen();
      return conn.prepareStatement(sql);
   }

   public CallableStatement prepareCall(String sql) throws SQLException {
      ensureOpen();
      return conn.prepareCall(sql);
   }

   public String nativeSQL(String sql) throws SQLException {
      ensureOpen();
      return conn.nativeSQL(sql);
   }

   public void setAutoCommit(boolean autoCommit) throws SQLException {
      ensureOpen();
      conn.setAutoCommit(autoCommit);
   }

   public boolean getAutoCommit() throws SQLException {
      ensureOpen();
      return conn.getAutoCommit();
   }

   public void commit() throws SQLException {
      ensureOpen();
      conn.commit();
   }

   public void rollback() throws SQLException {
      ensureOpen();
      conn.rollback();
   }

   public DatabaseMetaData getMetaData() throws SQLException {
      ensureOpen();
      return conn.getMetaData();
   }

   public void setReadOnly(boolean readOnly) throws SQLException {
      ensureOpen();
      conn.setReadOnly(readOnly);
   }

   public boolean isReadOnly() throws SQLException {
      ensureOpen();
      return conn.isReadOnly();
   }

   public void setCatalog(String catalog) throws SQLException {
      ensureOpen();
      conn.setCatalog(catalog);
   }

   public String getCatalog() throws SQLException {
      ensureOpen();
      return conn.getCatalog();
   }

   public void setTransactionIsolation(int level) throws SQLException {
      ensureOpen();
      conn.setTransactionIsolation(level);
   }

   public Savepoint setSavepoint() throws SQLException {
      ensureOpen();
      return conn.setSavepoint();
   }

   public Savepoint setSavepoint(String name) throws SQLException {
      ensureOpen();
      return conn.setSavepoint(name);
   }

   public void rollback(Savepoint savepoint) throws SQLException {
      ensureOpen();
      conn.rollback(savepoint);
   }

   public void releaseSavepoint(Savepoint savepoint) throws SQLException {
      ensureOpen();
      conn.releaseSavepoint(savepoint);
   }

   public void setHoldability(int holdability) throws SQLException {
      ensureOpen();
      conn.setHoldability(holdability);
   }

   public int getHoldability() throws SQLException {
      ensureOpen();
      return conn.getHoldability();
   }

   public int getTransactionIsolation() throws SQLException {
      ensureOpen();
      return conn.getTransactionIsolation();
   }

   public SQLWarning getWarnings() throws SQLException {
      ensureOpen();
      return conn.getWarnings();
   }

   public void clearWarnings() throws SQLException {
      ensureOpen();
      conn.clearWarnings();
   }

   public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
      ensureOpen();
      return conn.createStatement(resultSetType, resultSetConcurrency);
   }

   public Statement createStatement(int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
      ensureOpen();
      return conn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
   }

   public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException {
      ensureOpen();
      return conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
   }

   public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability) throws SQLException {
      ensureOpen();
      return conn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
   }

   public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
            throws SQLException {
      ensureOpen();
      return conn.prepareStatement(sql, autoGeneratedKeys);
   }

   public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
      ensureOpen();
      return conn.prepareStatement(sql, columnIndexes);
   }

   public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
      ensureOpen();
      return conn.prepareStatement(sql, columnNames);
   }

   public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
      ensureOpen();
      return conn.prepareCall(sql, resultSetType, resultSetConcurrency);
   }

   public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
      ensureOpen();
      return conn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
   }

   public Map getTypeMap() throws SQLException {
      ensureOpen();
      return conn.getTypeMap();
   }

   public void setTypeMap(Map map) throws SQLException {
      ensureOpen();
      conn.setTypeMap(map);
   }

   // JDBC 4
   public java.sql.Clob createClob() throws SQLException {
      ensureOpen();
      return conn.createClob();
   }

   public java.sql.Blob createBlob() throws SQLException {
      ensureOpen();
      return conn.createBlob();
   }

   public java.sql.NClob createNClob() throws SQLException {
      ensureOpen();
      return conn.createNClob();
   }

   public java.sql.SQLXML createSQLXML() throws SQLException {
      ensureOpen();
      return conn.createSQLXML();
   }

   public boolean isValid(int timeout) throws SQLException {
      return conn != null && conn.isValid(timeout);
   }

   public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException {
      ensureOpen();
      return conn.createArrayOf(typeName, elements);
   }

   public java.sql.Struct createStruct(String typeName, Object[] attributes) throws SQLException {
      ensureOpen();
      return conn.createStruct(typeName, attributes);
   }

   public String getClientInfo(String name) throws SQLException {
      ensureOpen();
      return conn.getClientInfo(name);
   }

   public java.util.Properties getClientInfo() throws SQLException {
      ensureOpen();
      return conn.getClientInfo();
   }

   public void setSchema(String schema) throws SQLException {
      ensureOpen();
      conn.setSchema(schema);
   }

   public String getSchema() throws SQLException {
      ensureOpen();
      return conn.getSchema();
   }

   public void abort(java.util.concurrent.Executor executor) throws SQLException {
      ensureOpen();
      conn.abort(executor);
   }

   public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
      ensureOpen();
      conn.setNetworkTimeout(executor, milliseconds);
   }

   public int getNetworkTimeout() throws SQLException {
      ensureOpen();
      return conn.getNetworkTimeout();
   }

   public <T> T unwrap(Class<T> iface) throws SQLException {
      ensureOpen();
      return conn.unwrap(iface);
   }

   public boolean isWrapperFor(Class<?> iface) throws SQLException {
      ensureOpen();
      return conn.isWrapperFor(iface);
   }

   public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException {
      if (conn == null) {
         throw new java.sql.SQLClientInfoException();
      }
      conn.setClientInfo(name, value);
   }

   public void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException {
      if (conn == null) {
         throw new java.sql.SQLClientInfoException();
      }
      conn.setClientInfo(properties);
   }
}
