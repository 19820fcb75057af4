/*
 * Presents a CLOB column value as a java.sql.Clob. The first method that needs the text fetches
 * the LOB bytes through LobBase.retrieveBytes, converts them to a String with the column's
 * dataCcsid, and then keeps that String. Lengths, positions and substrings count characters of
 * that String, with JDBC positions starting at 1. setString and truncate change only the held
 * String, and free drops it so the next call fetches again.
 */
package hit.as400sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public class EntryClob extends LobBase implements Clob {
	/**
	 * Decoded contents; the lengths and offsets below are counted in chars of this string, not in
	 * server bytes.
	 */
	private String text;
	private boolean loaded = false;

	public EntryClob(As400Entry entry) {
		super(entry);
	}

	private void loadText() throws SQLException {
		// Requests the column's maximum size from position 1; the server may send fewer bytes, and
		// only those are decoded.
		byte[] bytes = retrieveBytes(1, (int) super.length());
		// retrieveBytes gives null when the server has no bytes: an empty LOB.
		if (bytes == null)
			bytes = new byte[0];
		text = new String(CodePageRegistry.nativeToUnicode(entry.metadata.dataCcsid, bytes));
		loaded = true;
	}

	public long length() throws SQLException {
		if (!loaded)
			loadText();
		return text.length();
	}

	public String getSubString(long pos, int length) throws SQLException {
		if (!loaded)
			loadText();
		// For the text "hello", pos 2 and length 3 give offset 1 and return "ell". Pos 6 with
		// length 0 returns an empty string.
		long offset = pos - 1;
		int leng = text.length();

		// The substring must lie fully inside the text; an empty one may start right after its end
		// (all of an empty text).
		if (offset < 0 || length < 0 || offset + length > leng || offset > leng)
			throw new As400SqlException("Invalid parameters!");

		if (length > leng - offset)
			length = leng - (int) offset;

		return text.substring((int) offset, (int) offset + length);
	}

	public Reader getCharacterStream() throws SQLException {
		if (!loaded)
			loadText();
		return new StringReader(text);
	}

	public java.io.InputStream getAsciiStream() throws SQLException {
		if (!loaded)
			loadText();
		if (text == null)
			throw new SQLException("EOF");
		try {
			// Each char is encoded as one ISO-8859-1 byte; chars outside that set become the
			// encoder's replacement byte.
			return new ByteArrayInputStream(text.getBytes("ISO8859_1"));
		} catch (UnsupportedEncodingException uee) {
			throw new As400SqlException(uee.getMessage());
		}
	}

	public long position(String pattern, long pos) throws SQLException {
		long offset = pos - 1;
		if (!loaded)
			loadText();
		// pos must point inside the text, so an empty CLOB always throws here.
		if (offset < 0 || offset >= text.length() || pattern == null)
			throw new As400SqlException("Invalid parameters!");

		// indexOf counts from 0, JDBC positions from 1.
		int found = text.indexOf(pattern, (int) offset);
		return found < 0 ? -1 : found + 1;
	}

	public long position(Clob pattern, long pos) throws SQLException {
		if (pattern == null)
			throw new As400SqlException("Invalid parameters!");
		// Reads the whole pattern Clob into a String and searches with it.
		return position(pattern.getSubString(1, (int) pattern.length()), pos);
	}

	public int setString(long pos, String s) throws SQLException {
		if (!loaded)
			loadText();
		if (pos <= text.length() && pos > 0 && s != null) {
			long offset = pos - 1;

			// Text after the inserted string is dropped: "abcdef" with pos 3 and "XY" becomes
			// "abXY", and 2 is returned.
			text = text.substring(0, (int) offset) + s;
			return s.length();
		}
		throw new As400SqlException("Invalid parameters!");
	}

	public int setString(long pos, String str, int offset, int length) throws SQLException {
		if (offset < 0 || length < 0 || str == null || offset + length > str.length())
			throw new As400SqlException("Invalid parameters!");
		// Takes the chars of str from offset to offset+length and writes them with the
		// two-argument setString.
		return setString(pos, str.substring(offset, offset + length));
	}

	public OutputStream setAsciiStream(long pos) throws SQLException {
		// Writing through a stream is not supported.
		throw new SQLException("Not yet support");
	}

	public Writer setCharacterStream(long pos) throws SQLException {
		// Writing through a stream is not supported.
		throw new SQLException("Not yet support");
	}

	public void truncate(long length) throws SQLException {
		// Keeps the first length chars through setString. setString needs length+1 to be at most
		// the current length, so length must be below it.
		setString(length + 1, "");
	}

	// JDBC 4
	public void free() throws SQLException {
		// The next access refetches the bytes and decodes the text again.
		text = null;
		loaded = false;
	}

	public Reader getCharacterStream(long pos, long length) throws SQLException {
		// length is cast to int, and the bounds are checked by getSubString.
		return new StringReader(getSubString(pos, (int) length));
	}
}
