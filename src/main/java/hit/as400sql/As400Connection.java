/*
 * Opens and configures a JDBC connection to an AS/400 database server. The constructor reads its
 * settings through loadConfig, where connection properties override an As400BaseConfig object. It
 * then opens a plain or SSL socket, with an optional HTTP handshake, wraps the socket in
 * SocketExtras and logs in through a short-lived DatabaseConnection. Only after that login is the
 * connection registered and reported to the remote monitor. Commit, isolation and close work each
 * open and close their own DatabaseConnection helper on this object, while statement factories, a
 * 1024-slot cursor table, SQL-executed savepoints and holdability checks complete the JDBC
 * Connection surface.
 */
package hit.as400sql;

import hit.as400.As400BaseConfig;
import hit.as400.As400DefaultConfig;
import hit.as400.As400Driver;
import hit.as400crysec.SSL.CertificateMessage;
import hit.as400crysec.SSL.SSLSettings;
import hit.as400crysec.SSL.SSLSocket;
import hit.as400crysec.ByteUtil;
import hit.as400crysec.X509Certificate;
import hit.as400net.SocketExtras;
import hit.license.LicenseManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.StringTokenizer;

public class As400Connection extends AS400Connection
{
	/**
	 * Request stream that currently receives outgoing packets; replaced by setChannel and dropped
	 * on close.
	 */
	private As400OutputStream channel = null;
	private As400InputStream resultHandle = null;
	
	//-------- as400 configuration --------
	public String user;
	/**
	 * Taken from the libraries property as given or, when that property starts with "@", read from
	 * the config object and upper-cased.
	 */
	public String libraries;
	public int ccsid;
	public boolean usePackages;
	public String usePackageLibrary;
	public String usePackageName;
	public boolean allowPackageUpdate;
	public boolean convertCcsid65535;
	public int fetchBlockSize;
	public boolean systemNaming;
	public boolean ssl;
	public String serverCertFingerprint;
	public String caCertFingerprint;
	public String options;
	public boolean silverstream;
	public boolean listAllLibraries;
	public String traceFile;
	public String catalogQualifier;
	public String serverFunctionLevel = "";
	public String relDbName;
	public boolean sqlLogging = false;
	/**
	 * Public and not set within this class; savepoint statements and setHoldability refuse to run
	 * while it is false.
	 */
	public boolean v5r2Supported = false;
	public boolean v5r1Supported = false;
	/**
	 * getHoldability reads back any value other than the two ResultSet constants as
	 * HOLD_CURSORS_OVER_COMMIT.
	 */
	public int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
	public int serverVersion = 0;
	public int serverRelease = 0;
	public boolean packageSet = false;
	public int connectionTimeout;
	public String defaultSchema;
	private int firstCursorId = 1;
	/**
	 * Slot i marks cursor id i+1 as taken, so the ids handed out run from 1 to 1024.
	 */
	private boolean[] cursorInUse = new boolean[1024]; //[0-1023] to [1-1024]
	/**
	 * Set by markXAConnection when the XA property starts with Y; executeSavePoint refuses
	 * savepoints while it is true.
	 */
	private boolean xaTransaction = false;
	public boolean useUnqualifiedTableName = false;
	public String configClass;
	public As400BaseConfig config;
	public boolean rleCompression = true;

	/**
	 * Per-connection count of executed operations, raised by recordOperation and read by
	 * getOperationCount.
	 */
	private long operationCount = 0L;

	/**
	 * Prefix for generated savepoint names, e.g. id 7 gives "savepoint_7".
	 */
	private static String savepointPrefix = "savepoint_";

