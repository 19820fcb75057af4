/*
 * Encrypts and decrypts with RSA using PKCS#1 v1.5 block padding. encrypt lays out a block the
 * length of the modulus: a zero byte, a type byte, padding, a zero separator, then the message. It
 * reads that block as a positive BigInteger, runs RsaOperation with the inherited encryptionKey,
 * and zero-fills the result on the left to the full length. decrypt does these steps in reverse
 * with decryptionKey, then checks the header and padding. initialize must run before encrypting
 * with a public key, because the random padding comes from the generator it stores.
 */
package hit.as400crysec;

import java.math.BigInteger;

public class RsaPkcs1Cipher extends PaddedCipher

{
	/**
	 * Supplies the nonzero padding bytes for type 2 blocks; it is null until initialize sets it.
	 */
	public SecureRandomBase random;
	
	public RsaPkcs1Cipher() throws CryptoException
	{
		super();
	}

	@Override
  	public int blockSize()
	{
		return 0;
	}

	@Override
  	public void generateKeys(SecureRandomBase rng, int keySize)
	{
	}

	@Override
  	public void encryptOp(byte[] inbuff, int inoff, byte[] outbuff, int outoff) throws CipherException
	{
		throw new CipherException("encryptOp illegally used with RSApkcs1");
	}

	@Override
  	public void decryptOp(byte[] inbuff, int inoff, byte[] outbuff, int outoff) throws CipherException
	{
		throw new CipherException("decryptOp illegally used with RSApkcs1");
	}

	@Override
  	public void initialize(SecureRandomBase rng, int keySize)
	{
		random = rng;
	}

	@Override
  	public byte[] encrypt(byte[] plainMsg) throws CipherException
	{
		RsaKey rsak = (RsaKey) encryptionKey;
		int keylength = ByteUtil.length(rsak.modulus);
		// Eleven bytes are reserved: two header bytes, the separator and at least eight padding
		// bytes, so a 128-byte modulus allows a message of at most 117 bytes.
		if(plainMsg.length > keylength - 11)
			throw new CipherException("Data too long");
		byte[] encrBuf = new byte[keylength];
		encrBuf[0] = 0;
		// block type 2 (random padding) for public keys, type 1 (0xFF padding) otherwise
		encrBuf[1] = (byte) (rsak.isPublic() ? 2 : 1);
		// Padding fills the bytes from index 2 up to just before the separator; with keylength 128
		// and a 100-byte message, that is indices 2 to 26, or 25 bytes.
		for(int i = 2; i < keylength - 1 - plainMsg.length; i++)
		{
			if(encrBuf[1] == 1)
				encrBuf[i] = -1;
			else
			{
				byte b;
				// Draws again on zero, since a zero padding byte would be taken as the separator
				// on decrypt.
				for(b = random.randomByte(); b == 0; b = random.randomByte());
				encrBuf[i] = b;
			}
		}

		encrBuf[keylength - 1 - plainMsg.length] = 0;
		System.arraycopy(plainMsg, 0, encrBuf, keylength - plainMsg.length, plainMsg.length);
		BigInteger m = BigInteger.valueOf(0L);
		try
		{
			// Signum 1 reads the block as unsigned, and the leading zero byte keeps the value
			// below the modulus.
			m = new BigInteger(1, encrBuf);
		}
		catch(NumberFormatException nfe)
		{
		}
		BigInteger c = (new RsaOperation(rsak)).performOp(m);
		byte result[] = new byte[keylength];
		byte temp[] = ByteUtil.toByteArray(c);
		// The RSA result can have fewer bytes than the modulus, so the front is zero-filled to
		// keep the output at keylength bytes.
		for(int i = 0; i < keylength - temp.length; i++)
			result[i] = 0;

		System.arraycopy(temp, 0, result, keylength - temp.length, temp.length);
		return result;
	}

	@Override
  	public byte[] decrypt(byte[] encrMsg) throws CipherException
	{
		RsaKey k = (RsaKey) decryptionKey;
		int n = ByteUtil.length(k.modulus);
		if(encrMsg.length != n)
			throw new CipherException((new StringBuffer()).append("Incorrect block length ").append(encrMsg.length).append(" (modulus length ").append(n).append(")").toString());
		BigInteger c = new BigInteger(1, encrMsg);
		if(c.compareTo(k.modulus) >= 0)
			throw new CipherException("Encrypted data is greater than the modulus");
		c = (new RsaOperation(k)).performOp(c);
		byte[] msgBuf = ByteUtil.toByteArray(c);
		byte[] encrBuf = new byte[n];
		// Puts back the leading zero bytes that the BigInteger conversion drops, so the header can
		// be checked at fixed offsets.
		for(int i = 0; i < n - msgBuf.length; i++)
			encrBuf[i] = 0;

		System.arraycopy(msgBuf, 0, encrBuf, n - msgBuf.length, msgBuf.length);
		if(encrBuf[0] != 0)
			throw new CipherException("Incorrect encrypted block");
		int s = 2;
		switch(encrBuf[1])
		{
			// Type 1 is accepted only with a public key; it needs at least eight 0xFF bytes
			// followed by a zero.
			case 1:
                if(!k.isPublic())
                    throw new CipherException("Incorrect encrypted block");
                while(s < n && (encrBuf[s] & 0xff) == 255)
                    s++;
                if(s >= n || encrBuf[s] != 0 || s - 2 < 8)
                    throw new CipherException("Incorrect encrypted block");
                s++;
                break;
			case 2:
                if(k.isPublic())
                {
                    throw new CipherException("Incorrect encrypted block");
                } else
                {
                    // For type 2, the first zero byte ends the random padding.
                    for(; s < n && encrBuf[s] != 0; s++);
                    if(s >= n || s - 2 < 8)
                    {
                        throw new CipherException("Incorrect encrypted block");
                    } else
                    {
                        s++;
                        break;
                    }
                }

			default:
                throw new CipherException("Incorrect encrypted block");
		}
		// s now points just past the separator, so the remaining bytes are the message.
		byte[] plainMsg = new byte[n - s];
		System.arraycopy(encrBuf, s, plainMsg, 0, plainMsg.length);
		return plainMsg;
	}

	@Override
  	public String algName()
	{
		return "RSA PKCS1";
	}
}
