/*
 * Sends each buffered block as a framed record: a three-byte big-endian length, then either the
 * compressor's output (when that is shorter) or the raw bytes. The inherited write methods call
 * this flush whenever the buffer fills, so every full buffer becomes one record, and close ends
 * the stream with a record for whatever is still buffered.
 */
package hit.as400io;

import hit.as400compression.Compressor;
import hit.as400compression.LzssCompressor;

import java.io.IOException;
import java.io.OutputStream;

public class CompressedOutputStream extends BlockOutputStream {
    public Compressor compressor = null;
    /**
     * Total of raw bytes before compression; the inherited written counts only payload bytes, not
     * the three header bytes.
     */
    public int writtenUncompressed = 0;


    public CompressedOutputStream(OutputStream target) {
        super(target);
        compressor = new LzssCompressor();
    }

    public CompressedOutputStream(OutputStream target, Compressor compressor) {
        super(target);
        this.compressor = compressor;
    }

    public CompressedOutputStream(OutputStream target, Compressor compressor, int bufferSize) {
        super(target, bufferSize);
        this.compressor = compressor;
    }


    public synchronized void flush() throws IOException {
        if (count > 0) {
            if (count > kMaxBufferSize) {
                throw new IOException("CompressedOutputStream - buffer is too big ("+count+" bytes).");
            }
            writtenUncompressed += count;
            byte[] compressed = compressor.compress(buffer, 0, count);
            // Compressed output is sent only if it is strictly shorter than the block. The top bit
            // of the first header byte marks it, which leaves 23 bits for the length. For example,
            // 1000 compressed bytes get the header 0x80 0x03 0xE8, and an uncompressed 4096-byte
            // block gets 0x00 0x10 0x00.
            if (compressed != null && compressed.length < count) {
                // send compressed
                int length = compressed.length;
                int b2 = (length >> 16)&0x000000FF;
                int b3 = (length >>  8)&0x000000FF;
                int b4 = (length      )&0x000000FF;
                target.write(0x80|b2);
                target.write(b3);
                target.write(b4);
                target.write(compressed);
                written += compressed.length;

            }
            else {
                // send original
                int b2 = (count >> 16)&0x000000FF;
                int b3 = (count >>  8)&0x000000FF;
                int b4 = (count      )&0x000000FF;
                target.write(b2);
                target.write(b3);
                target.write(b4);
                target.write(buffer, 0, count);
                written += count;
            }
            count = 0;
        }
        target.flush();
    }
}
