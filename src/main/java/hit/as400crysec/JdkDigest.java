package hit.as400crysec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest computed by the JDK's MessageDigest of the name that jdkName gives.
 */
public abstract class JdkDigest extends MessageDigestBase
{
	public MessageDigest md;

	/** The JDK's name of the algorithm. */
	public abstract String jdkName();

	public void init()
	{
		try { md = MessageDigest.getInstance( jdkName() ); }
		catch( NoSuchAlgorithmException e ) { throw new IllegalStateException( e ); }
		digestBits = new byte[md.getDigestLength()];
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

	public Object clone()
	{
		try
		{
			JdkDigest d = getClass().getDeclaredConstructor().newInstance();
			d.md = copy( md );
			d.digestBits = digestBits.clone();
			return d;
		}
		catch( ReflectiveOperationException e ) { throw new IllegalStateException( e ); }
	}

	public static MessageDigest copy( MessageDigest md )
	{
		try { return (MessageDigest)md.clone(); }
		catch( CloneNotSupportedException e ) { throw new IllegalStateException( e ); }
	}

}
