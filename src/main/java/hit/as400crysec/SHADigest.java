package hit.as400crysec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SHA message digest, computed by the JDK's MessageDigest "SHA-1".
 */
public class SHADigest extends MessageDigestBase
{
	public MessageDigest md;

	public void init()
	{
		try { md = MessageDigest.getInstance( "SHA-1" ); }
		catch( NoSuchAlgorithmException e ) { throw new IllegalStateException( e ); }
		digestBits = new byte[20];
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
		return "SHA";
	}

	public Object clone()
	{
		SHADigest d = new SHADigest();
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
