/*
 * Wraps a BigInteger as a wire item made of a two-byte length followed by the number's bytes as
 * ByteUtil writes and reads them. length() counts both parts, so output and input stay in step.
 */
package hit.as400crysec.SSL;

import hit.as400crysec.SecureRandomBase;
import hit.as400crysec.ByteUtil;
import hit.as400crysec.StreamableData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class Bignum implements StreamableData
{
	public BigInteger	val;
	
	public Bignum()
	{
		val = BigInteger.valueOf(0);
	}

	public Bignum(BigInteger init)
	{
		val = init;
	}

	public Bignum(int init)
	{
		val = BigInteger.valueOf(init);
	}

	public Bignum(byte[] initArray)
	{
		// Signum 1 reads the bytes as an unsigned big-endian magnitude, so a leading 0xFF byte
		// still gives a positive value.
		val = new BigInteger(1, initArray);
	}

	public void output(OutputStream out) throws IOException
	{
		ByteUtil.outputShort((short)(length()-2), out);
		ByteUtil.outputBignum(val, out);
	}

	public void input(InputStream in) throws IOException
	{
		int	length = ByteUtil.inputShort(in);
		val = ByteUtil.inputBignum(length, in);
	}

	public int length()
	{
		return 2 + ByteUtil.length(val);
	}

	public void makeRandom(SecureRandomBase rand, int bits)
	{
		val = new BigInteger(bits, rand);
	}
	public String toString()
	{
		return val.toString();
	}
	public byte[] toByteArray()
	{
		return ByteUtil.toByteArray(val);
	}
}
