/*
 * Holds one server reply packet in a byte array and serves it as a byte stream. receivePacket
 * waits until a DataInputStream is present, reads a 4-byte big-endian length word and then the
 * rest of the packet, and expands the body into a new buffer when the header flags it as
 * compressed. The read methods then consume from position up to length, multi-byte reads are
 * big-endian, and the peek methods read at absolute offsets without moving position. close marks
 * the packet consumed and hands the stream to a parent instance, waking a thread blocked in that
 * parent's receivePacket.
 */
package hit.as400sql;

import java.io.DataInputStream;
import java.io.IOException;

public class As400InputStream extends java.io.InputStream
{
  /**
   * Only the first length bytes are valid, and position indexes the next unread byte; the read
   * methods keep position between 0 and length.
   */
  private byte[]    buffer = null;
  private int       length = 0;
  private int       position = 0;
  private boolean   closed = false;
  /**
   * receivePacket waits while this is null, and setStream fills it and notifies.
   */
  public DataInputStream stream = null;

  private As400InputStream parent = null;

  public As400InputStream() throws IOException
  {
    
  }

  /**
   * A null array leaves length 0, so the first read already reports end of data.
   */
  public As400InputStream(byte[] b) throws IOException
  {
	buffer = b;
    if ( buffer != null )
      length = buffer.length;
  }

  /**
   * Copies the unread rest without advancing position, and returns null rather than an empty array
   * when nothing is left; with length 10 and position 6 it returns bytes 6 to 9.
   */
  public synchronized byte[] getCurrBytes ()
  {
    if ( length <= position )
      return null;

    byte[] b = new byte[length - position];
    System.arraycopy(buffer, position, b, 0, length - position);
    
    return b;
  }

  /**
   * Masking returns 0 to 255, so byte -1 reads as 255 and -1 can mean end of data.
   */
  public synchronized int read() throws IOException
  {
    if ( position == length)
      return -1;
    else
      return buffer[position++] & 0xFF;
  }

  public synchronized int curpos()
  {
    return position;
  }

  /**
   * Copies no more than remains: with 3 bytes left and len 8 it copies 3 and returns 3. A len
   * below 1 returns 0 even at the end.
   */
  public synchronized int read(byte[] b, int offset, int len)
     throws IOException
  {
    if ( len < 1 || position == length )
      return ( len < 1 ) ? 0 : -1;
    else
    {
      if ( len > length - position )
        len = length - position;
      
      System.arraycopy(buffer, position, b, offset, len);
      position += len;
      return len;
    }
  }

  public synchronized int skipByte(int len) throws IOException
  {
    return skipBytes (1);
  }

  /**
   * Clamps the skip to the bytes left and returns the count skipped; it returns 0, never -1, at
   * the end.
   */
  public synchronized int skipBytes(int len) throws IOException
  {
    if ( len < 1 || position == length )
      return 0;
    else
    {
      if ( len > length - position )
        len = length - position;
      position += len;
      return len;
    }
  }

  public synchronized int available()
  {
    return length - position;
  }

  /** drops the buffer and hands the underlying stream back to the parent */
  public synchronized void close() throws IOException
  {
    // With position equal to length, available gives 0 and read gives -1 afterwards, without
    // touching the dropped buffer.
    position = length;
    buffer = null;

    if (parent != null)
      parent.setStream(this.stream);
    closed = true;
  }

  //--------------- derived methods

  public synchronized void unread(int b) throws IOException 
  {

  }

  public synchronized void skipPacket() throws IOException 
  {
 
  }

  public synchronized byte readByte() throws IOException
  {
    return (byte)readByte1();
  }

  public synchronized short readLsbShort() throws IOException
  {
	  return 0;
  }

  public synchronized int readUnsignedLsbShort() throws IOException
  {
	  return 0;
  }

  public synchronized int readLsbInt() throws IOException
  {
    return 0;
  }

  public synchronized String readFixedString(int dlen) throws IOException
  {
    return new String("");
  }

  public synchronized String readPascalString() throws IOException
  {
    return new String("");
  }



  /**
   * Unlike read, end of data becomes an EOFException, which readByte, readByte1 and readBytes pass
   * on.
   */
  public synchronized int readUnsignedByte() throws IOException
  {
    int i = read();
    if( i < 0 )
    	throw new java.io.EOFException("As400InputStream.readUnsignedByte");
    else
    	return i;
  }

