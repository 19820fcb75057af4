package hit.as400util;

/**
 * write and read share one cursor (bytePos, bitMask), so mixing them on one instance continues
 * from the same position.
 */
public class BitBuffer {
    /*
     * bits are packed into each byte starting with the least
     * significant bit.
     */  
    private byte buf[] = null;
    private int bytePos = 0;
    /**
     * bitMask runs 1 to 128, then becomes 256. The & 0xFF test sees 256 as zero and advances to
     * the next byte on the next bit.
     */
    private int bitMask = 1;
    
    public BitBuffer() {
	buf = new byte[1024]; /* default initial byte buffer size */
	int i = 0;
	while(i < buf.length) {
	    buf[i] = 0;
	    i++;
	}
    }
    
    public BitBuffer(byte buf[]) {
	this.buf = buf;
    }
    
    public BitBuffer(byte buf[], int offset, int length) {
	/* length specifies number of bytes */
	this.buf = new byte[length];
	System.arraycopy(buf, offset, this.buf, 0, length);
    }
    
    /*
     * write the specified number of bits in the given value from right to left 
     */
    public void write(int bitCount, int bits) {
	while(bitCount-- > 0) {
	    if ((bitMask & 0xFF) == 0) { /* next byte */
		bytePos++;
		if (bytePos >= buf.length) { /* expand */
		    // Grows by 2048 bytes, and the new bytes must be zero because write only ORs bits in.
		    byte buf2[] = new byte[buf.length+2048];
		    System.arraycopy(buf, 0, buf2, 0, buf.length);
		    for (int i = buf.length; i < buf2.length; i++) {
			buf2[i] = 0;
		    }
		    buf = buf2;
		}
		bitMask = 1; /* start at lowest bit of next byte */
	    }
	    if ((bits & 1) != 0) {
		buf[bytePos] |= bitMask;
	    }
	    bits >>= 1;
	    bitMask <<= 1;
	}
    }
    
    public int read(int bitCount) {
	int value = 0;
	int bitVal = 1;
	
	while(bitCount-- > 0) {
	    if ((bitMask & 0xFF) == 0) { /* next byte */
		bytePos++;
		bitMask = 1;
	    }
	    // There is no bounds check; reading past the last byte throws
	    // ArrayIndexOutOfBoundsException.
	    if ((buf[bytePos] & bitMask) != 0) {
		value |= bitVal;
	    }
	    bitVal <<= 1;
	    bitMask <<= 1;
	}
	return value;
    }
    
    public int getPosition() {
	// A partly used byte counts as whole. After 8 bits: bytePos 0, bitMask 256, giving 1. After 10
	// bits: bytePos 1, bitMask 4, giving 2.
	return bytePos + (bitMask == 1 ? 0 : 1);
    }
    
    public byte[] toByteArray() {
	int bytesLength = getPosition();
	byte bytes[] = new byte[bytesLength];
	System.arraycopy(buf, 0, bytes, 0, bytesLength);
	return bytes;
    }
}
