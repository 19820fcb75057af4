package hit.as400crysec;

/**
 * The SHA message digest, computed by the JDK's MessageDigest "SHA-1".
 */
public class SHADigest extends JdkDigest
{
	public String jdkName()
	{
		return "SHA-1";
	}

}
