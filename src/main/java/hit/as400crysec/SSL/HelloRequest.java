/*
 * Represents an empty handshake message: output writes only a zero 24-bit length, input reads and
 * ignores it, and toString gives an empty string.
 */
package hit.as400crysec.SSL;

import hit.as400crysec.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HelloRequest extends HandshakeBody
{
	public void output(OutputStream out) throws IOException
	{
		ByteUtil.output24bit(0, out);
	}
	
	public void input(InputStream in) throws IOException
	{
		ByteUtil.input24bit(in);
	}

	public int length()
	{
		return 3;
	}

	public String toString()
	{
		return "";
	}	
};
