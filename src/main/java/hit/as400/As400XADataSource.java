/*
 * Builds XA connections for the driver from the settings inherited from As400DataSource, and lets
 * JNDI store and rebuild those settings. getXAConnection constructs the URL, adds any given user
 * and password plus an XA flag to a property set, opens an As400Connection with them and wraps it
 * in an XAPooledConnection. getReference and getObjectInstance carry the settings as the single
 * string from getAllValues and restore them through setAllValues.
 */
package hit.as400;

import hit.as400sql.ConnectionInfo;
import hit.as400sql.XAPooledConnection;
import hit.as400sql.As400Connection;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class As400XADataSource extends As400DataSource
    implements XADataSource
{
    public As400XADataSource()
    {
        traceOutThread("hit.as400.As400XADataSource()");
    }

    /**
     * Returns an XA connection without explicit user and password
     */
    public XAConnection getXAConnection() throws SQLException
    {
        // The two-argument overload calls constructURL again, so the URL is built twice on this
        // path.
        constructURL();
        return getXAConnection(null,null);
    }

    /**
     * Returns an XA connection for the given user and password
     */
    public XAConnection getXAConnection(String user, String password)
        throws SQLException
    {
        constructURL();
        Properties property = passwordProperty(null);
        // getURL must reflect the constructURL call above. The puts below replace its entries.
        ConnectionInfo conn_info = new ConnectionInfo(getURL(),property);

        // A null user or password leaves whatever passwordProperty supplied for that key in place.
        if(user != null)
          property.put("user", user);

        if(password != null)
          property.put("password", password);

        //Mark the underlying connection as XA
         property.put("XA","YES");

        // Each call opens a new physical connection; these connections are not pooled or reused
        // here.
        return new XAPooledConnection((new As400Connection(As400DataSource.driver, conn_info)));
    }
    //-------------------------------------
    //      References and naming related methods
    //-------------------------------------
    public Reference getReference() throws NamingException
    {
        traceOutThread("hit.as400.As400XADataSource.getReference()");
        // The same class serves as the referenced type and the factory, so JNDI calls
        // getObjectInstance of this class to rebuild the object.
        return (new Reference("hit.as400.As400XADataSource",
                    new StringRefAddr("ref",getAllValues()),
                    "hit.as400.As400XADataSource",null)
               );
    }

    /**
     * From JNDI
     */
    public Object getObjectInstance(Object o, Name n,Context c,
                                    Hashtable h) throws Exception
    {
        traceOutThread ("hit.as400.As400XADataSource.getObjectInstance(" + o + ")");
        if(o instanceof Reference)
        {
            Reference ref = (Reference)o;
            // A Reference naming any other class yields null, letting JNDI try other factories.
            if(ref.getClassName().equals("hit.as400.As400XADataSource"))
            {
                As400DataSource as400 = new As400XADataSource();
                as400.setAllValues((String)ref.get("ref").getContent());
                return as400;
            }
        }
        return null;
    }
    //------------End of References and related---------
}
