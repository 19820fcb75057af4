/*
 * Produces text made of the optional prefix characters followed by each source byte as two
 * uppercase hex digits, high digit first; e.g. byte 0x3F reads as '3' then 'F'. The optional
 * length caps how many source bytes are consumed. pendingByte carries a byte between the two calls
 * that return its digits.
 */
package hit.as400io;

import java.io.IOException;
import java.io.InputStream;

public class HexInputStream extends InputStream {
    private InputStream source = null;
    private int remaining = -1;
    private String pendingString = null;
    private int pendingByte = -1;
    private static final int[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
                                             '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};


    public HexInputStream(InputStream source) {
        this(source, null, -1);
    }

    public HexInputStream(InputStream source, String prefix) {
        this(source, prefix, -1);
    }

    public HexInputStream(InputStream source, String prefix, int length) {
        this.source = source;
        this.remaining = length;
        // An empty prefix is dropped, so read never calls charAt on an empty string.
        if (prefix != null && prefix.length() > 0) {
            this.pendingString = prefix;
        }
    }


    public int read() throws IOException {
        if (pendingString != null) {
            char next = pendingString.charAt(0);
            if (pendingString.length() > 1) {
                pendingString = pendingString.substring(1);
            }
            else {
                pendingString = null;
            }
            return next;
        }
        if (pendingByte != -1) {
            // source.read returns 0..255, so the remainder is the low digit; clearing pendingByte
            // makes the next call fetch a new byte.
            int result = HEX_DIGITS[pendingByte%16];
            pendingByte = -1;
            return result;
        }
        // a negative length means no limit on the source bytes
        if (remaining > -1) {
            if (remaining < 1) {
                return -1;
            }
            remaining--;
        }
        pendingByte = source.read();
        if (pendingByte != -1) {
            return HEX_DIGITS[(pendingByte>>4)%16];
        }
        return -1;
    }

    /**
     * Counts one for a low digit still owed, plus two characters for each source byte left under
     * the length limit, or for each byte the source reports when there is no limit.
     */
    public int available() throws IOException {
        int bytesAvailable = (pendingByte != -1) ? 1 : 0;
        bytesAvailable += 2*((remaining == -1) ? source.available() : remaining);
        return bytesAvailable;
    }
}
