/*
 * Represents the one-byte change cipher spec message: output always writes the value 1, and input
 * consumes one byte without checking its value.
 */
package hit.as400crysec.SSL;

import hit.as400crysec.ByteUtil;
import hit.as400crysec.StreamableData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An SSL change cipher spec message.
 */

public class ChangeCipherSpecMessage implements StreamableData {
    public ChangeCipherSpecMessage() {
    }
    
    public void output(OutputStream out) throws IOException {
        out.write(1);
    }

    public void input(InputStream in) throws IOException {
        ByteUtil.inputByte(in);
    }
    
    public int length() {
        return 1;
    }
}