	/**
	 * The steps run in a fixed order: license check, settings, socket, login, registration and
	 * then the config hook. Failures opening the socket or completing the SSL checks surface as
	 * SQLState 08001. IOExceptions while wrapping the socket or logging in become 58030.
	 */
	public As400Connection(JdbcDriver driver, ConnectionInfo info)
		throws SQLException
	{
		super(driver, info);
		super.driver = driver;
		checkLicense();
		super.info = info;
		final String as400Host = info.getHost();
		final int basePort = info.getPort();
		Socket socket = null;  // Default to no socket.
		// loadConfig fills options, ssl and both fingerprints used just below, so it must run
		// before any socket is opened.
		loadConfig();
		boolean http = false;
		// options is split on spaces, commas, tabs and line breaks; a token equal to "http" in any
		// case, e.g. "trace, HTTP", turns on the HTTP handshake.
		if (options != null)
		{
			StringTokenizer tokenizer =
			new StringTokenizer (options, " ,\t\n\r");
			while (tokenizer.hasMoreTokens())
			{
				String token = tokenizer.nextToken();
				if (token.equalsIgnoreCase("http"))
				{
					http = true;
					break;
				}
			}
		}
		try
		{
			if (ssl == false)
			{
				// Plain socket; with http set, the HTTP request and reply are exchanged before any
				// database traffic.
				socket = new Socket(as400Host, basePort);
				if (http)
					sendHttpHandshake(socket);
			}
			else
			{
				// For SSL the HTTP flag goes into the SSL settings instead of going through
				// sendHttpHandshake.
				SSLSettings settings = new SSLSettings();
				settings.setClientCipherSuites(As400Driver.cipherSuite);
				settings.setClientHttp(http);
				SSLSocket sslSocket =
				new SSLSocket(as400Host, basePort, settings);
				CertificateMessage serverCert = sslSocket.getServerCert();
				if (serverCert == null)
				{
					sslSocket.close();
					throw new SQLException(
					"SSL error, did not find a server certificate",
					"00000",
					-99999);
				}
				// After the chain is verified, the first certificate (the server's) and the last
				// (the root CA) must both match the configured fingerprints. The comparisons
				// ignore case, and the socket is closed before each refusal.
				serverCert.verify();

				X509Certificate certificate;
				String fingerprint;
				certificate =
				(X509Certificate)serverCert.certificateList.elementAt(0);
				// The fingerprint bytes are written as hex and logged, so the value can be copied
				// into server_cert_fingerprint.
				fingerprint = ByteUtil.toHexString(certificate.getFingerprint());
				DriverManager.println(
				"Server Cert Fingerprint: \"" + fingerprint + "\"");
				if (serverCertFingerprint
				.equalsIgnoreCase(fingerprint) ==
				false)
				{
					sslSocket.close();
					throw new SQLException(
					"SSL error, server certificate's fingerprint"
					+ " does not match ("
					+ fingerprint
					+ ")",
					"00000",
					-99999);
				}
				// The last element of the chain is taken as the root CA certificate.
				certificate =
				(X509Certificate)serverCert
				.certificateList.elementAt(
				serverCert
				.certificateList.size() -
				1);
				fingerprint = ByteUtil.toHexString(certificate.getFingerprint());
				DriverManager.println(
				"Root CA Cert Fingerprint: \"" + fingerprint + "\"");
				if (caCertFingerprint
				.equalsIgnoreCase(fingerprint) ==
				false)
				{
					sslSocket.close();
					throw new SQLException(
					"SSL error, CA certificate's fingerprint"
					+ " does not match ("
					+ fingerprint
					+ ")",
					"00000",
					-99999);
				}
				socket = sslSocket;
			}
		}
		catch (IOException ioe)
		{
			final String errorMsg =
			"Cannot open a socket on host: "
			+ as400Host
			+ ", port: "
			+ basePort
			+ " (Exception: "
			+ ioe
			+ ").";
			DriverManager.println(errorMsg);
			throw new SQLException(errorMsg, "08001", -99999);
		}
		try
		{
			// SocketExtras wraps the socket with the same option string; initialize then performs
			// the login through connect.
			network = new SocketExtras(socket, options);
			initialize(this, info);
		}
		catch (IOException ioe)
		{
			DriverManager.println("Failed to create socket extras ("
			+ ioe
			+ ").");
			throw new SQLException("Failed to create socket extras ("
			+ ioe
			+ ").",
			"58030",
			-99999);
		}
		// Registration happens only after a successful login, so a failed construction leaves
		// connectionId at 0, which close relies on.
		super.connectionId = AS400Connection.registerConnection();
		RemoteMonitor.send(this, RemoteMonitor.TYPE_NEW_CONNECTION);
		logThreadMessage("OPEN CONNECTION #"
		+ AS400Connection.getOpenCount()
		+ " - "
		+ toString()
		+ " (connection id:"
		+ super.connectionId
		+ ")");
		try
		{
			// Lets the config class run its own setup on the open connection. Its SQLException is
			// logged when the log level is above 0 and then rethrown.
			config.initializeConnection(this);
		}
		catch (SQLException e)
		{
			if (getLogLevel() > 0)
				logThreadMessage(
				"Exception while calling initializeConnection()");
			throw e;
		}
	}