  public synchronized int readUnsignedShort() throws IOException
  {
    int x1 = read();
    int x2 = read();

    // read returns a negative value only at the end, and OR keeps the sign, so one test covers
    // both bytes.
    if ((x1 | x2) < 0)
      throw new java.io.EOFException("As400InputStream.readUnsignedShort");

    return ((x1 << 8) + (x2 << 0));
  }

  public synchronized int readInt() throws IOException
  {
    int i1 = read();
    int i2 = read();
    int i3 = read();
    int i4 = read();
    if ((i1 | i2 | i3 | i4) < 0)
      throw new java.io.EOFException("As400InputStream.readInt");

    // Bytes 0x00 0x00 0x01 0x02 give 258; a first byte of 0x80 or more gives a negative int.
    return ((i1 << 24) + (i2 << 16) + (i3 << 8) + (i4 << 0));
  }

  // second order of business
  public synchronized int readByte1() throws IOException
  {
    return this.readUnsignedByte();
  }

  public synchronized int readByte2() throws IOException
  {
    return this.readUnsignedShort();
  }

  public synchronized int readByte4() throws IOException
  {
    return this.readInt();
  }

  /**
   * Reads one byte at a time, so a short packet throws EOFException after position has already
   * moved past the bytes read.
   */
  public synchronized byte[] readBytes(int len) throws IOException
  {
    int i;
    byte[] b = new byte[len];
    for (i=0; i<len; i++)
      b[i] = (byte) readByte1();
    
    return b;
  }

  /**
   * Uses an absolute offset into buffer and ignores position; pos + 1 must lie inside the array.
   */
  public final synchronized int peekUnsignedShort(int pos)
  {
	return ((buffer[pos] & 0xFF) << 8) +
	 	        (buffer[pos + 1] & 0xFF);
  }
  public final synchronized int peekInt(int pos)
  {
	return ((buffer[pos] & 0xFF) << 24) +
	            ((buffer[pos + 1] & 0xFF) << 16) +
	            ((buffer[pos + 2] & 0xFF) << 8) +
	            (buffer[pos + 3] & 0xFF);
  }

  /** assumes len specifies length in bytes */
  public synchronized String readStringEbcdic(int codePage, int len) throws IOException
  {
    // len counts encoded bytes, not characters.
    byte[] b = this.readBytes(len);
    return new String( CodePageRegistry.nativeToUnicode( codePage, b ) );
  }

  public synchronized void emptyStream () throws IOException
  {
    int i = 0;
    while ( available() > 0 )
    {
      if ( i == 0)
        System.err.println ("Warning, unexpected data: \n");
      System.err.print( "<" + As400Util.toHex( readByte() ) + ">" );
      i++;
    }
    if ( i > 0)
      System.err.println ("unexpected read count: " + i);
  }

  /**
   * read returns all that remains up to len, so this ends after one call, or throws on the second
   * call when fewer than len bytes were left.
   */
  public synchronized void readFully(byte p[], int off, int len) throws IOException
  {
    while ( len > 0 )
    {
       int tmp = read(p, off, len);
       if ( tmp < 0 )
         throw new java.io.EOFException("As400InputStream.readFully - len " + len);

       off += tmp;
       len -= tmp;
    }
  }

  // receive reply from database server
  public synchronized void receivePacket() throws IOException
  {
    receivePacket (null);
  }

