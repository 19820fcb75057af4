/*
 * A default connection configuration in which the constructor fixes every setting as a string,
 * each getter returns its field unchanged, and initializeConnection does nothing to the
 * connection. Yes/no switches use the strings "YES" and "NO", numeric settings are decimal
 * strings, and an empty string means no value is set. Because every field is public, a caller can
 * change a default by assigning the field before the getters are read.
 */
package hit.as400;

import java.sql.Connection;
import java.sql.SQLException;

public class As400DefaultConfig
    implements As400BaseConfig
{

    public As400DefaultConfig()
    {
        user = "";
        password = "";
        // The port is a string, like every numeric setting in this class, so callers must parse it
        // themselves.
        portNumber = "8471";
        connOption = "";
        // Naming defaults to the SQL convention rather than a system naming style.
        namingConvention = "SQL";
        licenseKey = "";
        libraries = "";
        // The CCSID default is kept as a decimal string.
        ccsid = "37";
        usePackages = "NO";
        usePackageLib = "";
        usePackageName = "";
        allowPackageUpdate = "NO";
        isConvertCCSID65535 = "NO";
        // The fetch block size default is also a decimal string, and this class never parses it.
        fetchBlockSize = "64";
        useSSL = "NO";
        serverCertFingerPrint = "";
        caCertfingerPrint = "";
        silverStream = "NO";
        listAllLibraries = "NO";
        traceFile = "";
        // The trace level is preset even though the trace file is empty.
        traceLevel = "5";
        catalogQualifier = "";
        // The connection timeout defaults to "0", stored as a string.
        connectionTimeout = "0";
        useUnqualifiedTableName = "NO";
        remoteMonitorAddress = "";
        // RLECompress is the only yes/no switch that defaults to "YES"; all the others start as
        // "NO".
        RLECompress = "YES";
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }

    public String getPortNumber()
    {
        return portNumber;
    }

    public String getConnectionOptions()
    {
        return connOption;
    }

    public String getNaming()
    {
        return namingConvention;
    }

    public String getLicenseKey()
    {
        return licenseKey;
    }

    public String getLibraries()
    {
        return libraries;
    }

    public String getCCSID()
    {
        return ccsid;
    }

    public String getUsePackages()
    {
        return usePackages;
    }

    public String getUsePackageLib()
    {
        return usePackageLib;
    }

    public String getUsePackageName()
    {
        return usePackageName;
    }

    public String getAllowPackageUpdate()
    {
        return allowPackageUpdate;
    }

    /**
     * The getter name drops the "is" prefix that the field uses.
     */
    public String getConvertCCSID65535()
    {
        return isConvertCCSID65535;
    }

    public String getFetchBlockSize()
    {
        return fetchBlockSize;
    }

    public String getUseSSL()
    {
        return useSSL;
    }

    public String getServerCertFingerPrint()
    {
        return serverCertFingerPrint;
    }

    /**
     * The getter spells "CACertFingerPrint", while the field is caCertfingerPrint.
     */
    public String getCACertFingerPrint()
    {
        return caCertfingerPrint;
    }

    public String getSilverStream()
    {
        return silverStream;
    }

    public String getListAllLibraries()
    {
        return listAllLibraries;
    }

    public String getTraceFile()
    {
        return traceFile;
    }

    public String getTraceLevel()
    {
        return traceLevel;
    }

    public String getCatalogQualifier()
    {
        return catalogQualifier;
    }

    public String getConnectionTimeout()
    {
        return connectionTimeout;
    }

    /**
     * The getter abbreviates the name of the useUnqualifiedTableName field.
     */
    public String getUseUnqualTableName()
    {
        return useUnqualifiedTableName;
    }

    public String getRemoteMonitorAddress()
    {
        return remoteMonitorAddress;
    }

    public String getCompressRLE()
    {
        return RLECompress;
    }

    /**
     * Deliberately empty: it returns without touching the connection and never throws.
     */
    public void initializeConnection(Connection as400connection) throws SQLException
    {
    }

    public String user;
    public String password;
    public String portNumber;
    public String connOption;
    public String namingConvention;
    public String licenseKey;
    public String libraries;
    public String ccsid;
    public String usePackages;
    public String usePackageLib;
    public String usePackageName;
    public String allowPackageUpdate;
    public String isConvertCCSID65535;
    public String fetchBlockSize;
    public String useSSL;
    public String serverCertFingerPrint;
    public String caCertfingerPrint;
    public String silverStream;
    public String listAllLibraries;
    public String traceFile;
    public String traceLevel;
    public String catalogQualifier;
    public String connectionTimeout;
    public String useUnqualifiedTableName;
    public String remoteMonitorAddress;
    public String RLECompress;
}