	/**
	 * Sends a minimal HTTP/1.0 GET ending in an empty line, then discards the reply header. The
	 * reader counts CR LF pairs in a row: each pair lowers remaining from 2, while any other byte,
	 * or a CR not followed by LF, resets it to 2. It therefore stops right after "\r\n\r\n",
	 * leaving the stream at the first byte past the header. If the stream ends first, readByte
	 * throws an EOFException.
	 */
	private static void sendHttpHandshake(Socket socket)
	throws IOException
	{
		//-- send get
		DataOutputStream os =
		new DataOutputStream(socket.getOutputStream());
		os.writeBytes("GET / HTTP/1.0\r\nAccept: */*\r\nConnection: Keep-Alive");
		os.writeByte(13);
		os.writeByte(10);
		os.writeByte(13);
		os.writeByte(10);
		//-- read up to two line endings in a row, the empty line that ends the reply
		DataInputStream is =
		new DataInputStream(socket.getInputStream());
		int remaining=2;
		while (remaining>0)
		{
			int c = is.readByte();
			if (c == 13)
			{
				c = is.readByte();
				if (c == 10)
				{
					--remaining;
				}
				else
				{
					remaining=2;
				}
			}
			else
			{
				remaining=2;
			}
		}
	}

	/**
	 * Logs in with a helper DatabaseConnection that is closed afterwards even when login throws.
	 */
	public synchronized void connect(ConnectionInfo info)
	throws SQLException
	{
		DatabaseConnection connection=null;
		try
		{
			connection = new DatabaseConnection(this);
			connection.login(info);
		}
		finally
		{
			if (connection!=null)
			{
				connection.close();
				connection=null;
			}
		}
	}

	/**
	 * Called from the constructor once the socket wrapper exists; the base setup must come before
	 * the login in connect.
	 */
	public void initialize(AS400Connection connection, ConnectionInfo info)
	throws SQLException
	{
		super.initialize(connection, info);
		connect(info);
	}

