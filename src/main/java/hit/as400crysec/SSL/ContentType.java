package hit.as400crysec.SSL;

import hit.as400crysec.ByteUtil;
import hit.as400crysec.StreamableData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A one-byte type: the content type of a record (20 change_cipher_spec, 21 alert, 22 handshake,
 * 23 application data), or the type of a handshake message.
 */
public class ContentType implements StreamableData
{
	public int type;

	public ContentType()
	{
	}

	public ContentType(int type)
	{
		this.type = type;
	}

	public void output(OutputStream out) throws IOException
	{
		out.write(type);
	}

	public void input(InputStream in) throws IOException
	{
		type = ByteUtil.inputByte(in) & 0xFF;
	}

	public int length()
	{
		return 1;
	}

	public String toString()
	{
		return Integer.toString(type);
	}
}
