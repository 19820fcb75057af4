/*
 * Contract for objects written to and read from byte streams that also report a length.
 */
package hit.as400crysec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamableData
{
  public void output(OutputStream os)
    throws IOException;
  public void input(InputStream is)
    throws IOException;
  public int length();
}