	// Configuration properties of this connection object
	public void loadConfig() throws SQLException
	{
		// Each setting is the property when present, else the config object's default. Flags are
		// true when the trimmed, upper-cased value starts with "Y". Numbers go through
		// Integer.parseInt, so a non-numeric value throws NumberFormatException.
		java.util.Properties properties = super.info.getProperties();
		configClass=properties.getProperty("config_class", "").trim();
		final String librariesOrConfig =
		properties.getProperty("libraries", "");
		// backward compact, you still can specify config_class
		// in libraries with @ in front (@config_class_name)
		if (librariesOrConfig.startsWith("@")
				&& (configClass.length()==0) )
		{
			// has @ prefix, must indicate config. class
			configClass=librariesOrConfig.trim().substring(1);
		}
		// Example: libraries "@MyConfig" with no config_class loads MyConfig. The class must be an
		// As400BaseConfig with a no-argument constructor, otherwise SQLState 58031 is thrown.
		if ( configClass.length() > 0)
		{
			try
			{
				config =
				(As400BaseConfig) Class.forName(configClass).newInstance();
			}
			catch (Exception ex)
			{
				System.out.println(ex);
				throw new SQLException(
				"Failed to load config. class...:"
				+ '"'
				+ configClass
				+ '"'
				+ " "
				+ ex.getMessage(),
				"58031",
				-99999);
			}
		}
		else
		{
			config = new As400DefaultConfig();
		}
		// With the "@" form, libraries comes from the config object, trimmed and upper-cased, even
		// when config_class was also given.
		if (librariesOrConfig.startsWith("@"))
		{
			libraries = config
					.getLibraries().trim().toUpperCase();
		}
		else
		{
			libraries = librariesOrConfig;
		}
		user = properties
				.getProperty("user", config.getUser())
				.trim().toUpperCase();
		// ccsid is only parsed here; it is checked against CodePageRegistry further down.
		ccsid = Integer.parseInt(
				properties.getProperty("ccsid",
						config.getCCSID()));
		usePackages = properties
				.getProperty("use_packages",
						config.getUsePackages())
				.trim().toUpperCase()
				.startsWith("Y");
		usePackageLibrary = properties
				.getProperty("use_package_library",
						config.getUsePackageLib())
				.trim().toUpperCase();
		usePackageName = properties
				.getProperty("use_package_name",
						config.getUsePackageName())
				.trim().toUpperCase();
		allowPackageUpdate = properties
				.getProperty("allow_package_update",
						config.getAllowPackageUpdate())
				.trim().toUpperCase()
				.startsWith("Y");
		convertCcsid65535 = properties
				.getProperty("convert_ccsid_65535",
						config.getConvertCCSID65535())
				.trim().toUpperCase()
				.startsWith("Y");
		fetchBlockSize = Integer.parseInt(
		properties.getProperty("fetch_block_size",
				config.getFetchBlockSize()));
		// System naming applies only when the value starts with "SYSTEM": "system" gives true and
		// "sql" gives false.
		systemNaming = properties
				.getProperty("naming",
						config.getNaming())
				.trim().toUpperCase()
				.startsWith("SYSTEM");
		useUnqualifiedTableName = properties
				.getProperty("use_unqualified_tablename",
						config.getUseUnqualTableName())
				.trim().toUpperCase()
				.startsWith("Y");
		rleCompression = properties .getProperty("rle_compression",
				config.getCompressRLE())
				.trim().toUpperCase()
				.startsWith("Y");
		// As400XADataSource marks its connections with XA=YES: no savepoints on them.
		if (properties.getProperty("XA", "").trim().toUpperCase().startsWith("Y"))
		{
			markXAConnection();
		}
		options = properties.getProperty(
				"options",
				config.getConnectionOptions()).trim();
		ssl = properties.getProperty(
				"ssl",
				config.getUseSSL())
				.trim().toUpperCase()
				.startsWith("Y");
		serverCertFingerprint = properties .getProperty(
		 "server_cert_fingerprint",
		 config.getServerCertFingerPrint())
		 .trim().toUpperCase();
		caCertFingerprint = properties .getProperty(
		 "ca_cert_fingerprint",
		 config.getCACertFingerPrint())
		 .trim().toUpperCase();
		silverstream = properties
		 .getProperty("silverstream",
				 config.getSilverStream())
		 .trim().toUpperCase()
		 .startsWith("Y");
		listAllLibraries = properties
		 .getProperty("list_all_libraries",
				 config.getListAllLibraries())
		 .trim().toUpperCase()
		 .startsWith("Y");
		catalogQualifier = properties
		 .getProperty("catalog_qualifier",
				 config.getCatalogQualifier())
		 .trim().toUpperCase();
		connectionTimeout = Integer.parseInt(
		 properties.getProperty(
				 "connection_timeout",
				config.getConnectionTimeout()
		 )
		 );
		traceFile = properties
		 .getProperty("trace_file",
				 config.getTraceFile())
		 .trim();
		logLevel = Integer.parseInt(
		 properties.getProperty("trace_level",
				 config.getTraceLevel()));
		// Negative trace levels are clamped to 0, which also keeps the trace file from being
		// opened.
		if (logLevel < 0)
		{
			logLevel = 0;
		}
		// enable tracing to the trace file if no log writer is set yet
		if (DriverManager.getLogWriter() == null)
		{
			// A trace file is opened only when no DriverManager log writer exists yet, trace_file
			// is non-empty and trace_level is nonzero, so an existing writer is never replaced. A
			// failure to open the file becomes an SQLException.
			if ( (traceFile.length() > 0)
					&& (logLevel != 0
			) )
			{
				try
				{
					DriverManager.setLogWriter(
					new PrintWriter(
						new java.io.FileOutputStream(
							traceFile
					)
				)
				);
				}
				catch (Exception e)
				{
					throw new SQLException(e.getMessage());
				}
			}
		}
		String remoteMonitorAddress = properties.getProperty("remote_monitor_address",
				config.getRemoteMonitorAddress());
		// The monitor connection is optional; failures are only written to the DriverManager log
		// and do not stop the connection.
		if (remoteMonitorAddress.length()>0)
		{
			try
			{
				if (RemoteMonitor.connect(remoteMonitorAddress))
				{
					logThreadMessage(
							"WILL SENT INFO TO REMOTE MONITOR AT "
							+ remoteMonitorAddress
					);
				}
			}
			catch (Exception e)
			{
				DriverManager.println("[hitas400] " +
						"Failed to connect to remote monitor address: "
						+ remoteMonitorAddress + ", exception: " + e);
			}
		}
		// An unsupported CCSID fails with SQLState 22522, and the message lists the supported code
		// pages.
		if (CodePageRegistry.isSupportedCodePage(ccsid) == false)
		{
			throw new SQLException(
					"CCSID: "
					+ ccsid
					+ " is not valid. Valid CCSIDs are: "
					+ CodePageRegistry.getSupportedCodePages(),
					"22522",
					-99999
			);
		}
		// Out-of-range values such as -1 or 2000 fall back to 64, while 0 and 1024 are kept.
		if(fetchBlockSize < 0 || fetchBlockSize > 1024)
		{
			fetchBlockSize = 64; // Assume a default fetch block size.
		}
		// When packages are on, a blank library or package name is replaced with QGPL or
		// HSJDBCPL01.
		if (usePackages)
		{
			if (usePackageLibrary.trim().length() == 0)
			{
				usePackageLibrary = "QGPL";
			}
			if (usePackageName.trim().length() == 0)
			{
				usePackageName = "HSJDBCPL01";
			}
		}
		// Dumps the environment and the effective settings when the log level is above 0. A
		// SecurityException on the system properties only skips the environment lines.
		if ( getLogLevel() > 0 )
		{
			logThreadMessage("" + new java.util.Date());
			try
			{
				logMessage("Operating Systems: "
						+ System.getProperty("os.name")
						+ " +Version: "
						+ System.getProperty("os.version")
						+ " +Architecture: "
						+ System.getProperty("os.arch")
				);
				logMessage("Java Version: "
						+ System.getProperty("java.version")
						+ " +Vendor: "
						+ System.getProperty("java.vendor")
						+ " +Class Version: "
						+ System.getProperty("java.class.version")
				);
				logMessage("Java Class Path: "
						+ System.getProperty("java.class.path")
				);
			}
			catch (SecurityException se) { }
			logMessage("# " + new java.util.Date());
			logMessage("URL: " + super.info.getURL());
			logMessage("libraries                 : " + libraries);
			logMessage("ccsid                     : " + ccsid);
			logMessage("usePackages               : " + usePackages);
			logMessage("usePackageLibrary         : " + usePackageLibrary);
			logMessage("usePackageName            : " + usePackageName);
			logMessage("allowPackageUpdate        : " + allowPackageUpdate);
			logMessage("convertCcsid65535         : " + convertCcsid65535);
			logMessage("fetchBlockSize            : " + fetchBlockSize);
			logMessage("connection_timeout        : " + connectionTimeout);
			logMessage("systemNaming              : " + systemNaming);
			logMessage("options                   : "
					+ "\""
					+ options
					+ "\""
			);
			logMessage("ssl                       : "
					+ "\""
					+ ssl
					+ "\""
			);
			logMessage("server cert fingerp       : "
					+ "\""
					+ serverCertFingerprint
					+ "\""
			);
			logMessage("ca cert fingerprint       : "
					+ "\""
					+ caCertFingerprint
					+ "\""
			);
			logMessage("silverstream              : "
					+ silverstream
			);
			logMessage("list_all_libraries        : "
					+ listAllLibraries
			);
			logMessage("catalog_qualifier         : "
					+ catalogQualifier
			);
			logMessage("trace_file                : "
					+ traceFile
			);
			logMessage("trace_level               : "
					+ logLevel
			);
			logMessage("use_unqualified_tablename : "
					+ useUnqualifiedTableName
			);
			logMessage(
					"Config. Class             : "
					+ configClass
			);
			logMessage(
					"remote_monitor_address    : "
					+ remoteMonitorAddress
			);
			logMessage(
					"rle_compression           : "
					+ rleCompression
			);
			logMessage("driver version            : " + "3.11 build 30");
			logMessage("product id                : "
					+ getLicenseType());
			logMessage("license                   : "
					+ LicenseManager.getLicenseList());
		}
	}

