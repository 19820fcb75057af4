/*
 * Reads the source in chunks into a private buffer and serves reads from it, refilling only once
 * position has caught up with limit. Every read path refills through fill, and fill only reads
 * when the buffer is drained, so buffered bytes are never overwritten.
 */
package hit.as400io;

import java.io.IOException;
import java.io.InputStream;

public class PrefetchInputStream extends InputStream {
    public InputStream source = null;
    public byte[] buffer = null;
    public int limit = 0;
    public int position = 0;


    public PrefetchInputStream(InputStream source) {
        this(source, 4096);
    }

    public PrefetchInputStream(InputStream source, int bufferSize) {
        this.source = source;
        buffer = new byte[bufferSize];
    }


    /**
     * Resets position and limit first, so a failed source read leaves the buffer empty. Asks for
     * what the source reports as available, capped at the buffer size but at least 4 bytes. At end
     * of input limit becomes -1, and position 0 >= -1 makes the callers report end of stream.
     */
    public void fill() throws IOException {
        if (position >= limit) {
            position = 0;
            limit = 0;
            int count = Math.max(Math.min(source.available(), buffer.length), 4); // request at least 4 bytes
            limit = source.read(buffer, position, count);
        }
    }


    public synchronized int read() throws IOException {
        if (position >= limit) { 
            fill();
            if (position >= limit) {
                return -1;
            }
        }
        return buffer[position++] & 0xFF;
    }

    /**
     * Returns at most what is buffered after one fill, so it can return fewer bytes than asked
     * even before end of input.
     */
    public synchronized int read(byte[] bytes, int offset, int length) throws IOException {
        if (position >= limit) {
            fill();
        }
        if (position < limit) {
            int bytesRead = Math.min(length, limit - position);
            System.arraycopy(buffer, position, bytes, offset, bytesRead);
            position+=bytesRead;
            return bytesRead;
        }
        return -1;
    }

    /**
     * Steps through buffered bytes, refilling as needed, and returns a smaller total if the source
     * ends first.
     */
    public synchronized long skip(long length) throws IOException {
        long total = 0;
        while (total < length) {
            if (position >= limit) {
                fill();
            }
            if (limit <= position) {
                return total;
            }
            int count = limit - position;
            if (count > length - total) count = (int)(length - total);
            position += count;
            total += count;
        }
        return total;
    }

    /**
     * Refills only when the buffer is drained and the source reports bytes waiting.
     */
    public synchronized int available() throws IOException {
        if (position >= limit && source.available() > 0) {
            fill();
        }
        return limit - position;
    }

    public void close() throws IOException {
        source.close();
    }
}
