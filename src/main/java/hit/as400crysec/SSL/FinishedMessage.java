/*
 * Builds and checks the finished handshake message, whose body is an MD5 hash followed by a SHA
 * hash. The constructor takes both hashes from the connection state for the chosen side. output
 * writes them after a 24-bit length, and input compares the received pair against them, failing
 * the connection on a mismatch.
 */
package hit.as400crysec.SSL;

import hit.as400crysec.SignatureBase;
import hit.as400crysec.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An SSL finished message.
 */

public class FinishedMessage extends HandshakeBody {
    public SslConnectionState state;
    public static int client = 0x434c4e54;
    public static int server = 0x53525652;
    public byte[] shaHash;
    public byte[] md5Hash;
    
    public FinishedMessage(SslConnectionState s, boolean isClient) {
        this.state = s;
        // The fields hold the same array objects as the state, not copies.
        if (isClient) {
            this.md5Hash = state.md5HashClient;
            this.shaHash = state.shaHashClient;
        } else {
            this.md5Hash = state.md5HashServer;
            this.shaHash = state.shaHashServer;
        }
    }
    
    public void output(OutputStream out) throws IOException {
        ByteUtil.output24bit(length() - 3, out);
        out.write(md5Hash);
        out.write(shaHash);
    }
    
    public void input(InputStream in) throws IOException {
        ByteUtil.input24bit(in); // length field
        // Always reads 16 bytes and then 20 bytes, the MD5 and SHA digest sizes, whatever the
        // length field said.
        byte[] receivedMd5 = new byte[16];
        byte[] receivedSha = new byte[20];
        ByteUtil.inputByteArray(receivedMd5, in);
        ByteUtil.inputByteArray(receivedSha, in);
        if (!SignatureBase.bytesEqual(receivedMd5, this.md5Hash) ||
            !SignatureBase.bytesEqual(receivedSha, this.shaHash)) {
            // A mismatch sends a fatal handshake_failure alert and aborts the socket before
            // throwing, so the caller gets the exception after the connection is already aborted.
            state.socket.sendAlert(AlertMessage.fatal,
                                   AlertMessage.handshake_failure);
            state.socket.abort();
            throw new IOException("Incorrect handshake hash: should be " +
                                  toString() +
                                  "; is md5 = " + ByteUtil.toHexString(receivedMd5) +
                                  ", sha = " + ByteUtil.toHexString(receivedSha));
        }
    }
    
    public int length() {
        // Counts the three length bytes as well; with 16- and 20-byte hashes this gives 39, and
        // output writes 36.
        return 3 + this.md5Hash.length + this.shaHash.length;
    }
    
    public String toString() {
        return "md5 = " + ByteUtil.toHexString(this.md5Hash) +
            ", sha = " + ByteUtil.toHexString(this.shaHash);
    }
}
