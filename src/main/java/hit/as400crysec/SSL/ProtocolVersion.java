/*
 * Reads and writes the two-byte protocol version. After input each field holds 0 to 255. output
 * writes only the low byte of each int, so major 3, minor 0 goes out as 03 00 and prints as "3.0".
 */
package hit.as400crysec.SSL;

import hit.as400crysec.ByteUtil;
import hit.as400crysec.StreamableData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Protocol version, major then minor byte; SSL 3.0 by default.
 */
public class ProtocolVersion implements StreamableData
{
	public int major = 3;
	public int minor = 0;

	public void output(OutputStream out) throws IOException
	{
		out.write(major);
		out.write(minor);
	}

	public void input(InputStream in) throws IOException
	{
		major = ByteUtil.inputByte(in) & 0xFF;
		minor = ByteUtil.inputByte(in) & 0xFF;
	}

	public int length()
	{
		return 2;
	}

	public String toString()
	{
		return major + "." + minor;
	}
}
