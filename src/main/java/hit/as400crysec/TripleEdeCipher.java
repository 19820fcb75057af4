/*
 * Chains three block ciphers in encrypt-decrypt-encrypt order, and decryption runs their inverses
 * in reverse order. setKey splits one key into three equal parts, one for each cipher. The two
 * buffers are scratch blocks, reused on every call, that carry intermediate results between the
 * stages.
 */
package hit.as400crysec;

import java.security.Key;

public class TripleEdeCipher
    extends hit.as400crysec.KeyedCipher
{
    public KeyedCipher cipher1;
    public KeyedCipher cipher2;
    public KeyedCipher cipher3;

    public byte[] buffer1;
    public byte[] buffer2;

    /**
    * Constructs a cipher instance using three given base block ciphers
    * @throws CryptoException
    *     if given block ciphers have different block sizes
    */
    public TripleEdeCipher(KeyedCipher cipher1, KeyedCipher cipher2,
	KeyedCipher cipher3)
	throws CryptoException
    {
	this.cipher1 = cipher1;
	this.cipher2 = cipher2;
	this.cipher3 = cipher3;

	// The block sizes must match because both buffers are sized from cipher1, and each stage reads
	// a whole block written by the stage before it.
	if (this.cipher1.blockSize() != this.cipher2.blockSize() ||
	    this.cipher2.blockSize() != this.cipher3.blockSize())
	{
	    throw new CipherException("Ciphers have different block sizes: " +
		cipher1 + ", " + cipher2 + ", " + cipher3);
	}

	buffer1 = new byte[this.cipher1.blockSize()];
	buffer2 = new byte[this.cipher1.blockSize()];
    }

    public void initialize(SecureRandomBase rng, int keySizeHint)
	throws CipherException
    {
	if (cipher1 != null)
	{	
	    cipher1.initialize(rng, keySizeHint);
	    cipher2.initialize(rng, keySizeHint);
	    cipher3.initialize(rng, keySizeHint);
	}
    }

    public void generateKey(SecureRandomBase rng, int keySizeHint) 
    {
	// Generate keys for each of the ciphers
	cipher1.generateKey(rng, keySizeHint);
	cipher2.generateKey(rng, keySizeHint);
	cipher3.generateKey(rng, keySizeHint);
    }

    public int blockSize()
    {
	return cipher1.blockSize();
    }

    public String algName()
    {
	return cipher1.algName() + "-3EDE";
    }

    public void setKey(Key newKey)
    {
	super.setKey(newKey);
	// The key length is divided by three with integer division. For example, a 24-byte key gives
	// three 8-byte parts, and with a 25-byte key the last byte goes unused.
	byte[] key1 = new byte[super.encryptionKeyBytes.length / 3];
	byte[] key2 = new byte[key1.length];
	byte[] key3 = new byte[key1.length];
	System.arraycopy(super.encryptionKeyBytes, 0, key1, 0, key1.length);
	System.arraycopy(super.encryptionKeyBytes, key1.length, key2, 0, key1.length);
	System.arraycopy(super.encryptionKeyBytes, 2 * key1.length, key3, 0, key1.length);
	cipher1.setKey(new SimpleKey(key1));
	cipher2.setKey(new SimpleKey(key2));
	cipher3.setKey(new SimpleKey(key3));
    }

    public void encryptOp(byte[] inbuf, int start, byte[] outbuf, int ostart)
	throws CipherException
    {
	// If all three parts of the key are equal, the first two steps cancel out, so the result
	// equals a single encryption with that key.
	cipher1.encryptOp(inbuf, start, buffer1, 0);
	cipher2.decryptOp(buffer1, 0, buffer2, 0);
	cipher3.encryptOp(buffer2, 0, outbuf, ostart);
    }

    public void decryptOp(byte[] inbuf, int start, byte[] outbuf, int ostart)
	throws CipherException
    {
	// Undoes encryptOp stage by stage, working from cipher3 back to cipher1.
	cipher3.decryptOp(inbuf, start, buffer1, 0);
	cipher2.encryptOp(buffer1, 0, buffer2, 0);
	cipher1.decryptOp(buffer2, 0, outbuf, ostart);
    }

    public String toString()
    {
	return "3EDE(" + cipher1 + ", " + cipher2 + ", " + cipher3 + ")";
    }
}
