/*
 * Extends the JDBC data source so it also hands out pooled connections. Each getPooledConnection
 * call rebuilds the URL from the inherited properties and builds a ConnectionInfo from that URL
 * and a password property. It then wraps a new As400Connection on the shared static driver in a
 * PooledPreparedConnection and applies the maxStmt limit. JNDI binding stores the inherited
 * properties as one "+"-joined string, and getObjectInstance rebuilds an instance of this class
 * from it. maxStmt is not part of that string, so a rebuilt instance starts with maxStmt at 0.
 */
package hit.as400;

import hit.as400sql.As400Connection;
import hit.as400sql.ConnectionInfo;
import hit.as400sql.PooledPreparedConnection;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class As400ConnectionPoolDataSource extends As400DataSource
        implements ConnectionPoolDataSource
{

    public As400ConnectionPoolDataSource()
    {
        traceOutThread("hit.as400.As400ConnectionPoolDataSource()");
    } 

    public void setMaxStmt(int maxStmt)
    {
        this.maxStmt = maxStmt;
    }

    public int getMaxStmt()
    {
        return maxStmt;
    }

    public PooledConnection getPooledConnection()
        throws SQLException
    {
        // Passing null for both falls back to the data source's own user in the URL and its own
        // password, if set.
        return getPooledConnection(null, null);
    }

    public PooledConnection getPooledConnection(String userStr, String passwdStr)
        throws SQLException
    {
        // The password is traced as "****" when given and as null when absent.
        traceOutThread((new StringBuffer("getPooledConnection(user,password,maxStmt): ")).append(userStr).append(" : ").append(passwdStr != null ? "****" : null).append(" : ").append(maxStmt).toString());
        // The URL is rebuilt first so it reflects the current properties. The credentials passed
        // here go into Properties after the URL's, so they replace the URL's user and the data
        // source's own password.
        constructURL();
        Properties props = passwordProperty(null);
        ConnectionInfo ci = new ConnectionInfo(getURL(), props);
        if(userStr != null)
            props.put("user", userStr);
        if(passwdStr != null)
            props.put("password", passwdStr);
        // The static driver is never null here, because the base constructor creates it through
        // the implicit super() call.
        PooledPreparedConnection pc = new PooledPreparedConnection(new As400Connection(As400DataSource.driver, ci));
        pc.setMaxStmt(maxStmt);
        return pc;
    }

    public Reference getReference()
        throws NamingException
    {
        traceOutThread("hit.as400.As400ConnectionPoolDataSource.getReference()");
        // Both class name and factory name this subclass, so a lookup rebuilds a pool data source
        // rather than a plain one.
        return new Reference("hit.as400.As400ConnectionPoolDataSource", new StringRefAddr("ref", getAllValues()), "hit.as400.As400ConnectionPoolDataSource", null);
    } 

    public Object getObjectInstance(Object refObj, Name name, Context nameCtx, Hashtable env)
        throws Exception
    {
        traceOutThread((new StringBuffer("hit.as400.As400ConnectionPoolDataSource.getObjectInstance(")).append(refObj).append(")").toString());
        if(refObj instanceof Reference)
        {
            Reference ref = (Reference)refObj;
            // A reference for any other class, including the base data source, falls through to
            // null.
            if(ref.getClassName().equals("hit.as400.As400ConnectionPoolDataSource"))
            {
                As400DataSource ds = new As400ConnectionPoolDataSource();
                ds.setAllValues((String)ref.get("ref").getContent());
                return ds;
            }
        }
        return null;
    } 

    /**
     * An int field, so it is 0 until setMaxStmt is called.
     */
    private int maxStmt;
}
