/*
 * Writes and reads a client hello in the SSLv2 record format and converts its fields to SSLv3
 * values: cipher specs are 3-byte codes, and the challenge stands in for the hello random. Both
 * output and input feed the message body, without the two-byte header, into the connection's MD5
 * and SHA handshake hashes. Each instance must therefore be written or read only once, in
 * handshake order.
 */
package hit.as400crysec.SSL;

import hit.as400crysec.SecureRandomBase;
import hit.as400crysec.ByteUtil;
import hit.as400crysec.StreamableData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *	Client Hello message in SSLv2 format.
 */
public class V2ClientHello implements StreamableData {
	public V2ClientHello(SslConnectionState _state) {
		state = _state;
		version = new ProtocolVersion();
		cipherSpecs = new int[0];
		sessionID = new byte[0];
		challenge = new byte[0];
	}
	
	public V2ClientHello(short[] _cipherSpecs, SecureRandomBase rand, SessionID session, SslConnectionState _state) {
		state = _state;
		version = new ProtocolVersion();
		cipherSpecs = new int[_cipherSpecs.length];
		for(int i=0; i<_cipherSpecs.length; i++) 
			cipherSpecs[i] = _cipherSpecs[i];
		if (session == null) {
			sessionID = new byte[0];
		}
		else {
			sessionID = session.id;		
		}
		challenge = ByteUtil.toBytes(new HelloRandom(rand));
	}
	
	public void output(OutputStream out) throws IOException {
		int len = length();
		
		// two-byte SSLv2 record header with the high bit set
		out.write(0x80 | ((len - 2) >> 8) & 0xFF); 
		out.write((len - 2) & 0xFF); 
		
		ByteArrayOutputStream o2 = new ByteArrayOutputStream();
		// Message type 1 is the client hello; input rejects any other value.
		o2.write(0x01);
		version.output(o2);
		// The cipher list length is given in bytes, three per spec.
		ByteUtil.outputShort((short)(3*cipherSpecs.length), o2);
		ByteUtil.outputShort((short)sessionID.length, o2);
		ByteUtil.outputShort((short)challenge.length, o2);
		for(int i=0; i<cipherSpecs.length; i++) {
			ByteUtil.output24bit(cipherSpecs[i], o2);
		}
		o2.write(sessionID);
		o2.write(challenge);
		
		byte[] outbytes = o2.toByteArray();		
		state.md5Handshake.update(outbytes);
		state.shaHandshake.update(outbytes);
		out.write(outbytes);
	}
	
	public void input(InputStream in) throws IOException {
		// two-byte SSLv2 record header, high bit masked off
		int hi = ByteUtil.inputByte(in);
		int lo = ByteUtil.inputByte(in);
		int length = ((hi & 0x7f) << 8) | (lo & 0xff);
		byte[] inbytes = new byte[length];
		ByteUtil.inputByteArray(inbytes, in);
		state.md5Handshake.update(inbytes);
		state.shaHandshake.update(inbytes);
		ByteArrayInputStream in2 = new ByteArrayInputStream(inbytes);
		
		int msgType = ByteUtil.inputByte(in2);
		if (msgType != 0x01) 
			throw new IOException("Incorrect message type");
		version.input(in2);
		// A byte count not divisible by 3 is rounded down, so its extra bytes are then read as the
		// start of the session ID.
		cipherSpecs = new int[ByteUtil.inputShort(in2)/3];
		sessionID = new byte[ByteUtil.inputShort(in2)];
		challenge = new byte[ByteUtil.inputShort(in2)];
		for(int i=0; i<cipherSpecs.length; i++) {
			cipherSpecs[i] = ByteUtil.input24bit(in2);
		}
		ByteUtil.inputByteArray(sessionID, in2);
		ByteUtil.inputByteArray(challenge, in2);
	}
	
	public int length() {
		// The leading 3 covers the two header bytes plus the message-type byte.
		return 3+version.length()+2+2+2+3*cipherSpecs.length+
			        sessionID.length+challenge.length;
	}
	
	public HelloRandom getRandom() {
		byte[] rand = new byte[32];
		ByteUtil.setArray(rand, (byte)0);
		// The challenge is right-aligned in a zeroed 32-byte array. A 16-byte challenge fills
		// bytes 16 to 31, and a challenge longer than 32 bytes keeps only its last 32.
		System.arraycopy(challenge, Math.max(challenge.length-32,0), rand, Math.max(32-challenge.length,0), 
						 Math.min(challenge.length, 32));
		HelloRandom hello = new HelloRandom();
		try {
			hello.input(new ByteArrayInputStream(rand));
		} catch(IOException e) {}
		return hello;
	}
	public short[] getCipherSuites() {
		int numSupported = 0;
		for(int i=0; i<cipherSpecs.length; i++) {
			// Only specs whose top byte is zero are kept, and their low 16 bits become the suite
			// codes. Two passes are used so the array is sized exactly.
			if ((cipherSpecs[i] & 0xFF0000) == 0)
				++numSupported;
		}
		short[] suites = new short[numSupported];
		int j=0;
		for(int i=0; i<cipherSpecs.length; i++) {
			if ((cipherSpecs[i] & 0xFF0000) == 0)
				suites[j++] = (short)cipherSpecs[i];
		}
		return suites;
	}
	
	public SessionID getSessionID() {
		return new SessionID(sessionID);
	}
	
	public String toString() {
		String result = "version = "+version+", ";
		result += "cipherSpecs = "+cipherSpecs.length+" {";
		for(int i = 0; i < cipherSpecs.length; i++) {
			result += Integer.toString(cipherSpecs[i], 16);
			if (i < cipherSpecs.length-1)
				result += ", ";
			else
				result += "}, ";
		}
		result += "sessionID = "+sessionID.length+" "+ByteUtil.toHexString(sessionID)+", ";
		result += "challenge = "+challenge.length+" "+ByteUtil.toHexString(challenge);
		return result;
	}
	
	public ProtocolVersion version;
	public int[] cipherSpecs;
	public byte[] sessionID;
	public byte[] challenge;
	public SslConnectionState state;
}
