/*
 * Holds one plaintext record made of a content type, a protocol version and a byte fragment.
 * Output and input handle these in that order, with a two-byte length before the fragment.
 */
package hit.as400crysec.SSL;

import hit.as400crysec.ByteUtil;
import hit.as400crysec.StreamableData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PlainRecord implements StreamableData
{
	public ProtocolVersion version;
	public ContentType type;
	public byte[] fragment;
	
	public PlainRecord(int type, byte[] fragment)
	{
		this(type, fragment, 0, fragment.length);
	}

	public PlainRecord(int type, byte[] b, int offset, int length)
	{
		this.type = new ContentType(type);
		version = new ProtocolVersion();
		fragment = new byte[length];
		// Copies the given range so later changes to b do not alter this record.
		System.arraycopy(b, offset, fragment, 0, length);
	}

	/**
	 * Shares rec's type, version and fragment objects instead of copying them.
	 */
	public PlainRecord(PlainRecord rec) 
	{
		type = rec.type;
		version = rec.version;
		fragment = rec.fragment;
	}
	
	public PlainRecord(SecureRecord rec)
	{
		type = rec.type;
		version = rec.version;
		fragment = rec.fragment.content;
	}
	
	public void output(OutputStream out) throws IOException
	{
		type.output(out);
		version.output(out);
		ByteUtil.outputShort((short)fragment.length, out);
		out.write(fragment);
	}
	
	public void input(InputStream in) throws IOException
	{
		type.input(in);
		version.input(in);
		// Masking treats the length as unsigned, so bytes FF FF give 65535 rather than -1.
		int	length = ByteUtil.inputShort(in) & 0xFFFF;
		// 0x4400 is 17408.
		if (length > 0x4400) throw new IOException("fragment longer than 2^14 bytes");
		fragment = new byte[length];
		ByteUtil.inputByteArray(fragment, in);
	}
	
	public int length()
	{
		// The 2 counts the length field written before the fragment.
		return type.length() + version.length() + 2 + fragment.length;
	}
	public String toString()
	{
		return "Type " + type.toString() +
			 ", version " + version.toString() +
			 ", length=" + fragment.length +
			 ", contents= " + new String(fragment);
	}
}
