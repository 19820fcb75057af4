package hit.as400sql;

import hit.as400.As400Driver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.SQLException;
import java.util.Properties;

import standin.HostServer;

/**
 * Starts the stand-in host server once, in-process on a free loopback port, and opens connections
 * to it from behind the licence check.
 */
public final class TestHost
{
	private static HostServer server;
	private static final As400Driver driver = new As400Driver();

	public static synchronized HostServer server()
	{
		if (server == null)
		{
			Properties settings = new Properties();
			settings.setProperty("port", "0");
			settings.setProperty("h2url", "jdbc:h2:mem:tests;MODE=DB2;DB_CLOSE_DELAY=-1");
			server = new HostServer(settings);
			try
			{
				server.start();
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		return server;
	}

	/** A URL to the stand-in with the given ";"-separated properties. */
	public static String url(String properties)
	{
		return "jdbc:as400://127.0.0.1:" + server().port + (properties.isEmpty() ? "" : ";" + properties);
	}

	/** A connection as user test/test, with the given URL properties. */
	public static As400Connection connect(String properties) throws SQLException
	{
		return connect(url(properties), "test");
	}

	/** A connection as user test with the given password, or with no password property if null. */
	public static As400Connection connect(String url, String password) throws SQLException
	{
		Properties info = new Properties();
		info.setProperty("user", "test");
		if (password != null)
			info.setProperty("password", password);
		return new As400Connection(driver, new ConnectionInfo(url, info)) { public void checkLicense() {} };
	}
}
