package hit.as400crysec.SSL;

import hit.as400crysec.StreamableData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A record as it goes over the wire: type, version, then the fragment protected by the current
 * cipher and MAC of the connection.
 */
public class SecureRecord implements StreamableData
{
	public ContentType type;
	public ProtocolVersion version;
	public EncryptedRecord fragment;
	public SslConnectionState state;

	/** An empty record, to be read. */
	public SecureRecord(SslConnectionState state)
	{
		this.state = state;
		type = new ContentType();
		version = new ProtocolVersion();
	}

	/** Protects a plain record with the write cipher and MAC secret. */
	public SecureRecord(PlainRecord rec, SslConnectionState state)
	{
		this.state = state;
		type = rec.type;
		version = rec.version;
		fragment = new EncryptedRecord(type, rec.fragment, state);
	}

	public void output(OutputStream out) throws IOException
	{
		type.output(out);
		version.output(out);
		fragment.output(out);
	}

	public void input(InputStream in) throws IOException
	{
		type.input(in);
		version.input(in);
		fragment = new EncryptedRecord(type, state);
		fragment.input(in);
	}

	public int length()
	{
		return type.length() + version.length() + fragment.length();
	}
}
