package hit.as400crysec;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Byte-level helpers of the crypto and SSL classes. Numbers are big-endian; big numbers are
 * unsigned, written as their magnitude without a sign byte or padding.
 */
public class ByteUtil
{

	/** Reads one byte; end of stream throws EOFException. */
	public static byte inputByte( InputStream in ) throws IOException
	{
		int b = in.read();
		if( b < 0 ) throw new EOFException();
		return (byte)b;
	}

	/** Reads a signed big-endian 16-bit number. */
	public static short inputShort( InputStream in ) throws IOException
	{
		return (short)(((inputByte( in ) & 0xFF) << 8) | (inputByte( in ) & 0xFF));
	}

	/** Reads an unsigned big-endian 24-bit number. */
	public static int input24bit( InputStream in ) throws IOException
	{
		return ((inputShort( in ) & 0xFFFF) << 8) | (inputByte( in ) & 0xFF);
	}

	/** Fills the whole array from the stream; end of stream throws EOFException. */
	public static void inputByteArray( byte[] b, InputStream in ) throws IOException
	{
		int pos = 0;
		while( pos < b.length )
		{
			int n = in.read( b, pos, b.length - pos );
			if( n < 0 ) throw new EOFException();
			pos += n;
		}
	}

	/** Reads an unsigned big number of the given byte length. */
	public static BigInteger inputBignum( int length, InputStream in ) throws IOException
	{
		byte[] b = new byte[length];
		inputByteArray( b, in );
		return new BigInteger( 1, b );
	}

	public static void outputShort( short v, OutputStream out ) throws IOException
	{
		out.write( v >> 8 );
		out.write( v );
	}

	public static void output24bit( int v, OutputStream out ) throws IOException
	{
		out.write( v >> 16 );
		out.write( v >> 8 );
		out.write( v );
	}

	/** Writes exactly length(v) bytes. */
	public static void outputBignum( BigInteger v, OutputStream out ) throws IOException
	{
		out.write( toByteArray( v ) );
	}

	/** Writes the characters as single bytes (the ASN.1 string types used here are 8-bit). */
	public static void outputString( String s, OutputStream out ) throws IOException
	{
		out.write( s.getBytes( StandardCharsets.ISO_8859_1 ) );
	}

	/** The bytes that the object writes; an empty array if writing fails. */
	public static byte[] toBytes( StreamableData data )
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try { data.output( out ); }
		catch( IOException e ) { return new byte[0]; }
		return out.toByteArray();
	}

	/** Plain hex, two digits per byte, no separators. */
	public static String toHexString( byte[] b )
	{
		return toHexString( b, 0, b.length );
	}

	public static String toHexString( byte[] b, int offset, int length )
	{
		return HexFormat.of().formatHex( b, offset, offset + length );
	}

	/** Sets every byte of the array; a null array is left alone. */
	public static void setArray( byte[] b, byte value )
	{
		if( b != null ) Arrays.fill( b, value );
	}

	/** The number of bytes of the unsigned magnitude. */
	public static int length( BigInteger v )
	{
		return (v.bitLength() + 7) / 8;
	}

	/** The unsigned magnitude: no sign byte, no padding. */
	public static byte[] toByteArray( BigInteger v )
	{
		byte[] b = v.toByteArray();
		int n = length( v );
		return b.length == n ? b : Arrays.copyOfRange( b, b.length - n, b.length );
	}

	public static int bytesToWord( byte b0, byte b1, byte b2, byte b3 )
	{
		return ((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
	}

}
