/*
 * Implements single DES for the cipher framework: setKey turns the first 8 key bytes into one JDK
 * encrypting Cipher and one decrypting Cipher, and each block operation pushes exactly one 8-byte
 * block through one of them, in ECB mode without padding. setKey, directly or through generateKey,
 * has to run before encryptOp or decryptOp, since both ciphers are null until then.
 */
package hit.as400crysec;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES: 8-byte blocks and 8-byte keys. Each single-block operation is done by the JDK's DES in
 * ECB mode; chaining is left to CbcMode.
 */
public class DesCipher extends KeyedCipher
{
    /**
     * Kept for the lifetime of the key; doFinal resets a Cipher after each block, so the same
     * instance serves every later block.
     */
    public Cipher encryptor, decryptor;

    public DesCipher()
        throws CryptoException
    {}

    public int blockSize()
    { return 8; }

    public String algName()
    { return "DES"; }

    /**
     * Nothing to prepare: setKey sets up the JDK ciphers.
     */
    public void initialize( SecureRandomBase rand, int keySize )
    {}

    public void generateKey( SecureRandomBase rand, int keySize )
    {
        setKey( new SimpleKey( rand.randomBytes( new byte[8] ), "DES" ) );
    }

    /**
     * Uses the first 8 bytes of the encoded key.
     */
    public void setKey( Key key )
    {
        super.setKey( key );
        try
        {
            // Bytes 0 to 7 only: a longer encoded key is cut, and a shorter one makes the spec
            // constructor throw IllegalArgumentException.
            SecretKeySpec spec = new SecretKeySpec( encryptionKeyBytes, 0, 8, "DES" );
            encryptor = Cipher.getInstance( "DES/ECB/NoPadding" );
            encryptor.init( Cipher.ENCRYPT_MODE, spec );
            decryptor = Cipher.getInstance( "DES/ECB/NoPadding" );
            decryptor.init( Cipher.DECRYPT_MODE, spec );
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalArgumentException( e.toString() );
        }
    }

    public void encryptOp( byte[] in, int inPos, byte[] out, int outPos )
        throws CipherException
    {
        blockOp( encryptor, in, inPos, out, outPos );
    }

    public void decryptOp( byte[] in, int inPos, byte[] out, int outPos )
        throws CipherException
    {
        blockOp( decryptor, in, inPos, out, outPos );
    }

    public void blockOp( Cipher c, byte[] in, int inPos, byte[] out, int outPos )
        throws CipherException
    {
        try
        {
            // Exactly 8 bytes from inPos are processed and 8 written at outPos; a short output
            // buffer or any other JDK failure surfaces as CipherException.
            c.doFinal( in, inPos, 8, out, outPos );
        }
        catch( GeneralSecurityException e )
        {
            throw new CipherException( e.toString() );
        }
    }

    public String toString()
    {
        return algName();
    }

}
