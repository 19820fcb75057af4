package hit.as400crysec;

/**
 * The MD5 message digest, computed by the JDK's MessageDigest "MD5".
 */
public class MD5Digest extends JdkDigest
{
	public String jdkName()
	{
		return "MD5";
	}

}
