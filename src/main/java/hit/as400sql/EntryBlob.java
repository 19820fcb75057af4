/*
 * Presents a BLOB column value as a java.sql.Blob. The first method that needs the bytes fetches
 * them from the server through LobBase.retrieveBytes and keeps them in lobData. Reads, searches
 * and edits all work on that in-memory copy, and the edits change lobData only. free drops the
 * copy, so the next call fetches it again. Positions follow JDBC and start at 1.
 */
package hit.as400sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

	public class EntryBlob extends LobBase implements Blob {
	/**
	 * Holds the fetched contents; setBytes and truncate replace this array rather than editing it
	 * in place.
	 */
	private byte[] lobData = null;
	/**
	 * Set by loadData and cleared by free; each accessor checks it, so the server is asked once
	 * per load.
	 */
	private boolean loaded = false;

	public EntryBlob(As400Entry entry) {
		super(entry);
	}
	
	/**
	 * Asks for super.length() bytes, which is the column's maximum size from the metadata,
	 * starting at position 1. The server may return fewer, and the array keeps only what it
	 * returned.
	 */
	private void loadData() throws SQLException {
		lobData = retrieveBytes(1, (int) super.length());
		// retrieveBytes gives null when the server has no bytes: an empty LOB.
		if (lobData == null)
			lobData = new byte[0];
		loaded = true;
	}

	/**
	 * Counts the fetched bytes, not the metadata maximum: with a maximum of 1000 and 120 bytes
	 * returned, this gives 120.
	 */
	public long length() throws SQLException {
		if (!loaded)
			loadData();
		return lobData.length;
	}

	public byte[] getBytes(long pos, int length) throws SQLException {
		if (!loaded)
			loadData();
		// JDBC positions are 1-based. Zero bytes may be read right after the end (all of an empty
		// LOB).
		long offset = pos - 1;
		// With 10 bytes, pos 10 and length 1 passes (offset 9, last index 9), and pos 11 with
		// length 1 fails. Pos 11 with length 0 passes and yields an empty array.
		if (offset < 0 || length < 0 || offset + length - 1 >= lobData.length || offset > lobData.length)
			throw new As400SqlException("Invalid parameters!");

		if (!loaded)
			loadData();
		byte[] result = new byte[length];
		System.arraycopy(lobData, (int) offset, result, 0, length);
		return result;
	}

	public InputStream getBinaryStream() throws SQLException {
		try {
			// The stream reads through this Blob; an IOException from building it is rethrown as
			// an As400SqlException.
			return new LobInputStream(this);
		} catch (IOException ioe) {
			throw new As400SqlException(ioe);
		}

	}

	public long position(byte[] pattern, long pos) throws SQLException {
		long offset = pos - 1;
		if (!loaded)
			loadData();
		// pos must point at an existing byte, so an empty BLOB always throws here.
		if (offset < 0 || offset >= lobData.length || pattern == null)
			throw new As400SqlException("Invalid parameters!");

		// indexOf counts from 0, JDBC positions from 1.
		int found = indexOf(lobData, pattern, (int) offset);
		return found < 0 ? -1 : found + 1;
	}

	/**
	 * Tries each start from offset up to the last one where the pattern still fits and returns the
	 * first full match, or -1. For {1,2,3,2,3}, pattern {2,3} and offset 2, start 2 fails and
	 * start 3 matches, so 3 is returned and position gives 4. An empty pattern matches at offset.
	 */
	public static int indexOf(byte[] outerArray, byte[] smallerArray, int offset) {
		for (int i = offset; i <= outerArray.length - smallerArray.length; ++i) {
			boolean found = true;
			for (int j = 0, k = i; j < smallerArray.length; ++j, ++k) {
				if (outerArray[k] != smallerArray[j]) {
					found = false;
					break;
				}
			}
			if (found)
				return i;
		}
		return -1;
	}

	public long position(Blob pattern, long pos) throws SQLException {
		if (pattern == null)
			throw new As400SqlException("Invalid parameters!");
		// Reads the whole pattern Blob into memory and searches with its bytes.
		return position(pattern.getBytes(1, (int) pattern.length()), pos);
	}

	public int setBytes(long pos, byte[] b) throws SQLException {
		if (!loaded)
			loadData();

		// Writing must start at an existing byte, from 1 to lobData.length.
		if (pos <= lobData.length && pos > 0 && b != null && b.length >= 0) {
			long offset = pos - 1;

			// The new array ends at the last written byte, so any bytes after it are dropped. With
			// 10 bytes, pos 3 and 4 new bytes, the result has 6 bytes, and only the first two old
			// ones are kept.
			byte[] result = new byte[(int) offset + b.length];
			System.arraycopy(lobData, 0, result, 0, (int) offset);
			System.arraycopy(b, 0, result, (int) offset, b.length);

			lobData = result;
			return b.length;
		}
		throw new As400SqlException("Invalid parameters!");
	}

	public int setBytes(long pos, byte[] b, int start, int bLength) throws SQLException {
		if (!loaded)
			loadData();
		// Copies bLength bytes of b from start and hands them to setBytes(long, byte[]), which
		// checks the position and does the splice.
		if (bLength >= 0 && start >= 0 && b != null && b.length >= 0 && pos > 0 && pos <= lobData.length && start + bLength <= b.length) {
			byte[] result = new byte[bLength];
			System.arraycopy(b, start, result, 0, bLength);
			return setBytes(pos, result);
		}
		throw new As400SqlException("Invalid parameters!");
	}

	public OutputStream setBinaryStream(long pos) throws SQLException {
		// Writing through a stream is not supported.
		throw new SQLException("Function Not yet support");
	}

	public void truncate(long length) throws SQLException {
		if (!loaded)
			loadData();
		if (length < 0 || length > lobData.length)
			throw new As400SqlException("Invalid parameters!");
		// Keeps the first length bytes; a length equal to the current size leaves the content as
		// it is.
		byte[] newData = new byte[(int) length];
		System.arraycopy(lobData, 0, newData, 0, (int) length);
		lobData = newData;
	}

	// JDBC 4
	public void free() throws SQLException {
		// The next access calls loadData again and refetches the bytes from the server.
		lobData = null;
		loaded = false;
	}

	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		// length is cast to int, and the bounds are checked by getBytes.
		return new java.io.ByteArrayInputStream(getBytes(pos, (int) length));
	}
}
