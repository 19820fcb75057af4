/*
 * A cipher that leaves data unchanged. encrypt and decrypt return a copy of len bytes from offset
 * and ignore pad and keys. The one-block operations copy a single byte, matching the one-byte
 * block size inherited from SymmetricCipher.
 */
package hit.as400crysec;

public class NullCipher extends SymmetricCipher
{

	public NullCipher()
		throws CryptoException
    {}


	public String algName()
    { return "NullCipher"; }

    public void initialize( SecureRandomBase rand, int keySize )
    {}

    public void generateKey( SecureRandomBase rand, int keySize )
    {}


    public byte[] encrypt( byte[] value, int offset, int len, boolean pad )
    {
    	byte[] b = new byte[len];
    	System.arraycopy( value, offset, b, 0, len );
        return b;
    }

    public void encryptOp( byte[] in, int inPos, byte[] out, int outPos )
    {
        out[outPos] = in[inPos];
    }

    public byte[] decrypt( byte[] value, int offset, int len, boolean pad )
    {
    	byte[] b = new byte[len];
    	System.arraycopy( value, offset, b, 0, len );
    	return b;
    }

    public void decryptOp( byte[] in, int inPos, byte[] out, int outPos )
    {
        out[outPos] = in[inPos];
    }

}
