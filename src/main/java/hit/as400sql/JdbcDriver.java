package hit.as400sql;

import hit.license.LicenseException;
import hit.license.LicenseManager;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/**
		Base JDBC driver; subclasses tell which subprotocols they handle and create the connections.
	*/
public class JdbcDriver implements Driver
{
	public JdbcDriver()
	{
		boolean result=false;
		// The first registration attempt swallows any Throwable. Only a failure of the second
		// attempt is logged.
		try
		{
			DriverManager.registerDriver(this);
			 result=true;
		}
		catch(Throwable ex) { }
		if (!result)
			try
		{
			DriverManager.registerDriver(this);
			 result=true;
		}
		catch(Exception ex) {
			DriverManager.println("DriverManager.registerDriver("+getClass().getName()+") raised "+ex);
		}
		DriverManager.println("Successfully registered: "+getClass().getName());
		
	}

	
	/**
		Attempts to make a connection to the database given by the URL. If the "license"
		property is set, the license is registered first.

		@param	url					The JDBC URL to connect to.
		@param	properties					The connection properties.
		@return	A Connection object, or null if this driver cannot handle the URL.
		@exception	SQLException			If the license is invalid or the connection fails.
	*/
	public Connection connect(String url, Properties properties)
	throws SQLException

	{
		// A URL whose subprotocol is missing or not handled gives null here. The method then
		// returns null instead of throwing, so DriverManager can offer the URL to other drivers.
		ConnectionInfo info = parseUrl(url,properties);
		
		if(info != null)
		{
			// here we check license if needed
			String serial = info.getProperties().getProperty("license");
			// The license is registered on every connect that carries a "license" property. A
			// rejection becomes SQLState 42968 with vendor code -99999, and no connection is
			// attempted.
			if (serial != null)
			{
				try
				{
					LicenseManager.register(serial);
				}
				catch (LicenseException lex)
				{
					// throw sql exception having the reason
					throw new java.sql.SQLException(lex.getMessage(), "42968", -99999 /*InvalidLicense*/ );
				}
			}
			
			return newConnection(info);
		}
		else
		{
			DriverManager.println(getClass().getName()+".connect() cannot handle URL: "+url);
			return null;
		}
	}
	
	/**
	 * The base class builds no connection; a subclass must override this to return one.
	 */
	public Connection newConnection(ConnectionInfo info) throws SQLException {
		return null;
	}


	/**
		Returns true if the driver thinks that it can open a connection to the
		given URL, that is if it handles the subprotocol specified in the URL.

		@param	url					The URL of the database.
		@return	True if this driver can connect to the database.
	 */
	public boolean acceptsURL(String url)
	throws SQLException
	{
		// No properties are passed, so only the URL's subprotocol decides acceptance.
		return parseUrl(url,null) != null;
	}


