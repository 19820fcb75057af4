package hit.as400sql;

import static org.junit.jupiter.api.Assertions.*;

import hit.as400crysec.ASN1.ASN1Header;
import hit.as400crysec.ASN1.ASN1Utils;
import hit.as400crysec.BlockPadding;
import hit.as400crysec.CbcMode;
import hit.as400crysec.CipherException;
import hit.as400crysec.DesCipher;
import hit.as400crysec.DistinguishedName;
import hit.as400crysec.NullCipher;
import hit.as400crysec.SSL.CertificateRequestMessage;
import hit.as400crysec.SSL.PlainRecord;
import hit.as400crysec.SSL.SSLSocket;
import hit.as400crysec.SimpleKey;
import hit.as400crysec.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.HostServer;
import standin.HostSsl;

/** J16: ssl=yes through the driver's SSL client against the stand-in host server's SSL listener. */
class SslConnectionTest
{
	private static HostServer server;

	@BeforeAll
	static void start() throws IOException
	{
		Properties settings = new Properties();
		settings.setProperty("port", "0");
		settings.setProperty("ssl", "yes");
		settings.setProperty("h2url", "jdbc:h2:mem:ssltests;MODE=DB2;DB_CLOSE_DELAY=-1");
		server = new HostServer(settings);
		server.start();
	}

	@AfterAll
	static void stop() throws IOException
	{
		server.stop();
	}

	private static As400Connection connect(String serverFingerprint, String caFingerprint, String properties)
		throws SQLException
	{
		return TestHost.connect("jdbc:as400://127.0.0.1:" + server.port + ";ssl=yes;server_cert_fingerprint="
			+ serverFingerprint + ";ca_cert_fingerprint=" + caFingerprint + properties, "test");
	}

	@ParameterizedTest
	@CsvSource({ "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA, 17", "SSL_DHE_DSS_WITH_DES_CBC_SHA, 18",
		"SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA, 19" })
	void queryReadsItsRowsThroughEachSuite(String suite, short code) throws Exception
	{
		System.setProperty("standin.ssl_suites", suite);
		try
		{
			As400Connection con = connect(HostSsl.serverCertFingerprint(), HostSsl.caCertFingerprint(), "");
			assertEquals(code, ((SSLSocket)con.network.getSocket()).state.currentCS.cipherSuite);
			// enough rows for several SSL records each way
			ResultSet rs = con.createStatement().executeQuery(
				"SELECT X, CAST('row ' || X AS VARCHAR(20)) FROM SYSTEM_RANGE(1, 2000)");
			int n = 0;
			while (rs.next())
				assertEquals("row " + ++n, rs.getString(2));
			assertEquals(2000, n);
			con.close();
		}
		finally
		{
			System.clearProperty("standin.ssl_suites");
		}
	}

	@Test
	void wrongFingerprintsAreRefused() throws IOException
	{
		String right = HostSsl.serverCertFingerprint().toUpperCase();
		String wrong = (right.charAt(0) == '0' ? "1" : "0") + right.substring(1);
		SQLException e = assertThrows(SQLException.class, () -> connect(wrong, right, ""));
		assertTrue(e.getMessage().startsWith("SSL error, server certificate's fingerprint does not match"), e.getMessage());
		e = assertThrows(SQLException.class, () -> connect(right, wrong, ""));
		assertTrue(e.getMessage().startsWith("SSL error, CA certificate's fingerprint does not match"), e.getMessage());
	}

	@Test
	void certificateWithoutIssuerIsNotMarkedVerified() throws Exception
	{
		As400Connection con = connect(HostSsl.serverCertFingerprint(), HostSsl.caCertFingerprint(), "");
		Vector<?> chain = ((SSLSocket)con.network.getSocket()).getServerCert().certificateList;
		assertFalse(((X509Certificate)chain.lastElement()).valid());
		con.close();
	}

	@Test
	void keyExchangeSignedWithAnotherKeyIsRefused()
	{
		System.setProperty("standin.ssl_keystore", "stubs/hostssl-otherkey.p12");
		try
		{
			SQLException e = assertThrows(SQLException.class,
				() -> connect(HostSsl.serverCertFingerprint(), HostSsl.caCertFingerprint(), ""));
			assertTrue(e.getMessage().contains("ServerKeyExchange signature does not verify"), e.getMessage());
		}
		finally
		{
			System.clearProperty("standin.ssl_keystore");
		}
	}

	@Test
	void httpPreambleGoesBeforeTheHandshake() throws Exception
	{
		As400Connection con = connect(HostSsl.serverCertFingerprint(), HostSsl.caCertFingerprint(), ";options=http");
		ResultSet rs = con.createStatement().executeQuery("SELECT 'through http and ssl' FROM SYSTEM_RANGE(1, 1)");
		assertTrue(rs.next());
		assertEquals("through http and ssl", rs.getString(1));
		con.close();
	}

