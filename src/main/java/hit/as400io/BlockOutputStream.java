/*
 * Collects written bytes in a fixed buffer and passes them to the target in a single write
 * whenever the buffer fills or flush is called, and each flush also flushes the target. written
 * totals the bytes handed on, and subclasses can override flush to change how each block is sent.
 */
package hit.as400io;

import java.io.IOException;
import java.io.OutputStream;

public class BlockOutputStream extends OutputStream {
    /**
     * 0x7FFFFF, the largest count that 23 bits can hold; any larger requested buffer size is cut
     * down to it.
     */
    public static final int kMaxBufferSize = 8388607;

    public OutputStream target = null;
    public byte[] buffer = null;
    public int count = 0;
    public int written = 0;


    public BlockOutputStream(OutputStream target) {
        this(target, 4096);
    }

    public BlockOutputStream(OutputStream target, int bufferSize) {
        this.target = target;
        if (bufferSize > kMaxBufferSize) { 
            bufferSize = kMaxBufferSize;
        }
        this.buffer = new byte[bufferSize];
    }


    public synchronized void write(int datum) throws IOException {
        buffer[count++] = (byte)datum;
        if (count == buffer.length) {
            flush();
        }
    }

    /**
     * Copies the bytes in pieces that fit the free space and flushes each time the buffer fills.
     * For example, with an empty 4096-byte buffer, 10000 bytes go out as two flushed blocks of
     * 4096 while 1808 stay buffered.
     */
    public synchronized void write(byte[] bytes, int offset, int length) throws IOException {
        while (length > 0) {
            int chunk = Math.min(buffer.length - this.count, length);
            System.arraycopy(bytes, offset, buffer, this.count, chunk);
            this.count += chunk;
            offset += chunk;
            length -= chunk;
            if (this.count == buffer.length) {
                flush();
            }
        }
    }

    public void write(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }

    public synchronized void flush() throws IOException {
        if (count > 0) {
            target.write(buffer, 0, count);
            written += count;
            count = 0;
        }
        target.flush();
    }

    public void close() throws IOException {
        flush();
        target.close();
    }
}
