package hit.as400compression;

/**
* A basic compressor/expander class supporting byte buffers
*/
public class Compressor
{
    /**
    * Compresses a buffer from a given offset
    * @param inbuf input buffer
    * @param start offset in the input buffer
    * @param length length of data in input buffer
    * @return compressed data buffer
    */
    public byte[] compress(byte[] inbuf, int start, int length)
    {
        // The base version returns null; subclasses supply the algorithm.
        return null;
    }

    /**
    * Convenience method equivalent to
    * 	<code>compress(inbuf, 0, inbuf.length)</code>
    * @param inbuf input buffer
    * @return compressed data buffer
    */
    public byte[] compress(byte[] inbuf)
    {
        // inbuf must not be null, because its length is read here.
        return compress(inbuf, 0, inbuf.length);
    }

    /**
    * Expands a buffer from a given offset
    * @param inbuf input buffer
    * @param start offset in the input buffer
    * @param length length of data in input buffer
    * @return extracted data buffer
    */
    public byte[] expand(byte[] inbuf, int start, int length)
    {
        // Returns null like compress; subclasses override it.
        return null;
    }

    /**
    * Convenience method equivalent to
    * 	<code>expand(inbuf, 0, inbuf.length)</code>
    * @param inbuf input buffer
    * @return extracted data buffer
    */
    public byte[] expand(byte[] inbuf)
    {
        return expand(inbuf, 0, inbuf.length);
    }
}
