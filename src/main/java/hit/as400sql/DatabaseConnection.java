package hit.as400sql;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
		Purpose:  Logs in to the server and sets up the session: server attributes, library list,
		  packages and isolation level. Also commits or rolls back, and ends the communication.
	*/
	public class DatabaseConnection extends As400Statement
	{
		private String password = null;
		private int commitMode = 0;
    private boolean serverFlagEnabled = true;
    private boolean usrLiblListed = false;
		
/*---------------------------------------------------------------------------------------------*/
  
  
    public DatabaseConnection(As400Connection connection)  throws SQLException {
      super(connection);
    }
    
		
		/**
		 * Order matters: open streams, apply the optional timeout, log in, set attributes, then
		 * the library list and package. The finally block closes the streams even when a step
		 * throws.
		 */
		public synchronized void login(ConnectionInfo info) throws SQLException
		{
			password = info.getProperties().getProperty("password", connection.config.getPassword());
			if(connection.getLogLevel() >= 3)
				connection.logThreadMessage("Database Login, User: "+connection.user+", Password's Length: "+password.length());
			try
			{
				try
				{
					openStreams();
	                // The connection timeout bounds only this setup exchange; it is reset to 0
	                // once setup succeeds.
	                if (connection.connectionTimeout > 0)
                      this.setQueryTimeout(connection.connectionTimeout); //set timeout for connection
					writeLoginRequest();
					readLoginReply();
					// at most two attempts; when the server supports logging, the
					// attributes are sent a second time to turn logging on
					for(int i=0; i<2; i++)
					{
						writeSetAttributes();
						reply.getServerReply();
						if(reply.getClassID()!=0 && reply.getClassID()!=7)
						{
							connection.logTaggedMessage("Warning: unable to set some server attributes.",this);
							System.err.println("Warning: unable to set some server attributes.");
							// A rejected attempt still uses up one of the two tries, and the
							// version flags keep their previous values.
							continue;
						}
					
						connection.relDbName = reply.getRelDbName();
						connection.serverFunctionLevel = reply.getSrvFuncLvl();
						// Example: "V5R2M0" parses to 502, which sets v5r2Supported, v5r1Supported and
						// sqlLogging. A null level gives 405.
						int iVersion = parseVersion(connection.serverFunctionLevel);
						connection.v5r2Supported = iVersion >= 502;
          
          connection.v5r1Supported = iVersion >= 501;
          connection.sqlLogging = iVersion >= 404;
						// Below 404 there is no logging to turn on, so the second pass is skipped.
						if (!connection.sqlLogging)
							break;
					}
          
					if (addLibraryList())
          {
            reply.getServerReply();
            if(reply.getClassID()!=0 && reply.getClassID()!=7)
            {
              System.err.println("Warning: unable to set libraries list.");
            }
          }
          
          if (connection.usePackages) {
            dataStream.setPackage(connection.usePackageLibrary, connection.usePackageName);
            connection.packageSet = true;
          }

          if (connection.connectionTimeout > 0)
            this.setQueryTimeout(0);
				}
					catch(IOException ex)
				{
					throw new As400SqlException(ex);
				}
			}
			finally
			{
				try
				{
					closeStreams();
				}
				catch(IOException ex) {	throw new As400SqlException(ex); }
			}
		}

		
		/**
			Parses a server function level such as "V5R2..." into version*100+release;
			returns 405 if the level is unknown.
		*/
		public int parseVersion(String srvFuncLvl)  {
			if(srvFuncLvl==null)
				return 405;
			
			int i,releaseStart=0,version=0,release=0;
			for(i=1;i<srvFuncLvl.length() && srvFuncLvl.charAt(i)>='0' && srvFuncLvl.charAt(i)<='9';i++);
			// One leading character is skipped before the version digits and one separator after
			// them. If either position holds no digits, parseInt throws NumberFormatException.
			version = Integer.parseInt(srvFuncLvl.substring(1,i));
			releaseStart = ++i;
			for(;i<srvFuncLvl.length() && srvFuncLvl.charAt(i)>='0' && srvFuncLvl.charAt(i)<='9';i++);
			release = Integer.parseInt(srvFuncLvl.substring(releaseStart,i));
			// As a side effect, the version and release numbers are also stored on the connection.
			connection.serverVersion = version;
			connection.serverRelease = release;
			return version*100+release;
		}
				
		private synchronized void writeLoginRequest() throws IOException
		{
			if(connection.getLogLevel() >= 3)
				connection.logThreadMessage("Write: SERVER_LOGIN_ID (0x"+As400Util.toHex(0x7002)+")");

			// == main header ==
			dataStream.writeDummyHeaderLength();
			dataStream.writeByte2(0); // adapter id
			dataStream.writeByte2(0); // commit mode
			dataStream.writeByte4(0); // handle
			dataStream.writeByte4(0); // connection data value
			dataStream.writeByte2(2); // number of template subentries

			// == USER_LOGIN subentry ==
			dataStream.writeByte2(0x7002);
			dataStream.writeByte1(0); // remote sql database
			dataStream.writeByte1(1); // user parameter template subentries
			dataStream.writeEbcdicNoLenParameter(0x1104, connection.user); // user name
			// The password is always sent upper-cased.
			dataStream.writeEbcdicNoLenParameter(0x1105, password.toUpperCase()); // password
	
			// == send header ==
			dataStream.updateHeaderLength();
			dataStream.send();
		}

		private synchronized void readLoginReply() throws SQLException
		{
			if(connection.getLogLevel() >= 3)
				connection.logThreadMessage("Get LOGIN reply");
			try
			{
				buffer.receivePacket();                 // received data to input buffer
				// The login is accepted only with a length of at least 24, reply id 4 and return
				// code 0. Any other reply falls through to the failure with SQLState 08004.
				if(buffer.readByte4() >= 24)  // length
				{
					buffer.skipBytes(12);       // skip remaining bytes of the main header
					if(buffer.readByte2() == 4)  // id
					{
						buffer.skipBytes(2); // template length
						int replyRc = buffer.readByte2();  // return code
						buffer.readByte2();           // number of sub data objects
						if(replyRc == 0)
						{
							buffer.emptyStream(); // throws away everything left in the stream
							return;
						}
					}
				}
			}
			catch(IOException ex)
			{
				throw new As400SqlException(ex);
			}
			if(connection.getLogLevel() >= 3)
				connection.logTaggedMessage("Database login failed",this);
			throw new As400SqlException("Database login failed, please verify userid and password.","08004");
		}

		private synchronized void writeSetAttributes() throws IOException
		{
			if(connection.getLogLevel() >= 3)
				connection.logThreadMessage("Write: SQL_SET_ATTRIBUTES (0x"+As400Util.toHex(0x1F80)+")");

			int count = 0;  // counts parameters and subentries
			dataStream.writeRequestHeader(0xE004, 0x1F80);
			int numberParmsOffset;
			// The parameter count is written as 0 here and patched at numberParmsOffset at the
			// end. Every parameter written below must be matched by count++.
			numberParmsOffset = dataStream.writeRequestTemplate(0xF1000000,1,1,0,0,0,count);

			dataStream.writeEbcdicCCSIDNoLenParameter(0x3802,"2932"); // client ccsid
			count++;
			dataStream.writeEbcdicCCSIDNoLenParameter(0x3803,"1         "); // client type
      count++;
			dataStream.writeByteParameter(0x3805,0xf1); // client features: ALL
      count++;
			dataStream.writeByte2Parameter(0x3807,5);
			count++;
			dataStream.writeByte2Parameter(0x3808,1);
			count++;
			dataStream.writeByte2Parameter(0x3809,0);
			count++;
			dataStream.writeByte2Parameter(0x380A,0);
			count++;
			dataStream.writeByte2Parameter(0x380B,0);
			count++;

			if (connection.useUnqualifiedTableName)
				dataStream.writeByte2Parameter(0x380C,1); // naming
			else
				dataStream.writeByte2Parameter(0x380C,connection.systemNaming ? 1 : 0); // naming
			count++;
			dataStream.writeByte2Parameter(0x380E,commitMode); // commit control mode
			count++;
			dataStream.writeByte2Parameter(0x3823,0); 
			count++;
			// Multiple libraries are sent later by addLibraryList. *USRLIBL is not counted, but it
			// sets usrLiblListed.
			if (countLibraries(connection.libraries) == 1)
			{
				// a single library is sent as an attribute instead of a library list
				StringTokenizer st = new StringTokenizer(connection.libraries," ,");
				String str = st.nextToken();
				dataStream.writeEbcdicCCSIDParameter(0x380F,str.toUpperCase()); 
				str = null;
				count ++;
			}
			dataStream.writeByte2Parameter(0x3811, 1);
			count++;
			dataStream.writeByte2Parameter(0x3806, 1);
			count++;
			dataStream.writeByte2Parameter(0x3804, 0);
			count++;
  
			if (serverFlagEnabled) {
				dataStream.writeByte2Parameter(0x3812,1);
				count++;
			}
			if(connection.sqlLogging) {
				dataStream.writeByteParameter(0x3821, 0xF1); // enable logging
				count++;
			}
	
			dataStream.updateOffsetByte2(count,numberParmsOffset);
			dataStream.updateHeaderLength();
			dataStream.send();
		}

    private synchronized boolean addLibraryList() throws IOException
    {
      String str = null;
      String type;
      int i = 0;
      boolean usrLiblSeen = false;
      int libraryCount = countLibraries(connection.libraries); //count number of libraries
      // Nothing is sent in this case, and false tells the caller not to wait for a reply.
      if((connection.libraries.length() == 0) || (connection.libraries.equals("*USRLIBL")))
      {
        connection.defaultSchema = connection.user; //For getCatalogs to find user catalog
        return false;
      }
      if(connection.getLogLevel() >= 3)
        connection.logThreadMessage("Write: NDB_ADD_LIBRARY_LIST (0x"+As400Util.toHex(0x180C)+")");
  
      // == send header ==
      dataStream.writeRequestHeader(0xE005, 0x180C);
  
      dataStream.writeRequestTemplate(0xF0000000,1,1,0,0,0,1);
  
      int lengthOffset = dataStream.currentOffset();
      dataStream.writeByte4(0); // length, updated below
      dataStream.writeByte2(0x3813);
      dataStream.writeByte2(connection.ccsid);
      int countOffset = dataStream.currentOffset();
      // Example: "A,*USRLIBL,B" gives i = 3 with usrLiblSeen set, so the count is patched to 2.
      dataStream.writeByte2(libraryCount);
      StringTokenizer st = new StringTokenizer(connection.libraries," ,");
      connection.defaultSchema = null;
  
      while(st.hasMoreTokens())
      {
        str = st.nextToken().trim().toUpperCase();
        if(str.equals("*USRLIBL")) { //Is it USRLIBL ?
          usrLiblSeen = true;
        }
        else
        {
          // Without *USRLIBL, the first library is typed "C" and the rest "L". With it, libraries
          // before *USRLIBL are typed "F" and those after it "L".
          if (!usrLiblListed)
            type = (i == 0? "C" : "L"); //first as Default and rest as Library
          else
            type = usrLiblSeen ? "L" : "F";
        
          dataStream.writeStringEbcdic(type); //Type
          dataStream.writeByte2(str.length());
          dataStream.writeStringEbcdic(str);
          // defaultSchema holds the first real library in the list.
          if (connection.defaultSchema == null) connection.defaultSchema = str;
        }
        i++;
      }
  
      dataStream.updateOffsetByte2(usrLiblSeen ? (i-1) : i,countOffset);
  
      // The 4-byte length counts from the length field itself through the last library entry.
      dataStream.updateOffsetByte4(dataStream.currentOffset()-lengthOffset,lengthOffset);
  
      dataStream.updateHeaderLength();
      dataStream.send();
      return true;
    }
		/**
		 * Once usrLiblListed is set here, it stays set; nothing in this class clears it.
		 */
		private synchronized int countLibraries(String libs){
			String str = null;
			int i = 0;
      
			StringTokenizer st = new StringTokenizer(libs," ,");
			while(st.hasMoreTokens())
			{
				str = st.nextToken().trim();
        if (str.equalsIgnoreCase("*USRLIBL"))
          usrLiblListed = true;
        else
				  i++;
			}
			return i;
		}

		public synchronized void endTransaction(boolean commit) throws SQLException
		{
			try
			{
				try
				{
					openStreams();
					// Holdability is sent only to V5R2 or later servers; older servers get -9999.
					if (connection.v5r2Supported)
						dataStream.writeEndTransactionRequest(commit, connection.getHoldability());
					else
						dataStream.writeEndTransactionRequest(commit, -9999);
					if(reply.getServerReply()!=0)
						throw new SQLException(reply.getFirstLevelText(),reply.getSqlState(),reply.getClassRC());
				}
					catch(IOException ex)
				{
					throw new As400SqlException(ex);
				}
			}
			finally
			{
				try
				{
					closeStreams();
				}
				catch(IOException ex) {	throw new As400SqlException(ex); }
			}
		}
    
    
    /**
     * The level is mapped inside the request. An unmapped level throws HY024 after the header has
     * been written, and the finally block still closes the streams.
     */
    public synchronized void doSetIsolationLevel(int level) throws SQLException {
			if (connection.getLogLevel() >= 3)
				connection.logThreadMessage("doSetIsolationLevel("+level+")");
			try
			{
				try
				{
					openStreams(); 
          dataStream.writeRequestHeader(0xE004, 0x1F80);
          dataStream.writeRequestTemplate(0xf2000000,1,1,0,0,0,1);
          dataStream.writeByte2Parameter(0x380E, DatabaseConnection.toIsolationCode(level));
					dataStream.updateHeaderLength();
					dataStream.send();
					if(reply.getServerReply() != 0)
						throw new SQLException(reply.getFirstLevelText(), reply.getSqlState(), reply.getClassRC());
				}
					catch(IOException ex)
				{
					throw new As400SqlException(ex);
				}
			}
			finally
			{
				try
				{
					closeStreams();
				}
				catch(IOException ex) {	throw new As400SqlException(ex); }
			}
		}
    
	/**
		Maps a JDBC transaction isolation level to the server's code.
	*/
	public static int toIsolationCode(int level) throws SQLException
  {
		// REPEATABLE_READ and SERIALIZABLE both map to code 3.
		if (level == Connection.TRANSACTION_READ_UNCOMMITTED)
			return 2;
		if (level == Connection.TRANSACTION_READ_COMMITTED)
			return 1;
		if (level == Connection.TRANSACTION_REPEATABLE_READ)
			return 3;
		if (level == Connection.TRANSACTION_SERIALIZABLE)
			return 3;
		if (level == Connection.TRANSACTION_NONE)
			return 0;
		throw new SQLException("Invalid Transaction Isolation Level","HY024",-99999);
	}

		
		/**
		 * No reply is read after END_COMMUNICATION is sent.
		 */
		public synchronized void endCommunication() throws SQLException
		{
			if(connection.getLogLevel() >= 3)
				connection.logThreadMessage("Write: END_COMUNICATION (0x"+As400Util.toHex(0x1FFF)+")");
			try
			{
				try
				{
					openStreams();
					dataStream.writeRequestHeader(0xE004, 0x1FFF);
					dataStream.writeRequestTemplate(0,0,0,0,0,0,0);
					dataStream.updateHeaderLength();
					dataStream.send();
				}
				catch(IOException ex)
				{
					throw new As400SqlException(ex);
				}
			}
			finally
			{
				try
				{
					closeStreams();
				}
				catch(IOException ex) {	throw new As400SqlException(ex); }
			}
		}
	}
