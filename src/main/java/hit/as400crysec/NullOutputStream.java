/*
 * An output stream that discards every byte written to it.
 */
package hit.as400crysec;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream
{

    public NullOutputStream() {}

    public void write( int b ) {}

}
