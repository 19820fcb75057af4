package hit.as400sql;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Shared by EntryBlob and EntryClob. The entry's statement and the handle, copied from the entry
 * when the LOB is made, identify the LOB on the server.
 */
public class LobBase {
	public As400Entry entry;
	public int handle;

	public LobBase(As400Entry entry) {
		this.entry = entry;
		this.handle = entry.handle;
	}

	public long length() throws SQLException {
		// The declared maximum size, not the actual content length.
		return entry.metadata.getMaxSize();
	}

	/**
	 * Fetches part of the LOB from the server; offset is 1-based.
	 * Returns null if the server reports no data.
	 */
	public byte[] retrieveBytes(long offset, int length) throws SQLException {
		int maxsize = entry.metadata.getMaxSize();
		if (offset < 1 || offset > maxsize || length < 1)
			throw new SQLException("Invalid parameter.", "HY024", -99999);

		byte[] result = null;
		try {
			entry.statement.openStreams();
			// The server takes a zero-based offset, hence the -1.
			entry.statement.dataStream.retrieveLob(entry.statement.cursorId, handle, (int) offset - 1, length);
			entry.statement.dataStream.send();
			// Checked before the reply length is read.
			if (entry.statement.reply.getServerReply() != 0) {
				entry.statement.throwServerError("[RETRIEVELOB]");
			}
			if (entry.statement.reply.getLobLength() != 0) {
				result = new byte[entry.statement.reply.getLobLength()];
				System.arraycopy(entry.statement.reply.getResultData(), 0, result, 0, result.length);
			}
		}
		catch (IOException ioe) {
			throw new As400SqlException(ioe);
		}
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			// Runs on every path. An IOException on close replaces any exception already thrown.
			try {
				entry.statement.closeStreams();
			}
			catch(IOException ioe) {
				throw new As400SqlException(ioe);
			}
		}
		return result;
	}
}
