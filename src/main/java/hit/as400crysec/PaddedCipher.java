package hit.as400crysec;

import java.security.Key;

abstract public class PaddedCipher extends AbstractCipher
{

    public Key encryptionKey, decryptionKey;
    public byte[] encryptionKeyBytes, decryptionKeyBytes;
    public BlockPadding padding = null;

    public PaddedCipher()
    throws CryptoException
    {
		initialize();
    }

    public void setEncryptionKey( Key encryptionKey )
    {
    	if(this.encryptionKey != encryptionKey)
		{
			this.encryptionKey = encryptionKey;
			this.encryptionKeyBytes = encryptionKey.getEncoded();
		}
	}

    public void setDecryptionKey( Key decryptionKey )
    {
    	if(this.decryptionKey != decryptionKey)
		{
			this.decryptionKey = decryptionKey;
			this.decryptionKeyBytes = decryptionKey.getEncoded();
		}
	}

    public Key getEncryptionKey()
    { return encryptionKey; }

    public Key getDecryptionKey()
    { return decryptionKey; }

    abstract public void generateKeys( SecureRandomBase rand, int keySize );

    abstract public int blockSize();


    public byte[] encrypt( byte[] value, int offset, int len )
        throws CipherException
    {
        return encrypt( value, offset, len, false );
    }

    public byte[] encrypt( byte[] value, int offset, int len, boolean pad )
    throws CipherException
    {
    	
        byte[] data = new byte[len];
        int k = blockSize();
        System.arraycopy( value, offset, data, 0, len );
        if( pad ) data = pad( data );
        else if( data.length % k != 0 )
            throw new CipherException( "Data size is not a multiple of block size" );
        byte[] result = new byte[data.length];
        for( int i = 0; i < data.length; i += k )
            encryptOp( data, i, result, i );
        return result;
    }

    /**
     * This is a utility method.
     and does not effect the processor state as seen by <code>encryptOp</code>.
     * @return an array with the encrypted value
     * @param value the input array
     */
    public byte[] encrypt( byte[] value, boolean pad )
        throws CipherException
    { return encrypt( value, 0, value.length, pad ); }

    /**
     * This is a utility method.
     and does not effect the processor state as seen by <code>encryptOp</code>.
     * @return an array with the encrypted value
     * @param value the input array
     */
    public byte[] encrypt( byte[] value )
    throws CipherException
    { return encrypt( value, 0, value.length ); }

    /**
     * This is the basic encryption operation for this cipher. This will perform a single
     * block operation.
     * No padding or blocking operations are employed.
     * @param in input array
     * @param inPos offset for the start of the block in the input array
     * @param out output array
     * @param outPos offset for the start of the block in the output array
     * @exception CipherException
     */
    public abstract void encryptOp( byte[] in, int inPos, byte[] out, int outPos )
        throws CipherException;

    /**
     * This is the basic encryption operation for this cipher. This will perform a single
     * block operation on the input array.
     * No padding or blocking operations are employed.
     * @param in input array
     * @exception CipherException
     */
    public byte[] encryptOp( byte[] in )
        throws CipherException
    {
        byte[] b = new byte[in.length];
        encryptOp( in, 0, b, 0 );
        return b;
    }

    public byte[] encodeOp( byte[] in )
        throws CipherException
    { return encryptOp( in ); }




    public byte[] decrypt( byte[] data, int offset, int len )
        throws CipherException
    {
        return decrypt( data, offset, len, false );
    }

    public byte[] decrypt( byte[] data, int offset, int len, boolean pad )
        throws CipherException
    {
        byte[] in = new byte[len];
        int k = blockSize();
        System.arraycopy( data, offset, in, 0, len );
        if( in.length % k != 0 )
            throw new CipherException( "Data size is not a multiple of block size" );
        byte[] out = new byte[in.length];
        for( int i = 0; i < in.length; i += k )
            decryptOp( in, i, out, i );
        if( pad ) return unpad( out );
        return out;
    }

    /**
     * This is a utility method.
     and does not effect the processor state as seen by <code>decryptOp</code>.
     * @return an array with the decrypted value
     * @param data the input array
     */
    public byte[] decrypt( byte[] data, boolean pad )
        throws CipherException
    { return decrypt( data, 0, data.length, pad ); }

    /**
     * This is a utility method.
     and does not effect the processor state as seen by <code>decryptOp</code>.
     * @return an array with the decrypted value
     * @param data the input array
     */
    public byte[] decrypt( byte[] data )
        throws CipherException
    { return decrypt( data, 0, data.length ); }

    /**
     * This is the basic decryption operation for this cipher. This will perform a single
     * block operation.
     * No padding or blocking operations are employed.
     * @param in input array
     * @param inPos offset for the start of the block in the input array
     * @param out output array
     * @param outPos offset for the start of the block in the output array
     * @exception CipherException
     */
    public abstract void decryptOp( byte[] in, int inPos, byte[] out, int outPos )
        throws CipherException;

    /**
     * This is the basic decryption operation for this cipher. This will perform a single
     * block operation on the input array.
     * No padding or blocking operations are employed.
     * @param in input array
     * @exception CipherException
     */
    public byte[] decryptOp( byte[] in )
        throws CipherException
    {
        byte[] b = new byte[in.length];
        decryptOp( in, 0, b, 0 );
        return b;
    }

    public byte[] decodeOp( byte[] in )
        throws CipherException
    { return decryptOp( in ); }




    public void setPadding( BlockPadding padding )
    { this.padding = padding; }

    public BlockPadding getPadding()
    { return padding; }

    public byte[] pad( byte[] value )
        throws CipherException
    {
        if( padding != null ) return padding.pad( value, blockSize() );
        else
        if( value.length % blockSize() == 0 ) return value;
        throw new CipherException( "Data size is not a multiple of block size" );
    }

    public byte[] unpad( byte[] value )
        throws CipherException
    {
        if( padding != null ) return padding.unpad( value );
        else
        if( value.length % blockSize() == 0 ) return value;
        throw new CipherException( "Data size is not a multiple of block size" );
    }



    abstract public void initialize( SecureRandomBase rand, int keySize )
        throws CipherException;

    public void initialize()
    throws CipherException
    {
        initialize( null, 0 );
    }

    public void eraseKeys()
    {
        ByteUtil.setArray( encryptionKeyBytes, (byte)0 );
        ByteUtil.setArray( decryptionKeyBytes, (byte)0 );
    }

    public void finalize()
    {
        eraseKeys();
    }

}
