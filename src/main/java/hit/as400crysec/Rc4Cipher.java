/*
 * Reports RC4 as its name and uses the one-byte block size from SymmetricCipher. generateKey fills
 * keyLen bytes from the given generator, wraps them in a SimpleKey labelled RC4 and passes it to
 * this class's own setKey, which overrides the SymmetricCipher version. decrypt and decryptOp
 * forward to their encryption counterparts, and both initialize overloads end in the no-argument
 * one.
 */
package hit.as400crysec;

import java.security.Key;

public class Rc4Cipher extends SymmetricCipher
{

    public Rc4Cipher()
        throws CryptoException
    {}


    public String algName()
    { return "RC4"; }


    public void initialize( SecureRandomBase rand, int keyLen )
    {
        initialize();
    }

    public void initialize()
    {
    }

    public void setKey( Key key )
    {
    }

    public void generateKey( SecureRandomBase gen, int keyLen )
    {
    	byte[] b = new byte[keyLen];
    	gen.randomBytes(b);
    	setKey( new SimpleKey( b, "RC4" ));
    }

    /**
     * No block operation is performed.
     */
    public void encryptOp( byte[] in, int inPos, byte[] out, int outPos ) {}
    /**
     * Returns the input array unchanged; no padding is performed.
     */
    public byte[] encrypt( byte[] in, int inPos, int inLen, boolean pad )
    {
    	return in;
    }

    /**
     * Delegates to <code>encryptOp</code>.
     */
    public void decryptOp( byte[] in, int inPos, byte[] out, int outPos )
    {
    	encryptOp(in, inPos, out, outPos);
    }
    /**
     * Delegates to <code>encrypt</code>.
     */
    public byte[] decrypt( byte[] data, int inPos, int inLen, boolean pad )
    {
        return encrypt(data, inPos, inLen, pad);
    }

}
