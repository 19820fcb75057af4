/*
 * Shared base for the driver's JDBC objects: each instance takes a sequence number from a
 * class-wide counter when constructed, and keeps its own warning chain and closed flag. close
 * clears the warnings and sets the flag, and checkNotClosed lets subclasses refuse work after
 * that.
 */
package hit.as400sql;

import java.sql.SQLException;

public class ConnectionBase {
	// Protocol types
	public static final int kUnknownProtocol = 0;
	public static final int kSybaseProtocol	= 1;
	public static final int kMicrosoftProtocol = 2;
	public static final int kOracleProtocol = 3;
	public static final int kInformixProtocol = 4;
    public static final int kAs400Protocol = 5;
 
	public int flags = 0;

	private static int objectCount = 0;

	public int objectId; // unique id per object

	/**
	 * Synchronized on the class, so concurrent constructors never get the same id; the first id is
	 * 1.
	 */
	public static synchronized void assignObjectId (ConnectionBase connectionBase) {
		connectionBase.objectId = ++objectCount;
	}

	public java.sql.SQLWarning warnings = null;

	public boolean closed = false;
 
	public int cursorId = 0;
 
	public ConnectionBase () {
		assignObjectId(this);
	}
	
	// *** java.sql.Connection, java.sql.ResultSet, java.sql.Statement, ... (helpers) ***

	public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
		return warnings;
	}

	public void clearWarnings() throws java.sql.SQLException {
		warnings = null;
	}
	public synchronized void close() throws java.sql.SQLException {
		clearWarnings();
		closed = true;
	}
	public synchronized boolean isClosed() {
		return closed;
	}
	/**
	 * Throws SQLException once close has run; nothing in this class sets the flag back.
	 */
	public synchronized void checkNotClosed() throws java.sql.SQLException {
		if (closed)
			throw new SQLException("This object was closed() and cannot be used anymore.", "HY010", -99999);
	}
 }