  // receive reply from database server
  public synchronized void receivePacket( As400Statement statement) throws IOException
  {
    // Waits on this object's monitor until setStream supplies a stream; an interrupt is logged and
    // the loop waits again.
    while (stream == null)
    {
      try
      {
        wait();
      }
      catch (InterruptedException ie)
      {
        if (statement != null)
          statement.connection.logMessage (
              "TdsInputStream.read - got an exception while sleeping"+", " + ie);
      }
    }
    
    {
    	byte[] b = new byte[4];
    	// The length word counts the whole packet, itself included.
    	stream.readFully(b, 0, 4);
        length =  ((b[0] & 0xFF) << 24) +
                ((b[1] & 0xFF) << 16) +
                ((b[2] & 0xFF) << 8) +
                ( b[3] & 0xFF << 0);
        // Fewer than 4 bytes cannot hold the length word, so the state is cleared and no old
        // packet stays readable.
        if ( length < 4 )
        {
          position = length = 0;
          buffer = null;
          throw new IOException( "Invalid packet length: " + length );
        }
        
        // The length word stays at the front of buffer, so header offsets match packet offsets;
        // length 100 reads 96 more bytes.
        this.buffer = new byte[length];
        System.arraycopy(b, 0, buffer, 0, 4);
        stream.readFully(buffer, 4, length - 4);
        
        boolean isCompressdData = false;        
        // Packets longer than the 0x2C-byte header carry a word at offset 0x18 whose top bit marks
        // a compressed body.
        if ( length > 0x2C )
        {
        	int i = peekInt(0x18);
            isCompressdData = (i & 0x80000000) == 0x80000000;
        }
        
        if( ! isCompressdData || length <= 0x2C )
        {
            if ( statement != null && statement.connection.getLogLevel() >= 4 )
            {
              java.sql.Timestamp now = new java.sql.Timestamp (( new java.util.Date() ).getTime());
              statement.connection.logMessage(now.toString() + "<<< READING " + length + " FROM SERVER...:");
              statement.connection.logMessage ("getServerReply()");
              statement.connection.logMessage ("Received "+length+" bytes:");
              As400Util.logHexBytes (statement.connection, statement, java.sql.DriverManager.getLogWriter(), buffer, length, false);
            }
        }
        else
        {
        	 if ( statement != null && statement.connection.getLogLevel() >= 4 )
             {
               java.sql.Timestamp now = new java.sql.Timestamp (( new java.util.Date() ).getTime());
               statement.connection.logMessage(now.toString() + "<<< READING " + length + " BYTES (COMPRESSED) FROM SERVER...:");
               statement.connection.logMessage ("getServerReply()");
               statement.connection.logMessage ("Received "+length+" bytes:");
               As400Util.logHexBytes (statement.connection, statement, java.sql.DriverManager.getLogWriter(), buffer, length, false);
             }

        	//Decompress
        	if ( length < 0x32 )
        	{
        		// A compressed packet needs 0x32 bytes: the 0x2C header, a 2-byte mode at 0x2C and
        		// a 4-byte expanded length at 0x2E.
        		throw new IOException( "Invalid compressed packet length: " + length );
        	}
        	int mode = peekUnsignedShort(0x2C);
        	if( 0x3832 == mode )
        	{
        		int dataLen = peekInt(0x2E);
        		// compLen is the packet length minus 50 header bytes, and the checks keep 0x28 +
        		// dataLen from overflowing and compLen inside the buffer.
        		int compLen = peekInt(0) - 50;
        		if ( dataLen < 0 || dataLen > Integer.MAX_VALUE - 0x28
        		     || compLen < 0 || compLen > length - 0x32 )
        		{
        			throw new IOException( "Invalid compressed packet header" );
        		}
        		// The expanded packet gets a 0x28-byte header: its own length word, then the 36
        		// header bytes from offset 4; dataLen 300 gives a 340-byte buffer with 340 written
        		// at offset 0.
        		byte[] newB = new byte[0x28 + dataLen];
        		As400Util.intToByteArray(newB.length, newB, 0);

	            System.arraycopy(buffer, 4, newB, 4, 0x24);

	            try
				{
					// Compressed bytes start at 0x32 and expanded data goes from 0x28; a codec
					// failure becomes an IOException carrying only its message.
					RleCodec.decompress(buffer, 0x32, compLen, newB, 0x28, (byte)0x1B);
				}
				catch( Exception e )
				{
					throw new IOException( e.getMessage() );
				}
				buffer = newB;
		        length = buffer.length;
        	}
        	else
        	{
        		throw new IOException( "Unsupport Compression!" );
        	}
        	
        }
        // Reading restarts at offset 0, so the length word is the first thing read.
        position = 0;
    }        
  }

  /**
   * Called from a child's close; notify wakes one thread waiting in receivePacket on this
   * instance.
   */
  private synchronized void setStream(DataInputStream stream)
  {
    this.stream = stream;
    notify();
  }
}
