package hit.as400crysec;

/*
* Exception for signaling failure in cryptographic operations
*/
public class CryptoException
    extends java.lang.Exception
{
    /**
     * Checked exception, so callers must declare or handle it.
     */
    public CryptoException()
    {
	super();
    }

    public CryptoException(String reason)
    {
	super(reason);
    }
}
