package hit.as400crysec;

import java.security.Key;

/*
* Implements block cipher CBC operation mode
*/
public class CbcMode
    extends KeyedCipher
{
    public KeyedCipher cipher;
    /**
     * Chaining value, updated in place. After each block it holds the last ciphertext block, so
     * getIV returns the current state rather than the starting IV.
     */
    public byte[] iv;

    /**
    * Constructs a cipher instance using a given base block cipher
    * and an IV 
    * @param cipher base cipher in CBC mode
    * @param iv IV to initialize the CBC cipher
    * @throws CryptoException
    *     if IV length differs from cipher block size
    */
    public CbcMode(KeyedCipher cipher, byte[] iv)
	throws CryptoException
    {
	this.cipher = cipher;
	this.iv = iv;

	if (this.iv.length != this.cipher.blockSize())
	    throw new CryptoException("IV length is not equal to block size");
    }

    /**
    * Constructs a cipher instance using a given base block cipher.
    * The IV can be set later or generated together with the key.
    * @param cipher base block cipher in CBC mode
    */
    public CbcMode(KeyedCipher cipher)
	throws CryptoException
    {
	// iv stays null until generateKey or setIV sets it.
	this.cipher = cipher;
    }

    /**
    * Auxiliary constructor; the base cipher is specified later
    */
    public CbcMode()
	throws CryptoException
    {
    }

    public void initialize(SecureRandomBase rng, int keySizeHint)
    {
    }

    public void generateKey(SecureRandomBase rng, int keySizeHint)
    {
	cipher.generateKey(rng, keySizeHint);
	iv = new byte[cipher.blockSize()];
	rng.randomBytes(iv);
    }

    public String algName()
    {
	return cipher.algName() + "-CBC";
    }

    public int blockSize()
    {
	return cipher.blockSize();
    }

    public void encryptOp(byte[] inbuf, int start, byte[] outbuf, int ostart)
	throws CipherException
    {
	// Processes one block of iv.length bytes from start.
	for (int i = 0; i < iv.length; i++)
	    iv[i] = (byte)(inbuf[start + i] ^ iv[i]);
	cipher.encryptOp(iv, 0, outbuf, ostart);
	// The ciphertext becomes the chaining value for the next block.
	System.arraycopy(outbuf, ostart, iv, 0, iv.length);
    }

    public void decryptOp(byte[] inbuf, int start, byte[] outbuf, int ostart)
	throws CipherException
    {
	// The ciphertext block is kept first: decrypting in place overwrites it.
	byte[] next = new byte[iv.length];
	System.arraycopy(inbuf, start, next, 0, iv.length);
	cipher.decryptOp(inbuf, start, outbuf, ostart);
	for (int i = 0; i < iv.length; i++)
	    outbuf[ostart + i] = (byte)(outbuf[ostart + i] ^ iv[i]);
	// Copied after the XOR, which still needs the previous block.
	System.arraycopy(next, 0, iv, 0, iv.length);
    }

    public void setKey(Key newKey)
    {
	super.setKey(newKey);
	// The base cipher receives the same key.
	cipher.setKey(newKey);
    }

    public void setCipher(KeyedCipher cipher)
    {
	this.cipher = cipher;
    }

    public KeyedCipher getCipher()
    {
	return cipher;
    }

    public void setIV(byte[] iv)
	throws CipherException
    {
	// The array is used as given and is overwritten by later operations.
	this.iv = iv;
	if (cipher.blockSize() != this.iv.length)
	    throw new CipherException("IV length is not " +
		"equal to block size");
    }

    public byte[] getIV()
    {
	return iv;
    }

    public String toString()
    {
	return "CBC(" + cipher + ", IV = " +
	    ByteUtil.toHexString(iv) + ")";
    }
}
