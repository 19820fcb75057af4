package hit.as400;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

public class As400DataSource
        implements DataSource, Referenceable, ObjectFactory
{
    public As400DataSource()
    {
        traceOutThread("hit.as400.As400DataSource()");
        // Every data source, including the pool subclass, shares this one static driver; it is
        // created on first construction and reused afterwards.
        if(As400DataSource.driver == null)
            As400DataSource.driver = new As400Driver();
        databaseName = "n-u-l-l";
        dataSourceName = "n-u-l-l";
        description = "n-u-l-l";
        networkProtocol = "n-u-l-l";
        password = "n-u-l-l";
        portNumber = "n-u-l-l";
        roleName = "n-u-l-l";
        serverName = "n-u-l-l";
        user = "n-u-l-l";
        connectOptions = "n-u-l-l";
    } 

    public void setDatabaseName(String db)
    {
        databaseName = db;
    }

    public void setDataSourceName(String name)
        throws NamingException
    {
        dataSourceName = name;
    }

    public void setDescription(String desc)
    {
        description = desc;
    }

    public void setNetworkProtocol(String protocol)
    {
        networkProtocol = protocol;
    }

    public void setPassword(String pwd)
    {
        password = pwd;
    }

    public void setPortNumber(int portNum)
    {
        // The port is kept as a string so it can hold the "n-u-l-l" placeholder like the other
        // properties.
        portNumber = String.valueOf(portNum);
    }

    public void setRoleName(String role)
    {
        roleName = role;
    }

    public void setServerName(String server)
    {
        serverName = server;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public void setConnectionOptions(String connectOptions)
    {
        this.connectOptions = connectOptions;
    }

    public String getDatabaseName()
    {
        return databaseName;
    }

    public String getDataSourceName()
    {
        return dataSourceName;
    }

    public String getDescription()
    {
        return description;
    }

    public String getNetworkProtocol()
    {
        return networkProtocol;
    }

    public String getPassword()
    {
        return password;
    }

    public int getPortNumber()
    {
        // While the port is unset the field holds the placeholder, and parseInt throws
        // NumberFormatException.
        return Integer.parseInt(portNumber);
    }

    public String getRoleName()
    {
        return roleName;
    }

    public String getServerName()
    {
        return serverName;
    }

    public String getUser()
    {
        return user;
    }

    public String getConnectionOptions()
    {
        return connectOptions;
    }

    public String getURL()
    {
        return url;
    }

    public void traceOutThread(String msg)
    {
        // DriverManager.println writes only when a DriverManager log writer is set, so tracing is
        // silent otherwise.
        DriverManager.println((new StringBuffer("[hitas400][")).append(this).append("][t:").append(Thread.currentThread().getName()).append("] ").append(msg).toString());
    }

    public void traceOutThread(String msg, Object obj)
    {
        // obj must be non-null, since toString is called on it directly.
        DriverManager.println((new StringBuffer("[hitas400][")).append(this).append("][").append(obj.toString()).append("][t:").append(Thread.currentThread().getName()).append("] ").append(msg).toString());
    }

    // The password is left out of the URL, which getURL shows and the driver manager logs;
    // passwordProperty hands it to the driver as a property.
    public void constructURL()
    {
        url = (new StringBuffer("jdbc:as400://")).append(serverName).toString();
        // nnnb also catches fields that a setter set to null or blank, not only the constructor's
        // placeholder.
        if(!nnnb(portNumber).equals("n-u-l-l"))
            url = (new StringBuffer(url)).append(":").append(portNumber).toString();
        if(!nnnb(databaseName).equals("n-u-l-l"))
            url = (new StringBuffer(url)).append(";libraries=").append(databaseName).toString();
        if(!nnnb(user).equals("n-u-l-l"))
            url = (new StringBuffer(url)).append(";user=").append(user).toString();
        if(!nnnb(connectOptions).equals("n-u-l-l"))
            url = (new StringBuffer(url)).append(";").append(connectOptions).toString();
    } 

    public Connection getConnection()
        throws SQLException
    {
        constructURL();
        // With null, passwordProperty supplies the stored password, or an empty Properties if none
        // is set.
        return DriverManager.getConnection(getURL(), passwordProperty(null));
    }

    public Connection getConnection(String user, String password)
        throws SQLException
    {
        constructURL();
        // The explicit user follows the URL's own user field, so it replaces it; an explicit
        // password replaces the data source's own.
        return DriverManager.getConnection(getURL() + (user != null ? ";user=" + user : ""), passwordProperty(password));
    }

    /**
     * The given password, else the data source's own if set, as the "password" property.
     */
    protected Properties passwordProperty(String pwd)
    {
        Properties props = new Properties();
        // An explicit password always wins. With pwd null and password "pw1" the result holds
        // password=pw1; with password still "n-u-l-l" it is empty.
        if(pwd == null && !nnnb(password).equals("n-u-l-l"))
            pwd = password;
        if(pwd != null)
            props.put("password", pwd);
        return props;
    }

    public PrintWriter getLogWriter()
        throws SQLException
    {
        return DriverManager.getLogWriter();
    }

    public void setLogWriter(PrintWriter out)
        throws SQLException
    {
        // This replaces the DriverManager writer for every JDBC driver in the JVM, not just this
        // data source.
        DriverManager.setLogWriter(out);
    }

    public void setLoginTimeout(int seconds)
        throws SQLException
    {
        // The timeout is stored in DriverManager, so it applies JVM-wide.
        DriverManager.setLoginTimeout(seconds);
    }

    public int getLoginTimeout()
        throws SQLException
    {
        return DriverManager.getLoginTimeout();
    }

    public PrintStream getLogStream()
    {
        return DriverManager.getLogStream();
    }

    public void setAllValues(String s)
        throws NamingException
    {
        // Exactly ten tokens are expected, or nextToken throws NoSuchElementException.
        // StringTokenizer skips empty tokens and splits on every "+", so no stored value may be
        // blank or contain "+"; getAllValues writes placeholders for that reason.
        StringTokenizer tokenizer = new StringTokenizer(s, "+");
        String value = tokenizer.nextToken();
        // A placeholder token leaves the field at whatever it already holds, which is the
        // placeholder on a freshly constructed instance.
        if(!value.equals("n-u-l-l"))
            setDatabaseName(value);
        value = tokenizer.nextToken();
        if(!value.equals("n-u-l-l"))
            setDataSourceName(value);
        value = tokenizer.nextToken();
        if(!value.equals("n-u-l-l"))
            setDescription(value);
        value = tokenizer.nextToken();
        if(!value.equals("n-u-l-l"))
            setNetworkProtocol(value);
        value = tokenizer.nextToken();
        if(!value.equals("n-u-l-l"))
            setPassword(value);
        value = tokenizer.nextToken();
        if(!value.equals("n-u-l-l"))
            setPortNumber(Integer.parseInt(value));
        value = tokenizer.nextToken();
        if(!value.equals("n-u-l-l"))
            setRoleName(value);
        value = tokenizer.nextToken();
        if(!value.equals("n-u-l-l"))
            setServerName(value);
        value = tokenizer.nextToken();
        if(!value.equals("n-u-l-l"))
            setUser(value);
        value = tokenizer.nextToken();
        if(!value.equals("n-u-l-l"))
            setConnectionOptions(value);
        // Rebuilding here makes getURL valid immediately after a restore, without waiting for a
        // getConnection call.
        constructURL();
    } 

    public String getAllValues()
    {
        // The order is database, data source name, description, protocol, password, port, role,
        // server, user, options. The password is included as plain text in the string.
        return (new StringBuffer(nnnb(databaseName))).append("+").append(nnnb(dataSourceName)).append("+").append(nnnb(description)).append("+").append(nnnb(networkProtocol)).append("+").append(nnnb(password)).append("+").append(nnnb(portNumber)).append("+").append(nnnb(roleName)).append("+").append(nnnb(serverName)).append("+").append(nnnb(user)).append("+").append(nnnb(connectOptions)).toString();
    }  

    // Null or blank values become the placeholder used in the serialized reference.
    public static String nnnb(String s)
    {
        // For example, nnnb(null) and nnnb("  ") both give "n-u-l-l", while nnnb("LIB1") returns
        // "LIB1" unchanged.
        return s == null || s.trim().length() == 0 ? "n-u-l-l" : s;
    } 

    public Reference getReference()
        throws NamingException
    {
        traceOutThread("hit.as400.As400DataSource.getReference()");
        return new Reference("hit.as400.As400DataSource", new StringRefAddr("ref", getAllValues()), "hit.as400.As400DataSource", null);
    }

    public Object getObjectInstance(Object refObj, Name name, Context nameCtx, Hashtable env)
        throws Exception
    {
        traceOutThread((new StringBuffer("hit.as400.As400DataSource.getObjectInstance(")).append(refObj).append(")").toString());
        if(refObj instanceof Reference)
        {
            Reference ref = (Reference)refObj;
            // Only an exact class-name match is handled, so a reference made by the pool subclass
            // yields null here.
            if(ref.getClassName().equals("hit.as400.As400DataSource"))
            {
                As400DataSource ds = new As400DataSource();
                ds.setAllValues((String)ref.get("ref").getContent());
                return ds;
            }
        }
        return null;
    } 

    // JDBC 4
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
    {
        // Always throws, because this data source logs through DriverManager rather than
        // java.util.logging.
        throw new java.sql.SQLFeatureNotSupportedException("getParentLogger");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Only returns this object, cast to the requested type, because no inner object is
        // wrapped.
        if(iface.isInstance(this))
            return iface.cast(this);
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface)
    {
        return iface.isInstance(this);
    }

    public String databaseName;
    public String dataSourceName;
    public String description;
    public String networkProtocol;
    public String password;
    public String portNumber;
    public String roleName;
    public String serverName;
    public String user;
    public String connectOptions;
    /**
     * Null until constructURL runs, which happens on each getConnection and after setAllValues.
     */
    public String url;
    public static int loginTimeout = 0;
    public static PrintWriter logWriter = null;
    public static PrintStream logStream = null;
    public static As400Driver driver = null;
}
