package hit.as400crysec.SSL;

import hit.as400crysec.ByteUtil;
import hit.as400crysec.StreamableData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A handshake message: the type byte, then the body (which starts with its 24-bit length).
 * A received message is written back exactly as it came, because both sides hash the bytes.
 */
public class Handshake implements StreamableData
{
	public ContentType header;
	public HandshakeBody body;
	public SslConnectionState state;
	/** The received body bytes, length field first; null for a message built here. */
	public byte[] received;

	public Handshake(SslConnectionState state)
	{
		this.state = state;
		header = new ContentType();
	}

	public Handshake(int type, HandshakeBody body, SslConnectionState state)
	{
		this.state = state;
		header = new ContentType(type);
		this.body = body;
	}

	public void output(OutputStream out) throws IOException
	{
		header.output(out);
		if (received != null)
			out.write(received);
		else
			body.output(out);
	}

	public void input(InputStream in) throws IOException
	{
		header.input(in);
		int length = ByteUtil.input24bit(in);
		received = new byte[3 + length];
		received[0] = (byte)(length >> 16);
		received[1] = (byte)(length >> 8);
		received[2] = (byte)length;
		byte[] b = new byte[length];
		ByteUtil.inputByteArray(b, in);
		System.arraycopy(b, 0, received, 3, length);
		body = newBody(header.type);
		body.input(new ByteArrayInputStream(received));
	}

	/** The body class for a message type; the body is made when the message is read. */
	public HandshakeBody newBody(int type) throws IOException
	{
		switch (type) {
		case 0: return new HelloRequest();
		case 1: return new ClientHello();
		case 2: return new HelloMessage();
		case 11: return new CertificateMessage(state);
		case 12: return new ServerKeyExchange(state);
		case 13: return new CertificateRequestMessage();
		case 14: return new HelloDone();
		case 15: return new CertificateVerifyMessage(state);
		case 16:
			if (state.currentCS.keyExchange == CipherSuite.DH)
				return new ClientKeyExchange(state.skx, state);
			return new ClientKeyExchange(state.serverCert, state);
		// the peer's Finished, checked against the hashes computed for the peer's side
		case 20: return new FinishedMessage(state, !state.client);
		default:
			// fatal, unexpected_message
			state.socket.sendAlert(AlertMessage.fatal, AlertMessage.unexpected_message);
			state.socket.abort();
			throw new IOException("Unknown handshake message type " + type);
		}
	}

	public int length()
	{
		return 1 + (received != null ? received.length : body.length());
	}

	public String toString()
	{
		return "handshake type " + header + ": " + body;
	}
}
