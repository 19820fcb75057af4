// Part of the stand-in for the AS/400 database host server (README.md, "The stand-in host server").
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Stand-in for the AS/400 database host server. It listens on a loopback port, speaks the
 * datastream that the driver in hit.as400sql writes and reads, and runs the SQL on an embedded
 * H2 database, answering with what H2 computed.
 *
 * Settings, as system properties "standin.NAME" or arguments "NAME=value":
 *   port      listening port (default 8471; 0 picks a free one)
 *   user      user profile that may log in (default TEST)
 *   password  its password (default TEST; the driver sends it upper-cased)
 *   h2url     the H2 database (default an in-memory database in DB2 mode)
 *   level     server function level reported at login (default V5R4M0)
 *   rdb       relational database name reported at login (default STANDIN)
 *   ssl       yes = layer SSL over every accepted socket (standin.HostSsl)
 *
 *   java -cp target/classes:h2.jar standin.HostServer port=8471 user=TEST password=TEST
 */
public class HostServer implements Runnable
{
	public int port;
	public String user;
	public String password;
	public String h2url;
	public String level;
	public String rdb;
	public boolean ssl;

	private ServerSocket listener;
	private Thread acceptor;

	public HostServer(Properties settings)
	{
		port = Integer.parseInt(setting(settings, "port", "8471"));
		user = setting(settings, "user", "TEST");
		password = setting(settings, "password", "TEST");
		h2url = setting(settings, "h2url", "jdbc:h2:mem:standin;MODE=DB2;DB_CLOSE_DELAY=-1");
		level = setting(settings, "level", "V5R4M0");
		rdb = setting(settings, "rdb", "STANDIN");
		ssl = setting(settings, "ssl", "no").toUpperCase().startsWith("Y");
	}

	private static String setting(Properties settings, String name, String fallback)
	{
		return settings.getProperty(name, System.getProperty("standin." + name, fallback)).trim();
	}

	/** A connection to H2 as the login user, unless h2url names a USER of its own. */
	Connection h2() throws SQLException
	{
		return h2url.toUpperCase().contains(";USER=") ? DriverManager.getConnection(h2url) : DriverManager.getConnection(h2url, user, "");
	}

	/** Binds the loopback port and serves connections on a daemon thread; returns the port. */
	public synchronized int start() throws IOException
	{
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		port = listener.getLocalPort();
		acceptor = new Thread(this, "standin-host-server:" + port);
		acceptor.setDaemon(true);
		acceptor.start();
		return port;
	}

	public synchronized void stop() throws IOException
	{
		if (listener != null)
			listener.close();
	}

	public void run()
	{
		while (!listener.isClosed())
		{
			try
			{
				Socket socket = listener.accept();
				Thread session = new Thread(new HostSession(this, socket), "standin-session:" + socket.getPort());
				session.setDaemon(true);
				session.start();
			}
			catch (IOException e)
			{
				if (!listener.isClosed())
					System.err.println("standin: accept failed: " + e);
			}
		}
	}

	public static void main(String[] args) throws IOException
	{
		Properties settings = new Properties();
		for (String arg : args)
		{
			int eq = arg.indexOf('=');
			if (eq > 0)
				settings.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
		}
		HostServer server = new HostServer(settings);
		server.start();
		System.out.println("standin host server on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.port
			+ " (user " + server.user + ", level " + server.level + ", " + server.h2url + ")");
		try
		{
			server.acceptor.join();
		}
		catch (InterruptedException e)
		{
			server.stop();
		}
	}
}
