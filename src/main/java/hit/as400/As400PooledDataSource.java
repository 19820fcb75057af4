package hit.as400;

import hit.as400sql.PooledPreparedConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;

/**
 * Hands out connections from an As400ConnectionPoolDataSource looked up by JNDI name. It also
 * listens to each pooled connection's close and error events, so it can move connections between
 * the available and active lists.
 */
public class As400PooledDataSource extends As400DataSource
    implements ConnectionEventListener
{

    public Context namingContext = null;

    //connection pool data source looked up by its JNDI name
    private As400ConnectionPoolDataSource connectionPoolDataSource = null;

    //Holds connections that are in the pooled and available for the use
    private Vector availableConnections = new Vector();
    //Holds connections that are in the pooled but in use
    private Vector    activeConnections = new Vector();
    //The user and password each pooled connection was opened with
    private Hashtable credentials = new Hashtable();
    //Initial Connectiom Pool size of 2 connections by default
    public int        initialPoolSize = 2;
    //Minimum (optimal) pool size of 5 connections by default
    public int        minPoolSize = 5;
    //Maximum pool size of 10 connections by default
    public int        maxPoolSize = 10;
    //By default no statement caching
    public int        maxStatements = 0;
    //-1 until set
    public int        maxIdleTime = -1;
    //-1 until set
    public int        propertyCycle = -1;
    //set once the initial pool has been created
    public boolean    isInitPoolCreated = false;

    /**
     * Sets the maximum number of connections this datasource can hold
     * By default a maximum of 10 connections are created.
     */
    public void setMaxConnections(int maxConn)
    {
        // Zero and negative values are ignored and the previous value stays. This setter and
        // setMaxPoolSize write the same field.
        if(maxConn > 0)
            maxPoolSize = maxConn;
    }

    /**
     * Sets the optimal number of connections this datasource can hold
     * By default a optimal of 5 connections are created.
     */
    public void setOptimalConnections(int optimalConn)
    {
        // Writes the same field as setMinPoolSize, and likewise ignores values below 1.
        if(optimalConn > 0 )
            minPoolSize = optimalConn;
    }

    /**
     * Gets the maximum pool size
     */
    public int getMaxConnections()
    {
        return maxPoolSize;
    }

    /**
     * Gets the munimum pool size that the data source must have
     */
    public int getOptimalConnections()
    {
        return minPoolSize;
    }

    //-------------------------------------------------
    //       JavaBean method
    //-------------------------------------------------

    /**
     * Sets the number of connections that should be created at pool
     * initialization.
     * By default 2 initail connections are created.
     * Units: connections
     */
    public void setInitialPoolSize(int initPool)
    {
        traceOutThread("setInitialPoolSize(" + initPool + ")");
        if(initPool > 0)
            initialPoolSize = initPool;
    }

    /**
     * Gets the initial pool size
     * Units: connections
     */
    public int getInitialPoolSize()
    {
        traceOutThread("getInitialPoolSize()");
        return initialPoolSize;
    }

    /**
     * Sets the minimum pool size
     * By default it is 5 connections
     * unless you change it by this method.
     * Units: connections
     */
    public void setMinPoolSize(int minPool)
    {
        traceOutThread("setMinPoolSize(" + minPool + ")");
        if(minPool > 0)
            minPoolSize =minPool;
    }

    /**
     * Gets the minimum pool size of this connection pool
     * Units: connections
     */
    public int getMinPoolSize()
    {
        traceOutThread("getMinPoolSize()");
        return minPoolSize;
    }

    /**
     * Sets the maximum number of connections allowed in the pool
     * By default the maximum pool size is set to 10 connections.
     * Units: connections
     */
    public void setMaxPoolSize(int maxPool)
    {
        traceOutThread("setMaxPoolSize(" + maxPool + ")");
        if(maxPool > 0) 
            maxPoolSize = maxPool;
    }

    /**
     * Gets the maximum number of connections allowed in the pool
     * Units: connections
     */
    public int getMaxPoolSize()
    {
        traceOutThread("getMaxPoolSize()");
        return maxPoolSize;
    }

    /**
     * The number of statements is the total POOLED statement per
     * connection. That is it you set this to N, you can have up
     * to N statement per connection.
     * Cache statements. 
     * By default no cache is set. 0 means no caching.
     * Unit: Statements
     */
    public void setMaxStatements(int maxStatmnt)
    {
        traceOutThread("setMaxStatements(" + maxStatmnt + ")");
        // Zero is accepted and means no caching. Negative values leave the old value.
        if(maxStatmnt >= 0)
            maxStatements = maxStatmnt;

        if(connectionPoolDataSource != null)
          connectionPoolDataSource.setMaxStmt(getMaxStatements());
    }

    /**
     * Gets the total maximum number of statement allocated per connection.
     * Units:Statements
     */
    public int getMaxStatements()
    {
        traceOutThread("getMaxStatements()");
        return maxStatements;
    }

    /**
     * the maximum time allowed for a connectiom to be idle.
     * Only positive values are accepted.
     * Units: seconds
     */
    public void setMaxIdleTime(int maxIdle)
    {
        traceOutThread("setMaxIdleTime(" + maxIdle + ")");
        // Stays -1 until a positive value is set. Once set, it cannot go back to -1 through this
        // setter.
        if(maxIdle > 0)
            maxIdleTime = maxIdle;
    }

    /**
     * Get the value of the MaxIdleTime.
     * @return value of MaxIdleTime.
     */
    public int getMaxIdleTime()
    {
        traceOutThread("getMaxIdleTime()");
        return maxIdleTime;
    }

    /**
     * The time that a connection cycle is valid.
     * Only positive values are accepted.
     * Units: seconds
     */
    public void setPropertyCycle(int propCycle)
    {
        traceOutThread("setPropertyCycle(" + propCycle + ")");
        if(propCycle > 0)
            propertyCycle = propCycle;
    }

    /**
     * Gets tha applied Cycle for this pooled connection
     * Units: seconds
     */
    public int getPropertyCycle()
    {
        traceOutThread("getPropertyCycle()");
        return propertyCycle;
    }

    /**
     * Sets the JNDI name
     *
     */
    public void setDataSourceName(String dSName)
        throws NamingException
    {
        traceOutThread("Looking up dataSource name...");
        // The context is created once and then reused. A context assigned to the public field
        // beforehand is used instead.
        if(namingContext == null)
            namingContext = new InitialContext();

        // The name is stored before the lookup. If the lookup throws, the name changes but the
        // previous pool data source stays.
        dataSourceName = dSName;

        connectionPoolDataSource =
             (As400ConnectionPoolDataSource)namingContext.lookup(dataSourceName);
        if(connectionPoolDataSource != null && getMaxStatements() > 0)
          connectionPoolDataSource.setMaxStmt(getMaxStatements());
    }

    public As400PooledDataSource()
    {
        traceOutThread("hit.as400.As400PooledDataSource()");
    }

    public As400ConnectionPoolDataSource getPoolDataSource()
    {
        traceOutThread("hit.as400.As400PooledDataSource.getPoolDataSource()");
        return connectionPoolDataSource;
    }

    public Connection getConnection() throws SQLException
    {
        // Null credentials make the pool data source use its no-argument getPooledConnection.
        return getConnection(null, null);
    }

    public synchronized Connection getConnection(String user, String password)
        throws SQLException
    {
        traceOutThread("hit.as400.As400PooledDataSource.getConnection()");

        // setDataSourceName must have succeeded before any connection can be handed out.
        if(connectionPoolDataSource == null)
            throw new SQLException("A As400ConnectionPoolDataSource " +
                                               "object has not been set " +
                                               "(by setDataSourceName)");

        PooledPreparedConnection poolConnection = null;
        Connection connection = null;

        // The initial pool is built on the first call, with that call's credentials. The flag is
        // set only after createInitialPool returns, so a failure there is retried on the next
        // call.
        if(isInitPoolCreated == false)
        {
          createInitialPool(user, password);
          isInitPoolCreated=true;
        }
        //1. check if we have any pooled connection opened with this user and password
        int idx = 0;
        while(idx < availableConnections.size() &&
              !key(user, password).equals(credentials.get(availableConnections.elementAt(idx))))
            idx++;
        if(idx < availableConnections.size())
        {
            // Takes the oldest such connection and moves it to the active list.
            synchronized(availableConnections)
            {
                poolConnection = (PooledPreparedConnection)
                                          availableConnections.elementAt(idx);
                availableConnections.removeElement(poolConnection);
            }

            synchronized(activeConnections)
            {
                activeConnections.addElement(poolConnection);
            }

            connection = poolConnection.getConnection();
            traceOutThread("use connection already in pool");
        }
         else
             //2. create a new connection
            {
                // An available connection of another user is closed to make room for this one.
                if(availableConnections.size() > 0 && activeConnections.size() +
                   availableConnections.size() >= getMaxPoolSize())
                {
                    poolConnection = (PooledPreparedConnection)availableConnections.elementAt(0);
                    availableConnections.removeElement(poolConnection);
                    credentials.remove(poolConnection);
                    poolConnection.close();
                }
                // The limit counts both lists. With the defaults, the 11th connection that is out
                // at once throws instead of waiting.
                if(activeConnections.size() +
                   availableConnections.size() >= getMaxPoolSize())
                {
                    traceOutThread("Pooled connection limit reached ");
                    throw new SQLException("Pooled connection limit reached");
                }

                traceOutThread("getting a new As400PooledConnection...");
                // If either value is null, the no-argument variant is used, as in
                // createInitialPool.
                if((user == null) || (password == null))
                    poolConnection =(PooledPreparedConnection)
                                 connectionPoolDataSource.getPooledConnection();
                else
                    poolConnection =(PooledPreparedConnection)
                              connectionPoolDataSource.getPooledConnection(user, password);

                // Without this listener, closing the handle would never return the connection to
                // the pool.
                poolConnection.addConnectionEventListener(this);
                credentials.put(poolConnection, key(user, password));

                synchronized(activeConnections)
                {
                    activeConnections.addElement(poolConnection);
                }

                connection = poolConnection.getConnection();
                traceOutThread("got a new As400PooledConnection!");
            }

        traceOutThread("active: " + activeConnections.size() +
                            ", avail: " + availableConnections.size() +
                            ", max: " + getMaxPoolSize());

        return connection;
    }

    /**
     * Fills the available list with initialPoolSize connections, 2 by default, all registered with
     * this listener.
     */
    private void createInitialPool(String user, String password)
        throws SQLException
    {
      PooledPreparedConnection poolConnection = null;
      int initSize = getInitialPoolSize();
      int created = 0;

      // Checked before any connection is opened. For example, initial 12 with max 10 throws and
      // opens nothing.
      if(initSize > getMaxPoolSize())
        throw new SQLException("Initial pool bigger than max pool size!");

      traceOutThread("creating initial pool of : " +
                     getInitialPoolSize() + " connections.");
      while (created < getInitialPoolSize())
      {
        if ((user == null) || (password == null))
            poolConnection =(PooledPreparedConnection)
                         connectionPoolDataSource.getPooledConnection();
        else
            poolConnection =(PooledPreparedConnection)
                      connectionPoolDataSource.getPooledConnection(user, password);

         poolConnection.addConnectionEventListener(this);
         credentials.put(poolConnection, key(user, password));

         synchronized(availableConnections)
         {
           availableConnections.addElement(poolConnection);
           created++;
         }
        }
    }

    // Null credentials open the connection as the pool data source's own user.
    private static Object key(String user, String password)
    {
        return (user == null) || (password == null) ? "" : user + "\0" + password;
    }

    /**
     * Method is called by the pooled connection objects
     * when the connection is closed
     */
    public void connectionClosed(ConnectionEvent ce)
    {
        traceOutThread("hit.as400.As400PooledDataSource.connectionClosed()");

        // The event source must be a PooledPreparedConnection, or the cast throws.
        PooledPreparedConnection poolEventConn = (PooledPreparedConnection)ce.getSource();

        try
        {
          //do not keep more connections than the minPool asks us to have
          //and do not keep a bad connection
          if(((availableConnections.size() +
              activeConnections.size()) > getMinPoolSize()) &&
                  (activeConnections.size() > 0) || (poolEventConn.isBad()))
          {
            // && binds tighter than ||, so a bad connection is always closed. Otherwise it is
            // closed when the total exceeds minPoolSize. Example with min 5: 4 available + 2
            // active = 6 closes it, while 3 + 2 = 5 returns it to the available list.
            poolEventConn.close();
            credentials.remove(poolEventConn);

            synchronized(activeConnections)
            {
                activeConnections.removeElement(poolEventConn);
            }
            traceOutThread("removed closed connection from pool");
            traceOutThread("active: " + activeConnections.size() +
                                ", avail: " + availableConnections.size() +
                                ", max: " + getMaxPoolSize());

          }
          else
          {
            // Added to the available list before it leaves the active list, so for a moment it is
            // counted in both.
            synchronized(availableConnections)
            {
              availableConnections.addElement(poolEventConn);
            }
            synchronized(activeConnections)
            {
              activeConnections.removeElement(poolEventConn);
            }
	    traceOutThread("put closed connection back to pool");
            traceOutThread("active: " + activeConnections.size() +
                                ", avail: " + availableConnections.size() +
                                ", max: " + getMaxPoolSize());
          }
        }
            catch(SQLException sqle)
              {System.err.println(sqle);}
    }


    /**
     * On an error the physical connection is closed and dropped from the active list. It is never
     * put back into the available list.
     */
    public void connectionErrorOccurred(ConnectionEvent ce)
    {
        traceOutThread("Connection error, close the connection");

        PooledPreparedConnection poolConn =
                                    (PooledPreparedConnection)ce.getSource();
        try
        {
          poolConn.close();
          credentials.remove(poolConn);

          synchronized(activeConnections)
          {
             activeConnections.removeElement(poolConn);
          }

          SQLException sqle = ce.getSQLException();
          System.err.println(sqle);
        }
            catch(SQLException sqle)
              {System.err.println(sqle);}
    }
    //-------------------------------------------------
    //       References and serial - begin
    //-------------------------------------------------

    /**
     * Gets all the important values of this data source
     * can be used to retrieve this object at a later time
     */
    public String getAllValues()
    {
        // Eight fields, joined by '+' in the exact order setAllValues reads them. A name or
        // description containing '+' would shift every later field. The numeric fields are never
        // null here; for example, the defaults give "...+10+5+0+-1+-1+2".
        return ((nnnb(dataSourceName)) + "+" +
                (nnnb(description)) + "+" +
                (nnnb(String.valueOf(maxPoolSize))) + "+" +
                (nnnb(String.valueOf(minPoolSize))) + "+" +
                (nnnb(String.valueOf(maxStatements))) + "+" +
                (nnnb(String.valueOf(maxIdleTime))) + "+" +
                (nnnb(String.valueOf(propertyCycle))) + "+" +
                (nnnb(String.valueOf(initialPoolSize)))
                );
    }

    /**
     * Sets all values of this data source
     * the value should be formated exactly the same as is returned from
     * getAllValues()
     */
    public void setAllValues(String values) throws NamingException
    {
        // Seven tokens are expected, and an eighth, the initial pool size, is read when present.
        // Fewer than seven make nextToken throw NoSuchElementException.
        // Empty fields between '+' signs are skipped by StringTokenizer, not returned.
        StringTokenizer st = new StringTokenizer(values, "+");
        String tmp;

        // The name comes first, so restoring performs a JNDI lookup. A NamingException stops the
        // remaining fields from being set.
        if((tmp = st.nextToken()).equals("n-u-l-l") == false)
            setDataSourceName(tmp);

        if((tmp = st.nextToken()).equals("n-u-l-l") == false)
            setDescription(tmp);

        // Goes through the same guarded setters, so a stored -1 for idle time or cycle is ignored
        // and the field keeps its -1 default.
        if((tmp = st.nextToken()).equals("n-u-l-l") == false)
            setMaxConnections(Integer.parseInt(tmp));

        if((tmp = st.nextToken()).equals("n-u-l-l") == false)
            setOptimalConnections(Integer.parseInt(tmp));

        if((tmp = st.nextToken()).equals("n-u-l-l") == false)
            setMaxStatements(Integer.parseInt(tmp));

        if((tmp = st.nextToken()).equals("n-u-l-l") == false)
            setMaxIdleTime(Integer.parseInt(tmp));

        if((tmp = st.nextToken()).equals("n-u-l-l") == false)
            setPropertyCycle(Integer.parseInt(tmp));

        if(st.hasMoreTokens() && (tmp = st.nextToken()).equals("n-u-l-l") == false)
            setInitialPoolSize(Integer.parseInt(tmp));
    }

    public Reference getReference() throws NamingException
    {
        traceOutThread("hit.as400.As400PooledDataSource.getReference()");
        // This class is named as both the object class and its factory, so getObjectInstance below
        // rebuilds it.
        return (new Reference("hit.as400.As400PooledDataSource",
                new StringRefAddr("ref", getAllValues()),
                "hit.as400.As400PooledDataSource", null)
               );
    }

    /**
     * Used only by JNDI
     * the type of o must be Reference
     */
    public Object getObjectInstance(Object o, Name n,Context c,
                                    Hashtable h) throws Exception
    {
            traceOutThread("hit.as400.As400PooledDataSource.getObjectInstance()");

            // Returns null for anything other than a Reference to this class.
            if(o instanceof Reference)
            {
                Reference ref = (Reference)o;

                if(ref.getClassName().equals
                                    ("hit.as400.As400PooledDataSource"))
                  {
                    // Only configuration is restored. The new instance starts with empty lists and
                    // builds its initial pool on the first getConnection.
                    As400PooledDataSource as400 =
                        new As400PooledDataSource();

                    as400.namingContext = c;
                    as400.setAllValues((String)ref.get("ref").getContent());
                    return as400;
                  }
            }
        return null;
    }
    //-------------------------------------------------
    //       References and serial - end
    //-------------------------------------------------
}
