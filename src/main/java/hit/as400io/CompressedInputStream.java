/*
 * Reads a stream of length-prefixed blocks, as produced by CompressedOutputStream, and serves
 * their contents through the PrefetchInputStream read methods, which call fill whenever the buffer
 * is used up. Each block is either stored as is or compressed; a compressed block goes to the
 * expander, and its expanded bytes are served.
 */
package hit.as400io;

import hit.as400compression.Compressor;
import hit.as400compression.LzssCompressor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class CompressedInputStream extends PrefetchInputStream {
    public Compressor expander = null;


    public CompressedInputStream(InputStream source, Compressor expander) {
        super(source);
        this.expander = expander;
    }

    public CompressedInputStream(InputStream source) {
        super(source);
        this.expander = new LzssCompressor();
    }


    public synchronized void fill() throws IOException {
        if (position >= limit) {
            limit = position = 0;

                // 3-byte block header: high bit flags a compressed block, the other 23 bits give its size
                int b1 = source.read();
                int b2 = source.read();
                int b3 = source.read();
                // A missing third header byte is treated as end of stream: limit stays 0, so read
                // returns -1. Example: the header 0x80 0x01 0x00 means a compressed block of 256
                // bytes.
                if (b3 != -1) {
                    boolean compressed = (b1 & 0x80) != 0;
                    int blockSize = ((b1&0x7F) << 16) | (b2 << 8) | b3;
                    // Grows the buffer when a block is larger than it.
                    if (blockSize > buffer.length) {
                        buffer = new byte[blockSize];
                    }
                    int count = 0;
                    // A source read can return fewer bytes than asked, so this loops until the
                    // whole block is in, appending at limit.
                    for (int remaining = blockSize; remaining > 0; remaining -= count) {
                        count = source.read(buffer, limit, remaining);
                        if (count == -1) {
                            throw new EOFException("CompressedInputStream.fill - The stream ended unexpectedly, this is probably due to a trasmission error.");
                        }
                        limit += count;
                    }

                    if (compressed) {
                        // The expander's output replaces the buffer, so limit becomes the expanded
                        // length.
                        buffer = expander.expand(buffer, 0, limit);
                        limit = buffer.length;
                    }       
                }

        }
    }
}
