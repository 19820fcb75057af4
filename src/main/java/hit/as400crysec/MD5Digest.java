package hit.as400crysec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 message digest, computed by the JDK's MessageDigest "MD5".
 */
public class MD5Digest extends MessageDigestBase
{
	public MessageDigest md;

	public void init()
	{
		try { md = MessageDigest.getInstance( "MD5" ); }
		catch( NoSuchAlgorithmException e ) { throw new IllegalStateException( e ); }
		digestBits = new byte[16];
	}

	public void update( byte b )
	{
		md.update( b );
	}

	public void update( byte[] in )
	{
		md.update( in );
	}

	public void computeCurrent()
	{
		digestBits = copy( md ).digest();
	}

	public String algName()
	{
		return "MD5";
	}

	public Object clone()
	{
		MD5Digest d = new MD5Digest();
		d.md = copy( md );
		d.digestBits = (byte[])digestBits.clone();
		return d;
	}

	public static MessageDigest copy( MessageDigest md )
	{
		try { return (MessageDigest)md.clone(); }
		catch( CloneNotSupportedException e ) { throw new IllegalStateException( e ); }
	}

}