	public int getLicenseProduct()
	{
		return AS400Connection.getOpenCount();
	}

	public int getLicenseType()
	{
		return 'O';
	}

	public Statement createStatement() throws SQLException
	{
		logThreadMessage("createStatement()");
		checkNotClosed();
		As400Statement as400Statement = new As400Statement(this);
		logThreadMessage("returned Statement "
		+ as400Statement.toString());
		return as400Statement;
	}

	public PreparedStatement prepareStatement(String sql)
	throws SQLException
	{
		logThreadMessage("Method prepareStatement("
		+ sql
		+ ")");
		checkNotClosed();
		As400PreparedStatement as400PreparedStatement
		= new As400PreparedStatement(this, sql);
		logThreadMessage("return prepareStatement()"
		+ as400PreparedStatement.toString());
		return as400PreparedStatement;
	}

	public CallableStatement prepareCall(String sql)
	throws SQLException
	{
		logThreadMessage("Method prepareCall("
		+ sql
		+ ")");
		checkNotClosed();
		return new As400CallableStatement(this, sql);
	}

	/**
	 * Returns early when the value is unchanged. Turning autocommit on sets the server isolation
	 * to NONE, and turning it off sends the remembered level back. Neither branch sends anything
	 * when the remembered level is NONE.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		checkNotClosed();
		logThreadMessage("setAutoCommit("
		+ autoCommit
		+ ")");
		if (this.autoCommit == autoCommit)
			return;
		this.autoCommit = autoCommit;
		if (this.autoCommit == true)
		{ // is on, so turn off isolation level
			if (super.isolation != Connection.TRANSACTION_NONE)
				setIsolationLevel(Connection.TRANSACTION_NONE);
		}
		else
		{
			if (super.isolation != Connection.TRANSACTION_NONE)
				setIsolationLevel(super.isolation);
		}
	}

	/**
	 * Commits or rolls back through a throwaway DatabaseConnection that is closed in finally.
	 */
	public synchronized void finishTransaction(boolean commit) throws SQLException
	{
		checkNotClosed();
		DatabaseConnection connection=null;;
		try
		{
			connection = new DatabaseConnection(this);
			connection.endTransaction(commit);
		}
		finally
		{
			if (connection!=null)
			{
				connection.close();
			}
		}
	}

