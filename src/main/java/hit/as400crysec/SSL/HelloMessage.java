/*
 * Holds a hello handshake message with a version, hello random, session ID, one cipher suite and
 * one compression method. Output writes a 24-bit body length, then those fields in a fixed order,
 * and input reads them back in that order. The no-argument constructor prepares empty parts for
 * input; the other makes a fresh random from the given source and sets compression to 0.
 */
package hit.as400crysec.SSL;

import hit.as400crysec.SecureRandomBase;
import hit.as400crysec.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HelloMessage extends HandshakeBody
{
	public ProtocolVersion	version = new ProtocolVersion();
	public HelloRandom random;
	public SessionID		sessionID;
	public short		cipherSuite;
	public byte		compressionMethod;
	
	public HelloMessage()
	{
		random = new HelloRandom();
		sessionID = new SessionID();
	}
	
	public HelloMessage(short		cipherSuite,
						SessionID 	sessionID,
						SecureRandomBase	rand)
	{
		this.random = new HelloRandom(rand);
		this.sessionID = sessionID;
		this.cipherSuite = cipherSuite;
		compressionMethod = 0;
	}

	public void output(OutputStream out) throws IOException
	{
		// length() includes this 3-byte prefix, so the written body length leaves it out.
		ByteUtil.output24bit(length()-3, out);
		version.output(out);
		random.output(out);
		sessionID.output(out);
		ByteUtil.outputShort(cipherSuite, out);
		out.write(compressionMethod);
	}
	public void input(InputStream in) throws IOException
	{
		ByteUtil.input24bit(in);
		version.input(in);
		random.input(in);
		sessionID.input(in);
		cipherSuite = ByteUtil.inputShort(in);
		compressionMethod = ByteUtil.inputByte(in);
	}

	public int length()
	{
		// The trailing 2 and 1 are the cipher suite short and the compression byte.
		return 3 +
			   version.length() +
			   random.length() +
			   sessionID.length() +
			   2 + 1;
	}
	public String toString()
	{
		return "Version = " + version +
			", sessionID = " + sessionID +
			", cipherSuite = " + cipherSuite +
			", compressionMethod = " + compressionMethod +
			", random = " + random;
	}
}
