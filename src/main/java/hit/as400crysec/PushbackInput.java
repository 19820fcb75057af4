/*
 * Wraps an input stream with a fixed-size pushback buffer that is filled from its end towards
 * index zero. pos marks the next buffered byte, and pos equal to the buffer length means the
 * buffer is empty. Reads drain buffered bytes before touching the wrapped stream.
 */
package hit.as400crysec;

import java.io.InputStream;

public class PushbackInput extends java.io.FilterInputStream
{

    public byte[] buffer;
    public int pos;

    public PushbackInput( InputStream in, int size )
    {
        super( in );
        buffer = new byte[size];
        // Starting at the end marks the buffer as empty.
        pos = buffer.length;
    }

    public PushbackInput( InputStream in )
    {
        this( in, 1 );
    }


    public synchronized int read()
        throws java.io.IOException
    {
        if( pos < buffer.length )
            return buffer[pos++] & 0xFF;
        return super.read();
    }


    public synchronized int read( byte[]b, int off, int len )
        throws java.io.IOException
    {
        // With 2 buffered bytes and len 5, both are copied first and at most 3 more are read from
        // the wrapped stream.
        int buffered = buffer.length - pos;
        if( buffered >= len )
        {
            System.arraycopy( buffer, pos, b, off, len );
            pos += len;
            return len;
        }
        if( buffered > 0 ) System.arraycopy( buffer, pos, b, off, buffered );
        pos = buffer.length;
        int n = super.read( b, off + buffered, len - buffered );
        // End of the wrapped stream still returns the buffered bytes already copied, and -1 only
        // when none were.
        if( n == -1 ) return buffered == 0 ? -1 : buffered;
        return buffered + n;
    }


    public void unread( int b )
        throws java.io.IOException
    {
        if( pos > 0 ) buffer[--pos] = (byte)b;
        else throw new java.io.IOException( "Not enough room in the pushback buffer" );
    }

    public void unread( byte[] b, int off, int len )
        throws java.io.IOException
    {
        if( pos >= len )
        {
            pos -= len;
            // The block is stored in its original order, so it is read back exactly as passed in.
            System.arraycopy( b, off, buffer, pos, len );
        }
        else throw new java.io.IOException( "Not enough room in the pushback buffer" );
    }

    public void unread( byte[] b )
        throws java.io.IOException
    {
        unread( b, 0, b.length );
    }


    public int available()
        throws java.io.IOException
    {
        return buffer.length - pos + super.available();
    }


    public boolean markSupported()
    {
        return false;
    }

}