	/**
	 * Repeating the current level returns at once. With autocommit off the level is sent
	 * immediately. With autocommit on it is only passed through toIsolationCode, whose result is
	 * unused, and recorded so that setAutoCommit(false) can send it later.
	 */
	public synchronized void setTransactionIsolation(int level)
	throws SQLException
	{
		checkNotClosed();
		logThreadMessage("setTransactionIsolation("
		+ level
		+ ")");
		if (super.isolation == level)
			return;
		if (autoCommit == false)
			setIsolationLevel(level);
		else
		{
			DatabaseConnection.toIsolationCode(level);
		}
		super.isolation = level;
	}

	/**
	 * Pending work is committed before the new level is sent through a throwaway
	 * DatabaseConnection.
	 */
	private synchronized void setIsolationLevel(int level)
	throws SQLException
	{
		commit();
		DatabaseConnection connection=null;;
		try
		{
			connection = new DatabaseConnection(this);
			connection.doSetIsolationLevel(level);
		}
		finally
		{
			if (connection!=null)
			{
				connection.close();
			}
		}
	}

	public synchronized void finalize() throws Throwable
	{
		close();
		super.finalize();
	}

	/**
	 * The isClosed guard makes the shutdown run once; later calls only log. The registration is
	 * undone only for a nonzero id. Errors from endCommunication and from closing the helper are
	 * logged or swallowed, so the local cleanup and super.close always run.
	 */
	public synchronized void close() throws SQLException
	{
		logThreadMessage("As400Connection.close()"
		+ " on connection id "
		+ super.connectionId);
		if (isClosed() == false)
		{
			// A connection whose construction failed was never registered (its id is 0): its close,
			// from finalize, neither lowers the open count nor reports to the monitor.
			if (super.connectionId != 0)
			{
				AS400Connection.unregisterConnection();
				logThreadMessage("Number of connections still opened: "
				+ AS400Connection.getOpenCount());
				RemoteMonitor.send(this, RemoteMonitor.TYPE_CLOSE_CONNECTION);
			}
			DatabaseConnection connection=null;
			try
			{
				connection = new DatabaseConnection(this);
				connection.endCommunication();
			}
			catch (Exception e)
			{
				logThreadMessage("Exception: "
				+ e.getMessage());
			}
			finally
			{
				if(connection!=null)
				{
					try
					{
					connection.close();
					} catch(Exception ignored){}
					finally
					{
						connection=null;
					}
				}
			}
			resultHandle = null;
			channel = null;
			super.metaData = null;
			super.close();
		}
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		checkNotClosed();
		// The metadata object is created on first use and cached until close clears it.
		if (super.metaData == null)
			super.metaData = new As400DatabaseMetaData(this, (As400Driver) super.driver);
		return super.metaData;
	}

	/**
	* Sets the current channel for this connection, for sending request packets.
	*/
	public synchronized void setChannel(As400OutputStream stream)
	{
		// The first channel, or the current one set again, writes straight to the network. A
		// different stream is chained onto the current channel with linkTo. Either way, the given
		// stream becomes current.
		if (channel == null || channel == stream)
		{
			stream.output = network.getOutputStream();
		}
		else
		{
			channel.linkTo(stream);
		}
		channel=stream;
	}

