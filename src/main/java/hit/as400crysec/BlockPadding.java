package hit.as400crysec;

/*
* Base class for padding and unpadding blocks
*/
public abstract class BlockPadding
{
    /**
    * Pads a given data buffer to the designated block size
    */
    public abstract byte[] pad(byte[] data, int blockSize) throws
	CipherException;

    /**
    * Removes padding from a given data buffer
    */
    public abstract byte[] unpad(byte[] data) throws CipherException;

    /*
    * Returns a string representation of the algorithm
    */
    public abstract String algName();
}
