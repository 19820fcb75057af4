package hit.as400crysec;

import java.io.InputStream;
import java.io.OutputStream;

public class SimpleKey
    implements java.security.Key
{
    public byte[] keyBytes;
    public String algorithm;

    public SimpleKey(byte[] keyBytes, String algorithm)
    {
	setBytes(keyBytes);
	this.algorithm = algorithm;
    }

    public SimpleKey(byte[] keyBytes)
    {
	this(keyBytes, "");
    }

    public SimpleKey()
    {
	// Key of zero bytes.
	this(new byte[0]);
    }

    /**
    * Returns a string representation of the algorithm that uses this SecretKey
    */
    public String getAlgorithm()
    {
	return algorithm;
    }

    public int keySize()
    {
	return keyBytes.length;
    }

    /**
    * Initializes a loaded key; does nothing here.
    * @param in the stream from which to load the key
    */
    public void initialize(InputStream in)
	throws CertificateParseException
    {
    }

    /**
    * Saves the key; does nothing here.
    * @param out the stream to which to write out the key
    */
    public void save(OutputStream out)
	throws CertificateParseException
    {
    }

    /**
    * Associates a copy of a byte array with this key.
    */
    public void setBytes(byte keyBytes[])
    {
	// Copied, so later changes to the caller's array do not affect the key.
	this.keyBytes = new byte[keyBytes.length];
	System.arraycopy(keyBytes, 0, this.keyBytes, 0, keyBytes.length);
    }

    /**
    * Returns the byte array associated with this key.
    */
    public byte[] getBytes()
    {
	// Returns the internal array, so changes made through it alter the key.
	return keyBytes;
    }

    /**
    * Returns the raw byte representation of the key.
    */
    public byte[] getEncoded()
    {
	return getBytes();
    }

    /**
    * Returns the name of the encoding format of the key.
    */
    public String getFormat()
    {
	return "Unencoded";
    }
}
