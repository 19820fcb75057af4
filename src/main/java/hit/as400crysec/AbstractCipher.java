package hit.as400crysec;

abstract public class AbstractCipher
{

    public AbstractCipher()
        throws CryptoException
    {
        initialize();
    }

    abstract public int blockSize();

    /**
     * Does nothing by default.
     */
    public void setBlockSize( int blockSize )
    {}



    public byte[] encode( byte[] data, int offset, int len )
        throws CryptoException
    {
        byte[] in = new byte[len];
        int k = blockSize();
        byte[] block = new byte[k];
        System.arraycopy( data, offset, in, 0, len );
        if( in.length % k != 0 )
            throw new CryptoException( "Data size is not a multiple of block size" );
        byte[] out = new byte[in.length];
        for( int i = 0; i < in.length; i += k )
        {
            System.arraycopy( in, i, block, 0, k );
            System.arraycopy( encodeOp( block ), 0, out, i, k );
        }
        return out;
    }

    /**
     * This is a utility method, which does not effect the processor state as seen by <code>encodeOp</code>.
     * @return an array with the encrypted value
     * @param value the input array
     */
    public byte[] encode( byte[] value )
        throws CryptoException
    { return encode( value, 0, value.length ); }

    /**
     * This is the basic encryption operation for this cipher.
     * @param value the input array
     */
    abstract public byte[] encodeOp( byte[] value )
        throws CryptoException;




    public byte[] decode( byte[] data, int offset, int len )
        throws CryptoException
    {
        byte[] in = new byte[len];
        int k = blockSize();
        byte[] block = new byte[k];
        System.arraycopy( data, offset, in, 0, len );
        if( in.length % k != 0 )
            throw new CryptoException( "Data size is not a multiple of block size" );
        byte[] out = new byte[in.length];
        for( int i = 0; i < in.length; i += k )
        {
            System.arraycopy( in, i, block, 0, k );
            System.arraycopy( decodeOp( block ), 0, out, i, k );
        }
        return out;
    }

    /**
     * This is a utility method, which does not effect the processor state as seen by <code>decodeOp</code>.
     * @return an array with the decrypted value
     * @param value the input array
     */
    public byte[] decode( byte[] value )
        throws CryptoException
    { return decode( value, 0, value.length ); }

    /**
     * This is the basic decryption operation for this cipher.
     * @param value the input array
     */
    abstract public byte[] decodeOp( byte[] value )
        throws CryptoException;




    abstract public String algName();

    /**
     * Prepares the cipher for use; called from the constructor.
     */
    abstract public void initialize()
        throws CryptoException;

}
