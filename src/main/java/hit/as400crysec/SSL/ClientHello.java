/*
 * Builds and parses the SSL 3.0 ClientHello body. A client fills it from its suite list, a random
 * source and an optional cached session ID. A receiver starts from the empty constructor and calls
 * input. output and length must agree, since output writes length() - 3 as the 24-bit prefix.
 */
package hit.as400crysec.SSL;

import hit.as400crysec.ByteUtil;
import hit.as400crysec.SecureRandomBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ClientHello in SSL 3.0 format: version, random, session ID, the cipher suites and the
 * compression methods (null only).
 */
public class ClientHello extends HandshakeBody
{
	public ProtocolVersion version = new ProtocolVersion();
	public HelloRandom random;
	public SessionID sessionID;
	public short[] cipherSuites;
	public byte[] compressionMethods = { 0 };

	public ClientHello()
	{
		random = new HelloRandom();
		sessionID = new SessionID();
		cipherSuites = new short[0];
	}

	/**
	 * A null session ID becomes an empty one, written as a single zero length byte; the suites
	 * array is kept as given, not copied.
	 */
	public ClientHello(short[] cipherSuites, SecureRandomBase rand, SessionID sessionID)
	{
		this.cipherSuites = cipherSuites;
		random = new HelloRandom(rand);
		this.sessionID = sessionID == null ? new SessionID() : sessionID;
	}

	public void output(OutputStream out) throws IOException
	{
		// For example, with an empty session ID, two suites and one compression method, length()
		// is 3 + 2 + 32 + 1 + 2 + 4 + 1 + 1 = 46, so 43 is written.
		ByteUtil.output24bit(length() - 3, out);
		version.output(out);
		random.output(out);
		sessionID.output(out);
		ByteUtil.outputShort((short)(2 * cipherSuites.length), out);
		for (int i = 0; i < cipherSuites.length; i++)
			ByteUtil.outputShort(cipherSuites[i], out);
		out.write(compressionMethods.length);
		out.write(compressionMethods);
	}

	public void input(InputStream in) throws IOException
	{
		// The length prefix is read and dropped; each field is then parsed by its own length.
		ByteUtil.input24bit(in);
		version.input(in);
		random.input(in);
		sessionID.input(in);
		// The list length counts bytes, two per suite, so a value of 6 gives 3 suites.
		cipherSuites = new short[(ByteUtil.inputShort(in) & 0xFFFF) / 2];
		for (int i = 0; i < cipherSuites.length; i++)
			cipherSuites[i] = ByteUtil.inputShort(in);
		compressionMethods = new byte[ByteUtil.inputByte(in) & 0xFF];
		ByteUtil.inputByteArray(compressionMethods, in);
	}

	public int length()
	{
		return 3 + version.length() + random.length() + sessionID.length() +
			2 + 2 * cipherSuites.length + 1 + compressionMethods.length;
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer("Version = " + version + ", sessionID = " + sessionID +
			", random = " + random + ", cipherSuites =");
		for (int i = 0; i < cipherSuites.length; i++)
			s.append(" " + Integer.toString(cipherSuites[i] & 0xFFFF, 16));
		return s.toString();
	}
}