	/**
	* Sets the current channel for this connection. Always returns null.
	*/
	public synchronized As400InputStream sendPacket(As400OutputStream stream)
	throws SQLException
	{
		try
		{
			// keeps the IOException handler below reachable for the compiler
			if (false)
				throw (IOException) null;
			setChannel(stream);
			return null;
		}
		catch (IOException e)
		{
			throw new As400SqlException(e);
		}
	}

	public long getConnectionId()
	{
		return super.connectionId;
	}

	/**
	 * Each call raises the shared sequence counter and this connection's count, then reports an
	 * executed-SQL event to the remote monitor.
	 */
	public void recordOperation()
	{
		AS400Connection.incrementSequence();
		operationCount++;
		RemoteMonitor.send(this, RemoteMonitor.TYPE_EXECUTED_SQL);
	}

	public long getOperationCount()
	{
		return operationCount;
	}

	public void markXAConnection()
	{
		xaTransaction = true;
	}
	//-- allocate cursor name
	public synchronized int allocateCursor() throws SQLException
	{
		// Returns the lowest free id. For example, with 1 and 2 taken and 1 then released, the
		// next call returns 1. Once all 1024 ids are in use it throws.
		for (int i=0;i<1024;i++)
		{
			if (cursorInUse[i]==false)
			{
				cursorInUse[i]=true;
				return i+1; //0-1023 to 1-1024
			}
		}
		throw new SQLException(
		"[GETCURSOR] Exceeded maximum number of SQL statements in package (1024)");
	}
	//-- free cursor name / sql statement in package
	public synchronized void releaseCursor(int cursorId)
	throws SQLException
	{
		// Ids outside 1 to 1024, such as 0 or -1, are ignored.
		if (cursorId > 0 && cursorId <= 1024)
			cursorInUse[cursorId-1] = false;
		// else do nothing : -)
	}

