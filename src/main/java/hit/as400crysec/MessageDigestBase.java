package hit.as400crysec;

import java.nio.charset.StandardCharsets;

/**
 * Base of the message digests. computeCurrent puts the digest of everything fed so far into
 * digestBits and leaves the running state as it was, so more input can follow.
 */
public abstract class MessageDigestBase
{
	public byte[] digestBits;

	public MessageDigestBase()
	{
		init();
	}

	/** Starts a new digest. */
	public abstract void init();

	public abstract void update( byte b );

	public abstract void computeCurrent();

	/** A copy with its own running state. */
	public abstract Object clone();

	public void update( byte[] in )
	{
		for( int i = 0; i < in.length; i++ ) update( in[i] );
	}

	/** Big-endian, 2 bytes. */
	public void update( short v )
	{
		update( (byte)(v >> 8) );
		update( (byte)v );
	}

	/** Big-endian, 4 bytes. */
	public void update( int v )
	{
		update( (short)(v >> 16) );
		update( (short)v );
	}

	/** Big-endian, 8 bytes. */
	public void update( long v )
	{
		update( (int)(v >> 32) );
		update( (int)v );
	}

	public void update( String s )
	{
		update( s.getBytes( StandardCharsets.UTF_8 ) );
	}

	/** Whether the last computed digest equals the given bytes. */
	public boolean isEqual( byte[] in )
	{
		return isEqual( digestBits, in );
	}

	public static boolean isEqual( byte[] a, byte[] b )
	{
		return SignatureBase.bytesEqual( a, b );
	}

}
