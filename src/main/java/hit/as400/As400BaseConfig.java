/*
 * Declares the settings a connection configuration supplies, each returned as a String, numbers
 * and yes/no flags included, plus a hook that is handed a Connection. As400DefaultConfig
 * implements it with fixed defaults and a hook that does nothing.
 */
package hit.as400;

import java.sql.Connection;
import java.sql.SQLException;

public  interface As400BaseConfig
{
 
	public abstract String getUser();

    public abstract String getPassword();

    public abstract String getPortNumber();

    public abstract String getConnectionOptions();

    public abstract String getNaming();

    public abstract String getLicenseKey();

    public abstract String getLibraries();

    public abstract String getCCSID();

    public abstract String getUsePackages();

    public abstract String getUsePackageLib();

    public abstract String getUsePackageName();

    public abstract String getAllowPackageUpdate();

    public abstract String getConvertCCSID65535();

    public abstract String getFetchBlockSize();

    public abstract String getUseSSL();

    public abstract String getServerCertFingerPrint();

    public abstract String getCACertFingerPrint();

    public abstract String getSilverStream();

    public abstract String getListAllLibraries();

    public abstract String getTraceFile();

    public abstract String getTraceLevel();

    public abstract String getCatalogQualifier();

    public abstract String getConnectionTimeout();

    public abstract String getUseUnqualTableName();

    public abstract String getRemoteMonitorAddress();

    public abstract String getCompressRLE();

    /**
     * Gives an implementation a chance to run setup on a connection; any SQLException it throws
     * propagates to the caller.
     */
    public abstract void initializeConnection(Connection connection) throws SQLException;
}
