/*
 * A JDBC driver that accepts the "as400" and "hit-as400" subprotocols and creates an
 * As400Connection for each ConnectionInfo passed to newConnection. The version constants match the
 * banner that main prints. Loading the class constructs one instance and fills the SSL cipher
 * suite list.
 */
package hit.as400;

import hit.as400sql.ConnectionInfo;
import hit.as400sql.JdbcDriver;
import hit.as400sql.As400Connection;
import hit.as400crysec.SSL.CipherSuite;

import java.sql.Connection;
import java.sql.SQLException;

public class As400Driver extends JdbcDriver
{

    public As400Driver()
    {
    }

    public static void main(String args[])
    {
        System.out.println("HIT JDBC/400 - Version 3.11 build 30");
    }

    public Connection newConnection(ConnectionInfo ci)
        throws SQLException
    {
        return new As400Connection(this, ci);
    }

    public boolean handlesSubprotocol(String subProtocol)
    {
        // The match ignores case, so "AS400" and "Hit-As400" are accepted as well.
        return "hit-as400".equalsIgnoreCase(subProtocol) || "as400".equalsIgnoreCase(subProtocol);
    }

    public int getMajorVersion()
    {
        // Must stay equal to the version printed by main.
        return majorVersion;
    }

    public int getMinorVersion()
    {
        // Must stay equal to the version printed by main.
        return minorVersion;
    }

    public static final int majorVersion = 3;
    public static final int minorVersion = 11;  
    public static final int buildVersion = 30;  
    public static final boolean liteVersion = false;
    public static final int PROD_HSJDBC400_V25 = 79;
    public static final int productID = 79;
    public static final short cipherSuite[];

    static 
    {
        new As400Driver();
        // The three DHE-DSS suites are fixed when the class loads, and the array is final but its
        // contents can still be changed.
        cipherSuite = (new short[] {
            CipherSuite.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA, CipherSuite.SSL_DHE_DSS_WITH_DES_CBC_SHA, CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA
        });
    }
}
