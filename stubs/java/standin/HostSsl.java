// Part of the stand-in for the AS/400 database host server (README.md, "The stand-in host server").
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.HexFormat;
import java.util.Objects;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Part of the stand-in for the AS/400 database host server: its SSL side, served by the JDK's
 * server-side SSL (the SSLServerSocket machinery, layered over an accepted socket). The driver's
 * client is hit.as400crysec.SSL.SSLSocket: an SSLv2-format hello, then SSL 3.0 with the suites
 * SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA, SSL_DHE_DSS_WITH_DES_CBC_SHA and
 * SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA (0x11, 0x12, 0x13), which the JDK disables by default.
 *
 * The keystore stubs/hostssl.p12 (password "standin", alias "host") holds a self-signed 1024-bit
 * DSA certificate, valid from 2000 to 2049 (the driver reads UTCTime only). It was made once with
 *   keytool -genkeypair -keystore stubs/hostssl.p12 -storetype PKCS12 -storepass standin
 *     -alias host -keyalg DSA -keysize 1024 -dname "CN=localhost, O=Standin"
 *     -startdate 2000/01/01 -validity 18000
 * It is its own CA, so the server and the CA fingerprints are the same.
 *
 * The system property standin.ssl_suites (comma-separated names) narrows the suites offered.
 * The system property standin.ssl_keystore names another keystore to serve (same password and
 * alias): stubs/hostssl-otherkey.p12 holds the chain of hostssl.p12 with the private key of
 * another 1024-bit DSA pair (put there with KeyStore.setKeyEntry), so the key exchange it signs
 * does not verify with the certificate's key.
 */
public final class HostSsl
{
	public static final File KEYSTORE = new File("stubs", "hostssl.p12");
	public static final char[] PASSWORD = "standin".toCharArray();
	public static final String[] SUITES = {
		"SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
		"SSL_DHE_DSS_WITH_DES_CBC_SHA",
		"SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA" };

	static
	{
		// Read once, when JSSE is first used: so this runs before any SSL class of the JDK loads.
		String kept = "";
		for (String entry : Security.getProperty("jdk.tls.disabledAlgorithms").split(","))
		{
			String name = entry.trim();
			if (!name.equals("SSLv3") && !name.equals("DES") && !name.equals("3DES_EDE_CBC")
				&& !name.equals("DH keySize < 1024"))
				kept += (kept.isEmpty() ? "" : ", ") + name;
		}
		Security.setProperty("jdk.tls.disabledAlgorithms", kept);
	}

	private static KeyStore keyStore;
	private static SSLSocketFactory factory;
	private static String factoryKeystore;

	private HostSsl()
	{
	}

	/**
	 * Runs the server side of the handshake over an accepted plain socket (after any http
	 * preamble has been answered) and returns the SSL socket. consumed holds the bytes of the
	 * handshake already read from the plain socket.
	 */
	public static Socket layer(Socket plain, InputStream consumed) throws IOException
	{
		SSLSocket ssl = (SSLSocket)factory().createSocket(plain, consumed, true);
		ssl.setUseClientMode(false);
		ssl.setEnabledProtocols(new String[] { "SSLv3", "SSLv2Hello" });
		ssl.setEnabledCipherSuites(System.getProperty("standin.ssl_suites", String.join(",", SUITES)).split(","));
		ssl.startHandshake();
		return ssl;
	}

	/** MD5 fingerprint (hex) of the server certificate, for server_cert_fingerprint. */
	public static String serverCertFingerprint() throws IOException
	{
		return fingerprint(chain()[0]);
	}

	/** MD5 fingerprint (hex) of the CA certificate (the last of the chain), for ca_cert_fingerprint. */
	public static String caCertFingerprint() throws IOException
	{
		Certificate[] chain = chain();
		return fingerprint(chain[chain.length - 1]);
	}

	private static String fingerprint(Certificate certificate) throws IOException
	{
		try
		{
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(certificate.getEncoded()));
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}

	private static Certificate[] chain() throws IOException
	{
		try
		{
			return keyStore().getCertificateChain("host");
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}

	private static synchronized KeyStore keyStore() throws IOException, GeneralSecurityException
	{
		if (keyStore == null)
			keyStore = load(KEYSTORE);
		return keyStore;
	}

	private static KeyStore load(File file) throws IOException, GeneralSecurityException
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file))
		{
			store.load(in, PASSWORD);
		}
		return store;
	}

	private static synchronized SSLSocketFactory factory() throws IOException
	{
		String file = System.getProperty("standin.ssl_keystore");
		if (factory == null || !Objects.equals(file, factoryKeystore))
		{
			try
			{
				KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keys.init(file == null ? keyStore() : load(new File(file)), PASSWORD);
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(keys.getKeyManagers(), null, null);
				factory = context.getSocketFactory();
				factoryKeystore = file;
			}
			catch (GeneralSecurityException e)
			{
				throw new IOException(e);
			}
		}
		return factory;
	}
}
