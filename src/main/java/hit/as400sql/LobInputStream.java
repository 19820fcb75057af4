/*
 * Reads a LobBase's bytes as an InputStream, fetching from a 1-based position through
 * retrieveBytes. The stream ends and marks itself closed when reading passes the metadata's
 * maximum size or a null chunk comes back. A fetch error does the same and is rethrown as an
 * IOException. skip only moves the position, available always reports 0 and reset does nothing.
 */
package hit.as400sql;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class LobInputStream extends InputStream
{
	/**
	* the lob obiect
	*/
	private LobBase lob;

	/**
	* offset in the stored object
	*/
	private int offset;

	/**
	* state flag
	*/
	private boolean closed = false;

	/**
	* current position in blob/clob
	*/
	private long position = 1L;

	public LobInputStream(LobBase lob) throws IOException
	{
		this.lob = lob;
		offset = 0;
	}

	public synchronized int read() throws IOException
	{
		if (closed)
			throw new IOException();
		try
		{
			// Positions are 1-based, so the first read fetches byte 1; the position also advances
			// on the read that hits the end.
			byte [] bytes=position > lob.entry.metadata.getMaxSize() ? null : lob.retrieveBytes(position,1);
			++position;
			// A null chunk, or a position past the declared size, means the lob is exhausted.
			if (bytes == null)
			{
				closed = true;
				return -1;
			}
			else
				return bytes[0] & 0xFF;
		}
		catch (SQLException sqle)
		{
			closed = true;
			throw new IOException(sqle.getMessage());
		}
	}

	public synchronized int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException
	{
		if (closed)
			throw new IOException();
		if (off < 0 || off > b.length)
			throw new IndexOutOfBoundsException("off");
		if (len < 0 || off + len > b.length)
			throw new IndexOutOfBoundsException("len");
		if (len == 0)
			return 0;
		try
		{
			byte bytes[]=position > lob.entry.metadata.getMaxSize() ? null : lob.retrieveBytes (position,len);
			if (bytes == null)
			{
				closed = true;
				return -1;
			}
			// A shorter chunk shrinks len, so the return value and the position advance match what
			// actually arrived.
			if (bytes.length < len)
				len = bytes.length;
			System.arraycopy(bytes, 0, b, off, len);
			position += len;
			return len;
		}
		catch (SQLException sqle)
		{
			closed = true;
			throw new IOException(sqle.getMessage());
		}
	}

	public synchronized long skip(long n) throws IOException
	{
		if (closed)
			throw new IOException();
		if (n < 1)
			return 0L;
		// Nothing is fetched; a skip past the end makes the next read end the stream.
		position += n;
		return n;
	}

	public synchronized int available()
	{
		return 0;
	}

	public synchronized void close() throws IOException
	{
		closed = true;
	}

	public void reset() throws IOException
	{
		// do nothing
	}

}
