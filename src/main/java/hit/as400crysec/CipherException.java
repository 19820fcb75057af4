package hit.as400crysec;

/*
* Exception for signaling failure in cryptographic operations
*/
public class CipherException
    extends hit.as400crysec.CryptoException
{
    /**
     * Subclass of CryptoException, so handlers for that exception also catch this one.
     */
    public CipherException()
    {
    }

    public CipherException(String reason)
    {
	super(reason);
    }
}