	public Statement createStatement(int resultSetType,int resultSetConcurrency) throws SQLException
	{
		checkNotClosed();
		logThreadMessage("createStatement()");
		return new As400Statement(this, resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
	throws SQLException
	{
		checkNotClosed();
		logThreadMessage("prepareStatement()");
		return new As400PreparedStatement(this, sql, resultSetType, resultSetConcurrency);
	}

	/**
	* Holdability is a setting of the connection (setHoldability), so the statement is prepared as
	* with type and concurrency alone; so are statements and calls made with a holdability.
	*/
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
	throws SQLException
	{
		return prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
	throws SQLException
	{
		return createStatement(resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
	throws SQLException
	{
		return prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
	throws SQLException
	{
		checkNotClosed();
		return new As400CallableStatement(this, sql, resultSetType, resultSetConcurrency);
	}

	public java.sql.Savepoint setSavepoint()throws SQLException
	{
		// Takes the next As400Savepoint id and names the savepoint "savepoint_" plus that id.
		return createSavepoint(null, As400Savepoint.nextId());
	}

	public java.sql.Savepoint setSavepoint(String userProvidedName)throws SQLException
	{
		// A named savepoint must be a non-null, valid SQL identifier. It is passed with id 0, so
		// the name is used verbatim in the SQL.
		if(userProvidedName==null)
		{
			throw new SQLException("Save point name is empty");
		}
		if(!isSqlIdentifier(userProvidedName))
		{
			throw new SQLException("Invalid savepoint name");
		}
		return createSavepoint(userProvidedName,0);
	}

	/**
	 * Accepts either a quoted or an unquoted identifier; empty names fail. A quoted one needs at
	 * least 3 characters, a quote at both ends and doubled inner quotes: "\"A\"\"B\"" passes and
	 * "\"A\"B\"" fails. An unquoted one may hold letters, digits, _, $, # and @ but may not start
	 * with a digit: SP1 passes and 1SP fails. The name is concatenated into SQL, so only these
	 * shapes get through.
	 */
	private static boolean isSqlIdentifier(String name)
	{
		int len = name.length();
		if (len == 0)
			return false;
		if (name.charAt(0) == '"')
		{
			if (len < 3 || name.charAt(len - 1) != '"')
				return false;
			for (int i = 1; i < len - 1; i++)
			{
				if (name.charAt(i) == '"')
				{
					// For "\"A\"\"B\"", at i=2 the quote is followed by a second quote inside the
					// bounds, so i skips the pair. A lone quote, or one right before the closing
					// quote, returns false.
					if (i + 1 >= len - 1 || name.charAt(i + 1) != '"')
						return false;
					i++;
				}
			}
			return true;
		}
		for (int i = 0; i < len; i++)
		{
			char c = name.charAt(i);
			boolean ok = Character.isLetter(c) || c == '_' || c == '$' || c == '#' || c == '@'
				|| (i > 0 && Character.isDigit(c));
			if (!ok)
				return false;
		}
		return true;
	}

	private Savepoint createSavepoint(String savepointName, int autoSavepointId)throws SQLException
	{
		checkNotClosed();
		// A positive autoSavepointId replaces the name with the generated one. RETAIN CURSORS
		// keeps open cursors open when rolling back to this savepoint.
		if(autoSavepointId>0)
		{
			savepointName=savepointPrefix+autoSavepointId;
		}
		String sql= "SAVEPOINT "+savepointName+" ON ROLLBACK RETAIN CURSORS";
		executeSavePoint(sql);
		return new As400Savepoint(savepointName,autoSavepointId);
	}

	public void releaseSavepoint(java.sql.Savepoint sp)throws SQLException
	{
		if(sp==null)
		{
			throw new SQLException("Null savepoint");
		}

		As400Savepoint savepoint=(As400Savepoint)sp;
		// Only a savepoint in state 1 is accepted. After release it is set to 2, so a second
		// release or rollback of it fails.
		if(savepoint.getState()!=1)
		{
			throw new SQLException("Savepoint does not exist!");
		}
		String sql="RELEASE SAVEPOINT "+savepoint.getName();
		executeSavePoint(sql);
		savepoint.setState(2);
		return;
	}

	public void rollback(java.sql.Savepoint s)throws SQLException
	{
		logThreadMessage("rollback("+s+")");
		if(s==null)
		{
			throw new SQLException("Savepoint has null value!");
		}
		As400Savepoint savepoint=(As400Savepoint)s;
		// As with release, only state 1 passes, and the rollback moves the savepoint to state 2.
		if(savepoint.getState()!=1)
		{
			throw new SQLException("There is no savepoint!");
		}
		String sql="ROLLBACK TO SAVEPOINT "+savepoint.getName();
		executeSavePoint(sql);
		savepoint.setState(2);
		return;
	}

	public void executeSavePoint(String sql)throws SQLException
	{
		logThreadMessage("executeSavePoint(" + sql +")");
		// The checks run in order: V5R2 support, no XA, autocommit off. The statement then runs on
		// a one-off Statement from this connection.
		if(v5r2Supported==false)
		{
			throw new SQLException("This feature required V5r2 and up");
		}
		if(xaTransaction)
		{
			throw new SQLException(
			"No savepoints on XA transactions");
		}
		if(getAutoCommit()==true)
		{
			throw new SQLException("Autocommit must be off for savepoints");
		}
		Statement st=createStatement();
		st.executeUpdate(sql);
		st.close();
	}

	public int getHoldability() throws SQLException
	{
		// Values other than the two ResultSet constants read back as HOLD_CURSORS_OVER_COMMIT.
		if(
		(holdability!=ResultSet.HOLD_CURSORS_OVER_COMMIT)
		&&
		(holdability!=ResultSet.CLOSE_CURSORS_AT_COMMIT)
		)
		{
			return ResultSet.HOLD_CURSORS_OVER_COMMIT;
		}
		else
		{
			return holdability;
		}
	}

	public void setHoldability(int holdability) throws SQLException
	{
		// Refused entirely without V5R2 support, and any value other than the two ResultSet
		// constants throws.
		if(this.v5r2Supported==false)
		{
			throw new SQLException("Function only supported "
			+"on V5R2 and up!");
		}
		else
		{
			if(
			(holdability!=ResultSet.HOLD_CURSORS_OVER_COMMIT)
			&&
			(holdability!=ResultSet.CLOSE_CURSORS_AT_COMMIT)
			)
			{
				throw new SQLException("Invalid option!");
			}
			this.holdability = holdability;
		}
	}
	/**
	* Creates a <code>PreparedStatement</code> object with the given
	* auto-generated keys flag.
	*/
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
	throws java.sql.SQLException
	{
		checkNotClosed();
		As400PreparedStatement statement=new As400PreparedStatement(this,sql);
		statement.setAutoGenKey(autoGeneratedKeys);
		return statement;
	}
}