	// The crypto package's parts, on plain input.

	private static final byte[] NAME = { 0x30, 0x21, // Name: O as UTF8String "Acme AG", CN as PrintableString "host"
		0x31, 0x10, 0x30, 0x0E, 0x06, 0x03, 0x55, 0x04, 0x0A, 0x0C, 0x07, 'A', 'c', 'm', 'e', ' ', 'A', 'G',
		0x31, 0x0D, 0x30, 0x0B, 0x06, 0x03, 0x55, 0x04, 0x03, 0x13, 0x04, 'h', 'o', 's', 't' };

	@Test
	void nameSkipsAValueOfAnotherStringType() throws IOException
	{
		DistinguishedName name = new DistinguishedName();
		name.input(new ByteArrayInputStream(NAME));
		assertEquals("host", name.getName());
	}

	@Test
	void nameSetterAfterEncodingChangesTheEncoding()
	{
		DistinguishedName name = new DistinguishedName();
		name.setCountryName("US");
		int countryOnly = name.length();
		name.setName("host");
		assertTrue(name.length() > countryOnly);
	}

	@Test
	void certificateRequestCarriesWholeNames() throws IOException
	{
		DistinguishedName ca = new DistinguishedName();
		ca.input(new ByteArrayInputStream(NAME));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CertificateRequestMessage(new DistinguishedName[] { ca }).output(out);
		byte[] wire = out.toByteArray(); // length, 1 type, list length, name length, name
		assertArrayEquals(NAME, Arrays.copyOfRange(wire, 9, wire.length));
		CertificateRequestMessage in = new CertificateRequestMessage();
		in.input(new ByteArrayInputStream(wire));
		assertArrayEquals(NAME, in.CAs[0].encoded);
	}

	@Test
	void headerOfAHighUniversalTagDescribesItself()
	{
		assertEquals("universal 24 primitive length=15",
			new ASN1Header(24, ASN1Header.UNIVERSAL, ASN1Header.PRIMITIVE, 15).toString());
	}

	@Test
	void utcTimeInSummerIsNotShiftedByTheDefaultZone() throws IOException
	{
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try
		{
			InputStream in = new ByteArrayInputStream("\u0017\r000701120000Z".getBytes(StandardCharsets.ISO_8859_1));
			ASN1Header h = new ASN1Header();
			h.input(in);
			assertEquals(Instant.parse("2000-07-01T12:00:00Z"),
				ASN1Utils.inputASN1Date(h, in).toInstant().truncatedTo(ChronoUnit.SECONDS));
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}

	@Test
	void recordLengthFrom32768IsAProtocolError()
	{
		PlainRecord record = new PlainRecord(23, new byte[0]);
		assertThrows(IOException.class,
			() -> record.input(new ByteArrayInputStream(new byte[] { 23, 3, 0, (byte)0x80, 0 })));
	}

	@Test
	void encryptWithoutPaddingLeavesTheBlockUnpadded() throws Exception
	{
		DesCipher des = new DesCipher();
		des.setKey(new SimpleKey(new byte[8], "DES"));
		des.setPadding(new BlockPadding()
		{
			public byte[] pad(byte[] data, int blockSize) { return Arrays.copyOf(data, data.length + blockSize); }
			public byte[] unpad(byte[] data) { return Arrays.copyOf(data, data.length - 8); }
			public String algName() { return "zeros"; }
		});
		byte[] block = "8 bytes!".getBytes(StandardCharsets.ISO_8859_1);
		assertArrayEquals(block, des.decrypt(des.encrypt(block, false), false));
	}

	@Test
	void cbcDecryptsInPlace() throws Exception
	{
		byte[] text = "two DES blocks: ".getBytes(StandardCharsets.ISO_8859_1);
		CbcMode cbc = new CbcMode(new DesCipher(), new byte[8]);
		cbc.setKey(new SimpleKey(new byte[8], "DES"));
		byte[] data = cbc.encrypt(text);
		cbc.setIV(new byte[8]);
		for (int i = 0; i < data.length; i += 8)
			cbc.decryptOp(data, i, data, i);
		assertArrayEquals(text, data);
	}

	@Test
	void symmetricKeyThatFailsToInitializeIsRefused() throws Exception
	{
		NullCipher cipher = new NullCipher()
		{
			public void initialize() throws CipherException
			{
				if (getKey() != null)
					throw new CipherException("key refused");
			}
		};
		assertThrows(IllegalArgumentException.class, () -> cipher.setKey(new SimpleKey(new byte[8])));
	}
}