	/**
		Returns an array of DriverPropertyInfo objects describing possible properties
		for opening a connection to this driver.
		@param	url					The URL of the database to which to connect.
		@param	p				A proposed list of tag/value pairs; their values, merged with
													the defaults, are reported as current values.
		@return	An array of DriverPropertyInfo objects describing possible properties.
		@see	DriverPropertyInfo
	*/
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties p)
	{
		// The size must equal the number of entries filled below (indexes 0 to 25). A new property
		// needs a larger array, or the last slot throws ArrayIndexOutOfBoundsException.
		DriverPropertyInfo[] a = new DriverPropertyInfo[26];
    
    //Update the properties with the default values from ConnectionInfo object.
    p = new ConnectionInfo(url,p).getProperties();

		a[0] = new DriverPropertyInfo("user",p.getProperty("user"));
		a[0].description = "Required: Login name, for example: 'john'.";
		a[0].required = true;

		a[1] = new DriverPropertyInfo("password",p.getProperty("password"));
		a[1].description = "Required: Login password, for example: 'johnsPass'.";
		a[1].required = true;
 
		a[2] = new DriverPropertyInfo("options",p.getProperty("options"));
		a[2].description = "Optional: Compression and/or encryption classes that should be "
		+"used while communicating with FastForward Proxy (or secure for default classes), "
		+"for example: 'secure'. "
		+"See FastForward Proxy's documentation for more details.";
		a[2].required = false;

		a[3] = new DriverPropertyInfo("naming",p.getProperty("naming"));
		a[3].description = "Optional: Naming convention, for example: naming=system or naming=sql (default is sql).";
		a[3].required = false ;

		a[4] = new DriverPropertyInfo("license",p.getProperty("license"));
		a[4].description = "Optional: The serial number that should be used to run the software, "
		+"for example: '970224-015-005-AL-0001-001-E828'. "
		+"You can find the serial number on the distribution letter.";
		a[4].required = false ;
		
		a[5] = new DriverPropertyInfo("libraries",p.getProperty("libraries"));
		a[5].description = "Optional: The default libraries list, for example: V84FILES#,MYDB";
		a[5].required = false ;

		a[6] = new DriverPropertyInfo("ccsid",p.getProperty("ccsid"));
		a[6].description = "Optional: cssid value (default is 37)";
		a[6].required = false ;

		a[7] = new DriverPropertyInfo("use_packages",p.getProperty("use_packages"));
		a[7].description = "Optional: use packages (default is no)";
		a[7].required = false ;

		a[8] = new DriverPropertyInfo("use_package_library",p.getProperty("use_package_library"));
		a[8].description = "Optional: name of the library of the package to use";
		a[8].required = false ;

		a[9] = new DriverPropertyInfo("use_package_name",p.getProperty("use_package_name"));
		a[9].description = "Optional: name of the package in the library to use";
		a[9].required = false ;

		a[10] = new DriverPropertyInfo("allow_package_update",p.getProperty("allow_package_update"));
		a[10].description = "Optional: allow package update";
		a[10].required = false ;

		a[11] = new DriverPropertyInfo("convert_ccsid_65535",p.getProperty("convert_ccsid_65535"));
		a[11].description = "Optional: flag to convert data with ccsid equals 65535";
		a[11].required = false ;

		a[12] = new DriverPropertyInfo("fetch_block_size",p.getProperty("fetch_block_size"));
		a[12].description = "Optional: size of the block to fetch in K (default is 64)";
		a[12].required = false ;

		a[13] = new DriverPropertyInfo("ssl",p.getProperty("ssl"));
		a[13].description = "Optional: use SSL connection (default is no)";
		a[13].required = false ;

		a[14] = new DriverPropertyInfo("server_cert_fingerprint",p.getProperty("server_cert_fingerprint"));
		a[14].description = "Optional: server certificate fingerprint";
		a[14].required = false ;

		a[15] = new DriverPropertyInfo("ca_cert_fingerprint",p.getProperty("ca_cert_fingerprint"));
		a[15].description = "Optional: root CA certificate fingerprint";
		a[15].required = false ;

		a[16] = new DriverPropertyInfo("silverstream",p.getProperty("silverstream"));
		a[16].description = "Optional: Use of the JDBC Driver from SilverStream";
		a[16].required = false ;

		a[17] = new DriverPropertyInfo("list_all_libraries",p.getProperty("list_all_libraries"));
		a[17].description = "Optional: search all libraries when schema is null";
		a[17].required = false ;

		a[18] = new DriverPropertyInfo("trace_file",p.getProperty("trace_file"));
		a[18].description = "Optional: name of output file containing the trace";
		a[18].required = false;

		a[19] = new DriverPropertyInfo("catalog_qualifier",p.getProperty("catalog_qualifier"));
		a[19].description = "Optional: catalog qualifier to use for database metadata functions";
		a[19].required = false;

		a[20] = new DriverPropertyInfo("connection_timeout",p.getProperty("connection_timeout"));
		a[20].description = "Optional: timeout value for establishing a connection to server (in seconds)";
		a[20].required = false;

		a[21] = new DriverPropertyInfo("use_unqualified_tablename",p.getProperty("use_unqualified_tablename"));
		a[21].description = "Optional: if want to use unqualified table name";
		a[21].required = false;
		
		a[22] = new DriverPropertyInfo("config_class",p.getProperty("config_class"));
		a[22].description = "Optional: if want to use use defined config. class";
		a[22].required = false;		

		a[23] = new DriverPropertyInfo("trace_level",p.getProperty("trace_level"));
		a[23].description = "Optional: trace detail level (number 0 to 5)";
		a[23].required = false;

		a[24] = new DriverPropertyInfo("remote_monitor_address",p.getProperty("remote_monitor_address"));
		a[24].description = "Optional: <address>:<port> where remote monitoring application is listening";
		a[24].required = false;

		a[25] = new DriverPropertyInfo("rle_compression",p.getProperty("rle_compression"));
		a[25].description = "Optional: if want to compressed data transfer with RLE compression, default is yes";
		a[25].required = false;
		
		return a;
	}


	/**
		Gets the driver's major version number.

		@return	The driver's major version number.
	*/
	public int getMajorVersion()
	{
		return 1;
	}
	
	
	/**
		Gets the driver's minor version number.

		@return	The driver's minor version number.
	*/
	public int getMinorVersion()
	{
		return 0;
	}


	/**
		Returns whether this driver is a JDBC Compliant driver.
		@return	true always
	*/
	public boolean jdbcCompliant()
	{
		return true;
	}

	/**
		Returns a ConnectionInfo object encapsulating the specified URL and properties.
		If the subprotocol of the URL is missing or not handled by this driver, null is returned.
		@param	url				The JDBC URL to connect to.
		@param	defaults				The connection properties, may be null.
		@return	The connection info, or null.
	*/
	private ConnectionInfo parseUrl(String url, Properties defaults)
        {
        // A ConnectionInfo is built for every URL; the decision to accept it rests only on the
        // subprotocol.
        ConnectionInfo info = new ConnectionInfo(url, defaults);
			String subprotocol = info.getSubprotocol();
			if(subprotocol != null && handlesSubprotocol(subprotocol))
				return info;
			else
				return null;
	}


	/**
	 * The base class handles no subprotocol, so a plain JdbcDriver accepts no URL.
	 */
	public boolean handlesSubprotocol(String subprotocol)
	{
		return false;
	}

	/**
		The driver logs through DriverManager, not java.util.logging.
	*/
	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
	{
		throw new java.sql.SQLFeatureNotSupportedException("getParentLogger");
	}
}
