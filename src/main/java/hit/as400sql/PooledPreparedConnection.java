package hit.as400sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Pooled connection over one physical As400Connection. getConnection hands out a logical handle
 * whose close returns the connection to its pool (connectionClosed), and a connection error on a
 * handle fires connectionErrorOccurred. The handle's prepareStatement calls are served from a cache
 * of at most maxStmt PooledPreparedStatements, looked up by their SQL text and settings: the
 * cached statement stays with the pool and each user gets a new handle over its physical
 * statement, which closeHandle detaches again.
 */
public class PooledPreparedConnection
    implements PooledConnection
{
    /**
     * Marks a statement setting that the caller did not pass.
     */
    public static final int NULL_VALUE = -1;

    public PooledPreparedConnection(As400Connection connection)
    {
        physicalConnection = connection;
    }

    public As400Connection getUnderlyingConnection()
    {
        return physicalConnection;
    }

    /**
     * The number of prepared statements kept per connection; 0 means no caching.
     */
    public void setMaxStmt(int maxStmt)
    {
        this.maxStmt = maxStmt;
    }

    /**
     * A connection whose physical connection is closed, or on which a connection error occurred,
     * is not to be used again.
     */
    public boolean isBad()
    {
        return bad || physicalConnection.isClosed();
    }

    /**
     * A new handle closes the previous one, without an event.
     */
    public synchronized Connection getConnection()
        throws SQLException
    {
        physicalConnection.checkNotClosed();
        if(handle != null)
        {
            handle.closed = true;
            closeLogical(false);
        }
        handle = new LogicalHandle();
        return (Connection)Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] {Connection.class}, handle);
    }

    /**
     * Closes the cached statements and the physical connection.
     */
    public synchronized void close()
        throws SQLException
    {
        if(handle != null)
            handle.closed = true;
        handle = null;
        for(int i = 0; i < cache.size(); i++)
        {
            if(handedOut.elementAt(i) != null)
                ((PooledPreparedStatement)handedOut.elementAt(i)).invalidate();
            try
            {
                ((PooledPreparedStatement)cache.elementAt(i)).closePhysical();
            }
            catch(SQLException ignored) { }
        }
        cache.removeAllElements();
        handedOut.removeAllElements();
        physicalConnection.close();
    }

    /**
     * Gives a handle over a cached statement with the same SQL and settings that is not in use,
     * else prepares a new one into a free slot, or in place of the least used statement not in
     * use. When all maxStmt statements are in use the statement is not cached (pool index -1).
     */
    public synchronized PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability, int autoGenKey)
        throws SQLException
    {
        int slot = -1;
        for(int i = 0; i < cache.size(); i++)
        {
            if(handedOut.elementAt(i) != null)
                continue;
            PooledPreparedStatement cached = (PooledPreparedStatement)cache.elementAt(i);
            if(sql.equals(cached.getSQLText()) && cached.resultSetType == resultSetType && cached.resultSetConcurrency == resultSetConcurrency
               && cached.resultSetHoldability == resultSetHoldability && cached.getAutoGenKey() == autoGenKey)
                return handOut(i);
            if(slot == -1 || cached.counter < ((PooledPreparedStatement)cache.elementAt(slot)).counter)
                slot = i;
        }
        if(cache.size() < maxStmt)
            slot = cache.size();
        PooledPreparedStatement statement;
        if(autoGenKey != NULL_VALUE)
            statement = new PooledPreparedStatement(this, slot, sql, autoGenKey);
        else if(resultSetHoldability != NULL_VALUE)
            statement = new PooledPreparedStatement(this, slot, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        else if(resultSetType != NULL_VALUE)
            statement = new PooledPreparedStatement(this, slot, sql, resultSetType, resultSetConcurrency);
        else
            statement = new PooledPreparedStatement(this, slot, sql);
        if(slot == -1)
            return statement;
        if(slot == cache.size())
        {
            cache.addElement(statement);
            handedOut.addElement(null);
        }
        else
        {
            ((PooledPreparedStatement)cache.elementAt(slot)).closePhysical();
            cache.setElementAt(statement, slot);
        }
        return handOut(slot);
    }

    private PreparedStatement handOut(int slot)
        throws SQLException
    {
        PooledPreparedStatement cached = (PooledPreparedStatement)cache.elementAt(slot);
        cached.counter++;
        // The next user gets it without the last one's values, batch, limits or result set.
        As400PreparedStatement phy = cached.physicalStatement;
        phy.clearParameters();
        phy.clearBatch();
        phy.setMaxRows(0);
        phy.setMaxFieldSize(0);
        if(phy.resultSet != null)
            phy.resultSet.close();
        PooledPreparedStatement statement = new PooledPreparedStatement(this, slot, cached.getPhysicalPreStm());
        handedOut.setElementAt(statement, slot);
        return statement;
    }

    /**
     * A handle of a cached statement is detached, with its result set closed, and its slot is free
     * again; a statement that is not cached is closed.
     */
    public synchronized void closeHandle(PooledPreparedStatement statement)
        throws SQLException
    {
        int slot = statement.getPoolIndex();
        if(slot >= 0 && slot < handedOut.size() && handedOut.elementAt(slot) == statement)
        {
            if(statement.physicalStatement.resultSet != null)
                statement.physicalStatement.resultSet.close();
            handedOut.setElementAt(null, slot);
            statement.invalidate();
        }
        else
            statement.closePhysical();
    }

    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        listeners.addElement(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        listeners.removeElement(listener);
    }

    // JDBC 4: no statement events are sent.
    public void addStatementEventListener(StatementEventListener listener)
    {
    }

    public void removeStatementEventListener(StatementEventListener listener)
    {
    }

    /**
     * Returns the statements the handle still holds and fires connectionClosed if fire is set.
     */
    private synchronized void closeLogical(boolean fire)
    {
        for(int i = 0; i < handedOut.size(); i++)
        {
            if(handedOut.elementAt(i) != null)
                ((PooledPreparedStatement)handedOut.elementAt(i)).invalidate();
            handedOut.setElementAt(null, i);
        }
        handle = null;
        if(!fire)
            return;
        ConnectionEvent event = new ConnectionEvent(this);
        Object all[] = listeners.toArray();
        for(int i = 0; i < all.length; i++)
            ((ConnectionEventListener)all[i]).connectionClosed(event);
    }

    /**
     * Communication failures (SQLState class 08, or 58030 for an I/O error) make the connection
     * bad and fire connectionErrorOccurred.
     */
    void connectionError(SQLException ex)
    {
        String state = ex.getSQLState();
        if(state == null || !(state.startsWith("08") || state.equals("58030")))
            return;
        bad = true;
        ConnectionEvent event = new ConnectionEvent(this, ex);
        Object all[] = listeners.toArray();
        for(int i = 0; i < all.length; i++)
            ((ConnectionEventListener)all[i]).connectionErrorOccurred(event);
    }

    /**
     * The logical connection: every call goes to the physical connection, apart from close and
     * isClosed, and prepareStatement, which goes through the statement cache. The other statements
     * it gives are wrapped in a StatementHandle.
     */
    private class LogicalHandle
        implements InvocationHandler
    {
        public Object invoke(Object proxy, Method method, Object args[])
            throws Throwable
        {
            String name = method.getName();
            if(method.getDeclaringClass() == Object.class)
            {
                if(name.equals("equals"))
                    return Boolean.valueOf(proxy == args[0]);
                if(name.equals("hashCode"))
                    return Integer.valueOf(System.identityHashCode(proxy));
                return "PooledPreparedConnection handle on " + physicalConnection;
            }
            if(name.equals("isClosed"))
                return Boolean.valueOf(closed);
            if(name.equals("close"))
            {
                if(!closed)
                {
                    closed = true;
                    closeLogical(true);
                }
                return null;
            }
            if(closed)
                throw new SQLException("The connection handle was closed", "08003");
            if(name.equals("prepareStatement") && (args.length != 2 || args[1] instanceof Integer))
            {
                int type = args.length > 2 ? ((Integer)args[1]).intValue() : NULL_VALUE;
                int concurrency = args.length > 2 ? ((Integer)args[2]).intValue() : NULL_VALUE;
                int holdability = args.length > 3 ? ((Integer)args[3]).intValue() : NULL_VALUE;
                int autoGenKey = args.length == 2 ? ((Integer)args[1]).intValue() : NULL_VALUE;
                try
                {
                    PooledPreparedStatement statement = (PooledPreparedStatement)prepareStatement((String)args[0], type, concurrency, holdability, autoGenKey);
                    statement.logicalConnection = (Connection)proxy;
                    return statement;
                }
                catch(SQLException ex)
                {
                    connectionError(ex);
                    throw ex;
                }
            }
            try
            {
                Object result = method.invoke(physicalConnection, args);
                if(result instanceof Statement)
                    return Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class[] {method.getReturnType()}, new StatementHandle(result, proxy));
                return result;
            }
            catch(InvocationTargetException ex)
            {
                if(ex.getTargetException() instanceof SQLException)
                    connectionError((SQLException)ex.getTargetException());
                throw ex.getTargetException();
            }
        }

        boolean closed;
    }

    /**
     * A statement of the logical connection: every call but getConnection goes to the physical
     * statement, and a SQLException passes connectionError. Once the logical connection is closed
     * the statement counts as closed.
     */
    private class StatementHandle
        implements InvocationHandler
    {
        StatementHandle(Object statement, Object connection)
        {
            this.statement = statement;
            this.connection = connection;
        }

        public Object invoke(Object proxy, Method method, Object args[])
            throws Throwable
        {
            if(method.getName().equals("equals"))
                return Boolean.valueOf(proxy == args[0]);
            if(((Connection)connection).isClosed() && method.getDeclaringClass() != Object.class)
            {
                if(method.getName().equals("isClosed"))
                    return Boolean.TRUE;
                if(method.getName().equals("close"))
                    return null;
                throw new SQLException("The connection handle was closed", "08003");
            }
            if(method.getName().equals("getConnection"))
                return connection;
            try
            {
                return method.invoke(statement, args);
            }
            catch(InvocationTargetException ex)
            {
                if(ex.getTargetException() instanceof SQLException)
                    connectionError((SQLException)ex.getTargetException());
                throw ex.getTargetException();
            }
        }

        private Object statement;
        private Object connection;
    }

    private As400Connection physicalConnection;
    private int maxStmt;
    private boolean bad;
    private LogicalHandle handle;
    private Vector cache = new Vector();
    private Vector handedOut = new Vector();
    private Vector listeners = new Vector();
}
