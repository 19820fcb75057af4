package hit.as400sql;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Prepared statement for an As400 connection. It prepares the SQL once, keeps one As400Parameter
 * per marker, and encodes each value as the parameter's declared SQL type requires.
 */
public class As400PreparedStatement extends As400Statement implements PreparedStatement
{
    public As400ResultSetMetaData resultMetaData  = null;
    public As400ResultSetMetaData parameterMetaData  = null;
    /**
     * Trimmed SQL text, rewritten by nativeSQL when escape processing is on.
     */
    public String          	sql         = null;
    /**
     * Number of ? markers found outside quotes and comments.
     */
    public int         parameterCount = 0;
    /**
     * Holds As400Parameter objects, with parameter index i at position i-1.
     */
    public Vector          	parameters  = new Vector();
    /**
     * Set only by the descriptor-only constructor. Such a statement has no cursor and sends no LOB
     * data.
     */
    public boolean     describeOnly    = false; 

    public As400PreparedStatement(As400Connection connection) throws SQLException
    {
        super(connection);
    }

    /**
     * Construct a prepared statement that only describes its parameters.
     * @param   connection  Connection object.
     * @param   metaData    Result set meta data containing parameter descriptors.
     **/
    public As400PreparedStatement(As400Connection connection, As400ResultSetMetaData metaData) throws SQLException 
    {
        // No SQL is prepared and no cursor is allocated; the descriptors alone fill the parameter
        // list.
        super(connection);
        describeOnly = true;
        try
        {
            setParameterDescriptors(metaData);
        }
        catch (IOException e)
        {
            throw new As400SqlException(e);
        }
    }

    /**
     * Construct a prepared statement ready for execution.
     * @param   connection  Connection object.
	 * @param	sql			Sql statement to prepare. 
     **/
    public As400PreparedStatement(As400Connection connection, String sql) throws SQLException 
    {
    	this(connection, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }
    
    public As400PreparedStatement (As400Connection connection, int type,int concurrency) throws SQLException
    {
    	super(connection,type,concurrency);
    	
    }

    /**
     * Construct a prepared statement ready for execution.
     * @param   connection  Connection object.
	 * @param	sql			Sql statement to prepare. 
     **/
    public As400PreparedStatement(As400Connection connection, String sql, int type, int concurrency) throws SQLException 
    {
        this(connection, type,concurrency);
        // The marker count is taken from the trimmed text before nativeSQL rewrites it, so escape
        // clauses are scanned as written.
        this.sql = sql.trim();
        this.parameterCount = countParameterMarkers();
        
        if (escapeProcessing == true)
        	this.sql = connection.nativeSQL(this.sql);
         
        try
        {
                try  
                {      
                        resultSet = null;
                        pendingResultSets = 0;
                 
                        openStreams();
                
                // The cursor is allocated before the prepare request names it. The descriptor-only
                // constructor never allocates one.
                cursorId = connection.allocateCursor();
                  createRPB(connection.packageSet);
                boolean isQuery;
                // Only the leading keyword decides the statement kind. Text starting with SELECT
                // or WITH, in any case, is prepared as a query and gets result metadata; any other
                // leading text is prepared as a non-query.
                String upper =  this.sql.toUpperCase();
                if( upper.startsWith("SELECT") || upper.startsWith("WITH"))
                {
                	isQuery = true;	
                	this.fromTableName = As400Statement.extractFromTable(this.sql);
                }
                else
                	isQuery = false;
                
              // Queries and other statements are prepared with different option flags.
              dataStream.prepare(cursorId, this.sql, isQuery ? -2004877312 : -2105540608);
              
             sendQuery();
             // A nonzero reply is always fatal here; unlike execute, conversion warnings are not
             // excused.
             if (reply.getServerReply() != 0)
                 throwServerError("[PREPDESC]");
            
           // Without a parameter format in the reply no descriptors are set, the parameters vector
           // stays empty, and checkParameterIndex rejects every index.
           if (reply.parmFormatReturned())
           {
           	
               setParameterDescriptors(new As400ResultSetMetaData(
                   new As400InputStream(reply.getParmFormat()), 
	               connection.convertCcsid65535, connection.ccsid, connection.sqlLogging));
               
           }
            // resultMetaData is set only for queries. getMetaData returns null otherwise, and the
            // SELECT path in execute reads it.
            if (isQuery)
            {
	            	resultMetaData = new As400ResultSetMetaData(
	                    new As400InputStream(reply.getFormatData()), 
	                    connection.convertCcsid65535, connection.ccsid, connection.sqlLogging); 
            }
                } 
                catch (IOException e)
                {
                    throw new As400SqlException(e);
                } 
                catch (SQLException e)
                {
                    throw e;
                }
                finally
                {
                    // The streams are closed on every path, including after server errors thrown
                    // inside the try.
                    closeStreams();
                }
        }
        catch (IOException e)
        {
            // This outer handler catches an IOException raised by closeStreams in the finally
            // block, which the inner handlers cannot reach.
            throw new As400SqlException(e);
        }
    
    }

    public synchronized void finalize() throws Throwable
    {   super.finalize();}
    
    /**
     * This builds one As400Parameter per descriptor column, with column i at parameter index i.
     * Entries at those indexes are replaced, and entries beyond the column count are left as they
     * were.
     */
    public void setParameterDescriptors(As400ResultSetMetaData paramFormat) throws SQLException, IOException
    {
        int i;
        for (i=1; i<=paramFormat.getColumnCount(); ++i)
        {
        	int columnType = paramFormat.getColumnType(i);
        	int ccsid;
        	// Binary parameters keep their own CCSID; all others use the connection's.
        	if (columnType == Types.BINARY ||
						columnType == Types.VARBINARY ||
						columnType == Types.LONGVARBINARY)
        		ccsid = paramFormat.getColumnCcsid(i);
        	else
        		ccsid = connection.ccsid;
            As400Parameter par = new As400Parameter(i, paramFormat.getColumnType(i), 
            		paramFormat.getNativeType(i), paramFormat.getFieldLength(i), paramFormat.getScale(i), paramFormat.getPrecision(i),  
            		ccsid, paramFormat.getParmType(i), paramFormat.getLobLocator(i),
                    paramFormat.getParameterClassName(i), paramFormat.getColumnTypeName(i), 
                    paramFormat.isNullable(i) == ResultSetMetaData.columnNullable, paramFormat.getLobMaxLength(i));
            par.signed = paramFormat.isSigned(i);
            setParameter(i, par);
        }
    }

    /**
     * Indexes are 1-based. Growing the vector with setSize leaves null slots for indexes not yet
     * filled.
     */
    public void setParameter(int index, As400Parameter par)
    {
        // Expand parameter list as needed.
        if (parameters.size() < index)
            parameters.setSize(index);
        parameters.setElementAt(par, index-1);
    }

    /**
     * Executes the SQL statement in this PreparedStatement object.
     *
     * @return  A ResultSet object that contains the data produced by the
     *          query; never null.
     **/
    public ResultSet executeQuery() throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("executeQuery()");        
        // A statement that yields no result set has still run on the server before this throws.
        if (execute())
            return resultSet;
        else
            throw new As400SqlException("PreparedStatement.executeQuery - No result sets were produced by '"+sql+"'");
    }

    /**
     * Executes the SQL statement in this PreparedStatement object.
     *
     * @return  The update count reported by the server.
     *
     * @exception SQLException If a result set is produced.
     **/
    public int executeUpdate() throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("executeUpdate()");
        // The statement has likewise already run, and any result set has been opened, when this
        // throws.
        if (! execute())
            return updateCount;
        else
            throw new As400SqlException("PreparedStatement.executeUpdate - No update counts were produced by '"+sql+"'");
    }

    /**
     * Executes the SQL statement in this PreparedStatement object.
     *
     * @return   True if the first result is a ResultSet, false otherwise.
     **/
    public boolean execute() throws SQLException
    {
        if (connection.getLogLevel()
            >= 2)
            connection.logMessage("execute()");
            // reset and recordOperation run before any stream is opened, so they happen even when
            // the sends below fail.
            reset();
            connection.recordOperation();
        try
        {
        try
        {
            // updateCount stays -1 unless a non-query finishes without a result set.
            updateCount = -1;
            
            resultSet = null;
            pendingResultSets = 0;
            openStreams();

            // A cursor left open by the previous execution is closed before new values are sent.
            closeOpenedCursor();
            
            // If there are any parameter markers in this sql statement
            if (parameters.size() > 0)
            {
                // Send the parameter values if they are not linked yet or fetchEnabled is set.
                if ( (rpbLinked == false) || (fetchEnabled==true) ) 
                {
                	dataStream.sendParameters(cursorId, parameters, connection.sqlLogging);
                    // After the first send the values count as linked, and later executions skip
                    // sendParameters until fetchEnabled is set again. This block clears
                    // fetchEnabled.
                    rpbLinked = true;
                    fetchEnabled = false;
                }
            }
            
            // respond accordingly depending upon the statement type
                if (resultMetaData != null) 
                {
                	// This branch is entered for every statement prepared as a query, text
                	// starting with SELECT or WITH, which has resultMetaData.
                	// Servers without v5r2Supported get no holdability value.
                	if (connection.v5r2Supported)
                      dataStream.sendOpen(cursorId,
                             getMaxFetchRows(
                                  resultMetaData.getRowSize(), getMaxRows(), 	
                                  resultMetaData.hasLobColumns()),
                                  parameters, connection.sqlLogging, connection.getHoldability()); 
                    else
                     	  dataStream.sendOpen(cursorId,
                     	       getMaxFetchRows(
                    	              resultMetaData.getRowSize(), getMaxRows(), 	
                    	              resultMetaData.hasLobColumns()),
                    	              parameters, connection.sqlLogging, -9999);  // -9999: no holdability option
                     
                    sendQuery();
                    
                    boolean serverCursorClosed = false;
                    // A conversion warning is not treated as an error. An end-of-data reply means
                    // the open worked but no rows came back; the result set is then built with its
                    // server cursor marked closed instead of throwing.
                    if (reply.getServerReply() != 0 && (!isConversionWarning()))
                    {
                    	if (isEOFReply())
                    		serverCursorClosed = true;
                    	else
                        	throwServerError("[OPENDESCFETCH]");
                    }
                    cursorOpen = true;
                    resultSet = new AS400ResultSet(this, resultMetaData, 
                    	getMaxRows(), reply.getResultData(), serverCursorClosed, connection.sqlLogging);
                    return true;
                } 
                else
                { // else it is an insert/delete/update
                	   dataStream.sendExecute(cursorId, parameters, 
                          -2113929216, connection.sqlLogging);
                  
                    sendQuery();
                    int serverReply;
            
                    // serverReply keeps the code even when it is only a conversion warning,
                    // because createGeneratedKeys receives it.
                    if ((serverReply = reply.getServerReply()) != 0
                        && (! isConversionWarning()))
                    { // if there is an error
                        throwServerError("[EXECUTE]");
                    }
                    // Generated keys are built only when autoGenKeyMode is 1 and the connection
                    // has v5r2Supported set.
                    if (autoGenKeyMode == RETURN_GENERATED_KEYS && connection.v5r2Supported)
                    {
                    	 createGeneratedKeys(serverReply);
                    	  
                    }
                    // When the reply reports result sets, the first is opened here and
                    // pendingResultSets is left holding how many remain after it. Example: a
                    // reported count of 3 leaves 2.
                    pendingResultSets = reply.getResultSetCount();
                    if (pendingResultSets > 0) {
                    	cursorOpen = true;

                    	pendingResultSets--; 
                    	// The open request goes out with send() rather than sendQuery(), and the
                    	// checks that follow read the reply it leaves.
                    	dataStream.resetBuffer();
                    	 dataStream.openDescribe(cursorId);
                
                    	dataStream.send();
                
                    	if (reply.getServerReply() != 0)
                    		throwServerError("[OPENDESC]");
                    } 
                    // A data format in the reply makes this execution return a result set even
                    // though the statement was not prepared as a query.
                    if (reply.dataFormatReturned())
                    {
                    	  cursorOpen = true;
                    As400ResultSetMetaData metaData = 
                    	new As400ResultSetMetaData(new As400InputStream(reply.getFormatData()), 
                    	           connection.convertCcsid65535, connection.ccsid, connection.sqlLogging); 
                		resultSet = new AS400ResultSet(this, metaData, 
                		getMaxRows(), reply.getResultData(), false, connection.sqlLogging);
                	return true;
                	} 
                    	else { // else it is an insert/delete/update
                    		// This row count is the value executeUpdate returns.
                    		updateCount = reply.getRowCount();
                    		return false;
                }
            }
        }
        catch (IOException e)
        {
            throw new As400SqlException(e);
        } 
        catch (SQLException e)
        {
            throw e;
        }
        finally
        {
            closeStreams();
        }
        }
        catch (IOException e)
        {
            // This outer handler catches an IOException raised by closeStreams in the finally
            // block.
            throw new As400SqlException(e);
        }
    }


    /**
     * Clears the current parameter values immediately.
     * @exception SQLException If an error occurs.
     **/
    public void clearParameters() throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("clearParameters()");
        // Only value state is dropped. Descriptors, sqlType and the registered flag survive, so a
        // parameter last set to null keeps registered = true.
        As400Parameter par;
        for (int i=0; i<parameters.size(); ++i)
        {
            par = (As400Parameter)parameters.elementAt(i);
            par.outBuffer  = null;
            par.dataStream = null;
            par.charStream = null;
            par.sqlTranslated = false;
            par.bytes = null;
        }
    }
    
    /**
     * Sets the designated parameter to SQL NULL.
     *
     * @param   parameterIndex  Index for parameter.
     * @param   sqlType         SQL type for parameter as declared in java.sql.Types.
     *
     * @exception SQLException If the index is not valid.
     **/
    public void setNull(int parameterIndex, int sqlType) 
    	throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setNull("+parameterIndex+","+sqlType+")");
        checkParameterIndex(parameterIndex);
        // sqlType only picks the setter; the parameter's declared type stays as it is.
        setObject(parameterIndex, null, sqlType, 0);
    }
    
    /** 
     * Sets the designated parameter to a boolean value, sent as 1 or 0.
	 *
     * @param   parameterIndex    Index for parameter.
     * @param   value             Input value.
     *
     * @exception SQLException If an error occurs.
     **/
    public void setBoolean(int parameterIndex, boolean value) 
    	throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setBoolean("+parameterIndex+","+value+")");
        checkParameterIndex(parameterIndex);
        setBooleanInternal(parameterIndex,value,false); 
    }

    private void setBooleanInternal(int parameterIndex, boolean value, boolean registerOut) 
    	throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setBoolean("+parameterIndex+","+value+","+registerOut+")");
        checkParameterIndex(parameterIndex);
        // true and false travel as the shorts 1 and 0, so a CHAR parameter receives the text 1 or
        // 0.
        setShortInternal(parameterIndex,(short)(value?1:0),registerOut);
    }

    /**  
     * Sets the designated parameter to a byte value.

     * @param   parameterIndex    Index for parameter.
     * @param   x   Input value.
     *
     * @exception SQLException If an error occurs.
     **/
    public void setByte(int parameterIndex, byte x) 
    	throws SQLException
    {
    if (connection.getLogLevel() >= 2)
        connection.logMessage("setByte("+parameterIndex+","+x+")");
    checkParameterIndex(parameterIndex);
    setByteInternal(parameterIndex, x, false);
    }

    private void setByteInternal(int parameterIndex, byte x, boolean registerOut) throws SQLException
    {
    if (connection.getLogLevel() >= 2)
        connection.logMessage("setByte("+parameterIndex+","+x+","+registerOut+")");
    checkParameterIndex(parameterIndex);
    // Let setShort do the work.
    setShortInternal(parameterIndex, x, registerOut);
    }

  /**  
   * Sets the designated parameter to java.sql.Types.SMALLINT or the equivalent SQL types.

    * @param   parameterIndex    Index for parameter.
    * @param   x   Input value.
    *
    * @exception SQLException If an error occurs.
    **/
    public void setShort(int parameterIndex, short x) 
   		throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setShort("+parameterIndex+","+x+")");
        checkParameterIndex(parameterIndex);
        setShortInternal(parameterIndex,x,false);
    }

    private void setShortInternal(int parameterIndex, short x, boolean registerOut) throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setShort("+parameterIndex+","+x+","+registerOut+")");
        checkParameterIndex(parameterIndex);
        try
        {
            As400Parameter par = (As400Parameter)parameters.elementAt(parameterIndex-1);
            // registerOut marks the parameter registered without writing a value. setObject uses
            // it for null inputs, and the previous outBuffer is left in place.
            if (registerOut)
            {
                par.registered   = true;
            }
            else
            {
                par.registered = false;
                // Any declared type other than SMALLINT hands the value to the setter for that
                // type, which runs its own index check and logging and then returns. Only SMALLINT
                // falls through to the binary write.
                switch(par.getSqlType()) 
                {
                    case Types.LONGVARCHAR:
                    case Types.CHAR:
                    case Types.VARCHAR:
                    	setString(parameterIndex, String.valueOf(x));
                        return;
                    case Types.NUMERIC:
                        setNumericInternal(parameterIndex, BigDecimal.valueOf(x));
                        return;
                    case Types.DECIMAL:
                        setBigDecimal(parameterIndex, BigDecimal.valueOf(x));
                        return;
                    case Types.INTEGER:
                        setInt(parameterIndex, x);
                        return;
                    case Types.SMALLINT:
                    	break;
                    case Types.REAL:
                        setFloat(parameterIndex, x);
                        return;
                    case Types.DOUBLE:
                        setDouble(parameterIndex, x);
                        return;
                   default:
                        throwUnsupportedType("setShort", parameterIndex);
                }
                DataOutputStream dos;
                par.outBuffer   = new ByteArrayOutputStream(2);
                dos = new DataOutputStream(par.outBuffer);
                // The value is written big-endian in two bytes, so -2 becomes FF FE.
                dos.writeShort(x);
            }
            par.sqlTranslated = true;
            parameters.setElementAt(par,parameterIndex-1);
        }
        catch (IOException e)
        {
            throw new As400SqlException(e);
        }
    }


   /**  
     * Sets the designated parameter to java.sql.Types.INTEGER or the equivalent SQL types.

     * @param   parameterIndex    Index for parameter.
     * @param   x   Input value.
     *
     * @exception SQLException If an error occurs.
     **/
    public void setInt(int parameterIndex, int x) 
    	throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setInt("+parameterIndex+","+x+")");
        checkParameterIndex(parameterIndex);
        setIntInternal(parameterIndex,x,false);
    }

    private void setIntInternal(int parameterIndex, int x, boolean registerOut) throws SQLException
    {     
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setInt("+parameterIndex+","+x+","+registerOut+")");
        checkParameterIndex(parameterIndex);
        try
        {
            As400Parameter par = (As400Parameter)parameters.elementAt(parameterIndex-1);
            if (registerOut)
            {
                par.registered = true;
            }
            else
            {
                par.registered = false;
                switch(par.getSqlType()) 
                {
                    case Types.LONGVARCHAR:
                    case Types.CHAR:
                    case Types.VARCHAR:
                    	setString(parameterIndex, String.valueOf(x));
                        return;
                    case Types.NUMERIC:
                        setNumericInternal(parameterIndex, BigDecimal.valueOf(x));
                        return;
                    case Types.DECIMAL:
                        setBigDecimal(parameterIndex, BigDecimal.valueOf(x));
                        return;
                    case Types.INTEGER:
                    	break;
                    case Types.SMALLINT:
                        // The cast keeps the low 16 bits: 70000 becomes 4464, and 40000 becomes
                        // -25536.
                        setShort(parameterIndex, (short)x);
                        return;   
                    case Types.REAL:
                        setFloat(parameterIndex, x);
                        return;                
                    case Types.DOUBLE:
                        setDouble(parameterIndex, x);
                        return;
                    default:
                        throwUnsupportedType("setInt", parameterIndex);
                 }
                DataOutputStream dos;
                par.outBuffer   = new ByteArrayOutputStream(4);
                dos = new DataOutputStream(par.outBuffer);
                // The value is written as four bytes, big-endian, so 1 becomes 00 00 00 01.
                dos.writeInt(x);
            }
            par.sqlTranslated = true;
            parameters.setElementAt(par,parameterIndex-1);
        }
        catch (IOException e)
        {
            throw new As400SqlException(e);
        }
    }

   /**  
    * Sets the designated parameter to a long value.

    * @param   parameterIndex    Index for parameter.
    * @param   x   Input value.
    *
    * @exception SQLException If an error occurs.
    **/
    public void setLong(int parameterIndex, long x) 
    	throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setLong("+parameterIndex+","+x+")");
        checkParameterIndex(parameterIndex);
        setLongInternal(parameterIndex,x,false);
    }

    private void setLongInternal(int parameterIndex, long x, boolean registerOut) throws SQLException
    {     
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setLong("+parameterIndex+","+x+","+registerOut+")");
        checkParameterIndex(parameterIndex);
        try
        {
            As400Parameter par = (As400Parameter)parameters.elementAt(parameterIndex-1);
            if (registerOut)
            {
                par.registered = true;
            }
            else
            {
                par.registered = false;
                switch(par.getSqlType()) 
                {
                	case Types.LONGVARCHAR:
                	case Types.CHAR:
                	case Types.VARCHAR:
                        setString(parameterIndex, String.valueOf(x));
                        return;
                    case Types.NUMERIC:
                        setNumericInternal(parameterIndex, BigDecimal.valueOf(x));
                        return;
                    case Types.DECIMAL:
                        setBigDecimal(parameterIndex, BigDecimal.valueOf(x));
                        return;
                    case Types.INTEGER:
                        setInt(parameterIndex, (int)x);
                        break;   
                    case Types.SMALLINT:
                        setShort(parameterIndex, (short)x);
                        return;   
                    case Types.REAL:
                        // A long above 2^24 can lose low digits as a float, so 16777217 arrives as
                        // 16777216.
                        setFloat(parameterIndex, x);
                        return;
                    case Types.DOUBLE:
                        setDouble(parameterIndex, x);
                        return;
                    default:
                        throwUnsupportedType("setLong", parameterIndex);
                }
                DataOutputStream dos;
                par.outBuffer   = new ByteArrayOutputStream(4);
                dos = new DataOutputStream(par.outBuffer);
                dos.writeInt((int)x);
            }
            par.sqlTranslated = true;
            parameters.setElementAt(par,parameterIndex-1);
        }
        catch (IOException e)
        {
            throw new As400SqlException(e);
        }
    }

   /** 
    * Sets the designated parameter to java.sql.Types.REAL or the equivalent SQL types.

    * @param   parameterIndex    Index for parameter.
    * @param   x   Intput value.
    *
    * @exception SQLException If an error occurs.
    **/
    public void setFloat(int parameterIndex, float x) 
    	throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setFloat("+parameterIndex+","+x+")");
        checkParameterIndex(parameterIndex);
        setFloatInternal(parameterIndex,x,false);
    }

    private void setFloatInternal(int parameterIndex, float x, boolean registerOut) throws SQLException
    {     
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setFloat("+parameterIndex+","+x+","+registerOut+")");
        checkParameterIndex(parameterIndex);
        try
        {
            As400Parameter par = (As400Parameter)parameters.elementAt(parameterIndex-1);
            if (registerOut)
            {
                par.registered = true;
            }
            else
            {
                par.registered = false;
                switch(par.getSqlType()) 
                {
                	case Types.LONGVARCHAR:
                	case Types.CHAR:
                	case Types.VARCHAR:
                        setString(parameterIndex, String.valueOf(x));
                        return;
                    case Types.NUMERIC:
                        // new BigDecimal(float) widens to the exact binary value. 0.1f becomes
                        // 0.100000001490116119384765625 before it is rounded to the parameter's
                        // scale.
                        setNumericInternal(parameterIndex, new BigDecimal (x));
                        return;
                    case Types.DECIMAL:
                        setBigDecimal(parameterIndex, new BigDecimal (x));
                        return;
                    case Types.INTEGER:
                        setInt(parameterIndex, (int)x);
                        return;   
                    case Types.SMALLINT:
                        // A float-to-int cast truncates toward zero and saturates at the int
                        // range, and the short cast then keeps the low 16 bits. Example: 40000.9f
                        // becomes 40000, then -25536.
                        setShort(parameterIndex, (short)(int)x);
                        return;   
                    case Types.REAL:
                        break;
                    case Types.DOUBLE:
                        setDouble(parameterIndex, x);
                        return;   
                    default:
                        throwUnsupportedType("setFloat", parameterIndex);
                }
                DataOutputStream dos;
                par.outBuffer   = new ByteArrayOutputStream(4);
                dos = new DataOutputStream(par.outBuffer);
                // IEEE single precision, written as four bytes big-endian.
                dos.writeFloat(x);
            }
            par.sqlTranslated = true;
            parameters.setElementAt(par,parameterIndex-1);
        }
        catch (IOException e)
        {
            throw new As400SqlException(e);
        }
    }

   /**  Sets the designated parameter to java.sql.Types.DOUBLE or the equivalent SQL types.
    * @param   parameterIndex    Index for parameter.
    * @param   x   Input value.
    *
    * @exception SQLException If an error occurs.
    **/
    public void setDouble(int parameterIndex, double x) 
    	throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setDouble("+parameterIndex+","+x+")");
        checkParameterIndex(parameterIndex);
        setDoubleInternal(parameterIndex,x,false);
    }

    private void setDoubleInternal(int parameterIndex, double x, boolean registerOut) throws SQLException
    {     
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setDouble("+parameterIndex+","+x+","+registerOut+")");
        checkParameterIndex(parameterIndex);
        try
        {
            As400Parameter par = (As400Parameter)parameters.elementAt(parameterIndex-1);
            if (registerOut)
            {
                par.registered = true;
            }
            else
            {
                par.registered = false;
                switch(par.getSqlType()) 
                {
                	case Types.LONGVARCHAR:
                	case Types.CHAR:
                	case Types.VARCHAR:
                        setString(parameterIndex, String.valueOf(x));
                        return;
                    case Types.NUMERIC:
                        setNumericInternal(parameterIndex, new BigDecimal (x));
                        return;
                    case Types.DECIMAL:
                        setBigDecimal(parameterIndex, new BigDecimal (x));
                        return;
                    case Types.INTEGER:
                        // (int) truncates toward zero and saturates, so 3.9 becomes 3 and 1e10
                        // becomes 2147483647.
                        setInt(parameterIndex, (int)x);
                        return;   
                    case Types.SMALLINT:
                        setShort(parameterIndex, (short)(int)x);
                        return;   
                    case Types.REAL:
                        setFloat(parameterIndex, (float)x);
                        return;                   
                    case Types.DOUBLE:
                        break;
                    default:
                        throwUnsupportedType("setDouble", parameterIndex);
                }
                DataOutputStream dos;
                par.outBuffer   = new ByteArrayOutputStream(8);
                dos = new DataOutputStream(par.outBuffer);
                // IEEE double precision, written as eight bytes big-endian.
                dos.writeDouble(x);
            }
            par.sqlTranslated = true;
            parameters.setElementAt(par,parameterIndex-1);
        }
        catch (IOException e)
        {
            throw new As400SqlException(e);
        }
    }
    
    /**
     * Sets the designated parameter to java.sql.Types.DECIMAL or the equivalent SQL types.
     *
     * @param   parameterIndex    Index for parameter.
     * @param   x   Input value.
     *
     * @exception SQLException If an error occurs.
     **/
    
    public void setBigDecimal(int parameterIndex, BigDecimal x) 
    	throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setBigDecimal("+parameterIndex+","+x+")");
        checkParameterIndex(parameterIndex);
        
        try
        {
            As400Parameter par = (As400Parameter) parameters.elementAt(parameterIndex - 1);
            // A null value only marks the parameter registered and writes nothing. A non-null
            // value is converted according to the declared type.
            if (x != null)
            {
                par.registered   = false;
                switch(par.getSqlType()) 
                {
                	case Types.LONGVARCHAR:
                	case Types.CHAR:
                	case Types.VARCHAR:
                        setString(parameterIndex, x.toString());
                        return;
                    case Types.NUMERIC:
                    	 setNumericInternal(parameterIndex, x );
                        return;
                    case Types.DECIMAL:
                    	break;
                    case Types.INTEGER:
                        setInt(parameterIndex, x.intValue());
                        return;                   
                    case Types.SMALLINT:
                        setShort(parameterIndex, (short)x.intValue());
                        return; 
                    case Types.REAL:
                        setFloat(parameterIndex, x.floatValue());
                        return;                 
                    case Types.DOUBLE:
                        setDouble(parameterIndex, x.doubleValue());
                        return;     
                    default:
                        throwUnsupportedType("setBigDecimal", parameterIndex);
                }
                // Scale the BigDecimal to the correct number of decimal places.
                BigDecimal scaledToSize = x.setScale(par.scale, BigDecimal.ROUND_HALF_UP);

                // Convert the BigDecimal into a string of digits with implied decimal.
                String number = scaledToSize.movePointRight(scaledToSize.scale()).abs().toString();

                // Pad the string of digits with leading zeros until is is as wide
                // as the parameter.
                while (number.length() < par.precision) number = "0" + number;

                // Reject a number that is wider than the parameter.
                if (number.length() > par.precision)
                    throwValueOutOfRange(parameterIndex);

                // Convert string to packed decimal and write it to the Rowdata.
                byte[] packed = As400Util.toPackedBytes(number, scaledToSize.signum());
                // Example with scale 2 and precision 5: -12.345 rounds half-up to -12.35, becomes the
                // digits 1235, pads to 01235, and is packed with sign -1. 123456.7 gives 12345670,
                // eight digits, and is rejected as out of range. par.precision is compared with the
                // digit count, and the sign travels separately through signum.
                DataOutputStream dos = new DataOutputStream (par.outBuffer  = new ByteArrayOutputStream(packed.length));
                dos.write(packed);
              }
            else
            {
                par.registered   = true;
            }
            par.sqlTranslated = true;
            parameters.setElementAt(par,parameterIndex-1);
        }
        catch (IOException e)
        {
            throw new As400SqlException(e);
        }
    }

    /**
     * Sets the specified parameter to the specified String value,
     * converted to the parameter's SQL type.
     *
     * @param   parameterIndex  The parameter index.
     * @param   s               The String value.
     **/
    public void setString(int parameterIndex, String s) 
    	throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setString("+parameterIndex+")");
        checkParameterIndex(parameterIndex);
        try
        {
            DataOutputStream dos;
            As400Parameter par = (As400Parameter)parameters.elementAt(parameterIndex-1);
            // A null value only marks the parameter registered; the earlier outBuffer is left
            // unchanged.
            if (s == null)
            {
                par.registered       = true;
            }
            else
            {
                par.registered       = false;
                byte[] data;
                int length;
                switch(par.getSqlType()) 
                {
                    case Types.LONGVARCHAR:
                    case Types.VARCHAR:
                        // The layout is a two-byte length, the converted bytes, then zero bytes up
                        // to par.precision, all counted in bytes after conversion to par.ccsid.
                        // Example with precision 10 and 4 converted bytes: 00 04, the 4 bytes, then 6
                        // zeros, 12 bytes in all. When the bytes reach or exceed par.precision,
                        // exactly par.precision bytes are written and the length field holds
                        // par.precision.
                        par.outBuffer   = new ByteArrayOutputStream(par.byteLength);
                        dos = new DataOutputStream(par.outBuffer);          
                        data = CodePageRegistry.unicodeToNative(par.ccsid, s.toCharArray());
						// Pad to the parameter length.
						length = par.precision - data.length;
						// If the string is too long, write the maximum
						// possible number of characters.
						dos.writeShort((length>0? data.length: par.precision));
						dos.write(data, 0, (length>0? data.length: par.precision));
						// If the string is too short, pad it.
						if (length > 0) dos.write(new byte[length]);
						break;
                    case Types.CHAR:
                        par.outBuffer   = new ByteArrayOutputStream(par.byteLength);
                        dos = new DataOutputStream(par.outBuffer);            
                        // There is no length field here. The converted bytes are cut or padded to
                        // byteLength, and the padding is blanks converted to the parameter's CCSID
                        // rather than zeros. Example: byteLength 6 and 2 converted bytes give
                        // those bytes plus 4 blanks.
                        data = CodePageRegistry.unicodeToNative(par.ccsid,s.toCharArray());
						// Pad to the parameter length.
						length = par.byteLength - data.length;
						// If the string is too long, write the maximum
						// possible number of characters.
						dos.write(data, 0, (length>0? data.length: par.byteLength));
						// If the string is too short, pad it with blanks.
						if (length > 0) dos.write(CodePageRegistry.unicodeByteToNative(par.ccsid, As400Util.blankBytes(length)));
						break;                     
                    // Text for a numeric type is parsed first. A NumberFormatException becomes an
                    // As400SqlException through the handler below.
                    case Types.NUMERIC:
                        setNumericInternal(parameterIndex, new BigDecimal(s));
                        return;
                    case Types.DECIMAL:
                        setBigDecimal(parameterIndex, new BigDecimal(s));
                        return;
                    case Types.INTEGER:
                        setInt(parameterIndex, Integer.parseInt(s));
                        return;
                    case Types.SMALLINT:
                        // The text is parsed as an int and then cut to 16 bits, so "70000" becomes
                        // 4464; text beyond the int range fails parsing.
                        setShort(parameterIndex, (short)Integer.parseInt(s));
                        return;
                    case Types.REAL:
                        setFloat(parameterIndex, Float.valueOf(s));
                        return;
                    case Types.DOUBLE:
                        setDouble(parameterIndex, Double.valueOf(s));
                        return;
                    // Date.valueOf accepts only yyyy-[m]m-[d]d. Any other text raises
                    // IllegalArgumentException, which the NumberFormatException handler below does
                    // not catch.
                    case Types.DATE:
                    	this.setDate(parameterIndex, Date.valueOf(s));
                    	break;
                    case Types.TIME:
                    	this.setTime(parameterIndex, Time.valueOf(s));
                    	break;
                    case Types.TIMESTAMP:
                    	this.setTimestamp(parameterIndex, Timestamp.valueOf(s));
                    	break;
                    // LOB text is converted to the parameter's CCSID here, and setBytes then
                    // writes it to the server at once.
                    case Types.BLOB:
                    case Types.CLOB:
                    	setBytes(parameterIndex, CodePageRegistry.unicodeToNative(par.ccsid, s.toCharArray()));
                    	break;
                    default:
                        throwUnsupportedType("setString", parameterIndex);  
                                      		
                 	}
            }
            par.sqlTranslated = true;
            parameters.setElementAt(par,parameterIndex-1);
        }
        catch(NumberFormatException e)
        {
        	throw new As400SqlException (e);
       
        }
        catch (IOException e)
        {
            throw new As400SqlException(e);
        }
    }

    /**
     * Sets the designated parameter to a byte array.
     *
     * @param   parameterIndex  Index for parameter.
     * @param   t               Input value.
     *
     * @exception SQLException If an error occurs.
     **/
    public void setBytes(int parameterIndex, byte[] t) 
    	throws SQLException
    {
    	if (connection.getLogLevel() >= 2)
    		connection.logMessage("setBytes("+parameterIndex+")");
    	checkParameterIndex(parameterIndex);

    	try
    	{
    		byte[] data;
    		int length;
    		As400Parameter par = (As400Parameter)parameters.elementAt(parameterIndex-1);
    		DataOutputStream dos;

    		if (t == null)
    		{
    			par.registered = true;
    		}
    		else
    		{
    			par.registered = false;
    			switch(par.getSqlType())
    			{
    			case Types.LONGVARBINARY:
    			case Types.VARBINARY:
    			case Types.LONGVARCHAR:
    			case Types.VARCHAR:
    				// This uses the same layout as VARCHAR text: a two-byte length, the data cut
    				// to par.precision, then zero padding. No CCSID conversion is applied to the
    				// bytes.
    				data = t;
    				// Pad to the parameter length.
    				length = par.precision - data.length;
    				par.outBuffer   = new ByteArrayOutputStream(par.byteLength);
    				dos = new DataOutputStream(par.outBuffer);
    				dos.writeShort((length>0? data.length: par.precision));
    				dos.write(data, 0, (length>0? data.length: par.precision));
    				// If the data is too short, pad it.
    				if (length > 0) dos.write(new byte[length]);
    				break;
    			case Types.BINARY:
    			case Types.CHAR:
    				// Fixed-width types are cut or padded to byteLength with zero bytes, even for
    				// CHAR, unlike the blank padding in setString.
    				data = t;		
    				length = par.byteLength - data.length;
    				dos = new DataOutputStream(par.outBuffer = new ByteArrayOutputStream(par.byteLength));
    				dos.write(data, 0, (length>0? data.length: par.byteLength));
    				if (length > 0) dos.write(new byte[length]);
    				break;
    			case Types.BLOB:
    			case Types.CLOB:		
    				// For LOBs the row data holds only the 4-byte locator from the descriptor. The
    				// data itself goes to the server here under that locator, before execute is
    				// called.
    				dos = new DataOutputStream(par.outBuffer = new ByteArrayOutputStream(4));
    				dos.writeInt(par.getLobLocator());
    				try
    				{
    					// The bytes are kept so executeBatch can write them again for each batched
    					// entry.
    					par.bytes = t;
    					// Send the LOB data now unless this statement only describes parameters.
    					if (! describeOnly)
    					{                		
    						// A describeOnly statement has no cursor, so nothing is sent for it;
    						// only the locator and the bytes are stored.
    						openStreams();          		
    						dataStream.sendLobWrite(cursorId, par.getLobLocator(), par.bytes);
    						dataStream.send();
    						if (reply.getServerReply() != 0)                		
    							throwServerError("[WRITELOB]");
    					}
    				}
    				catch (IOException e)
    				{
    					throw new As400SqlException(e);
    				}
    				finally
    				{
    					// Streams are closed even when the write fails. An IOException from
    					// closing is handled by the outer catch.
    					closeStreams();
    				}   
    				break; 
    			default:
    				throwUnsupportedType("setBytes", parameterIndex);              		
    			}
        		}
    		par.sqlTranslated = true;
    		parameters.setElementAt(par,parameterIndex-1);
    		}
    	catch (IOException e)
    	{
    		throw new As400SqlException(e);
    	}
    }	

    /**
     * Sets the designated parameter to java.sql.Types.DATE or the equivalent SQL types.
     * @param   parameterIndex  Index for parameter.
     * @param   x               Input value.
     *
     * @exception SQLException If an error occurs.
     **/
    public void setDate(int parameterIndex, Date x) throws SQLException
    {
        setDate(parameterIndex, x, null);
    }
    
    /**
     * Sets the designated parameter to java.sql.Types.TIME or the equivalent SQL types.
     * 
     * @param   parameterIndex  Index for parameter.
     * @param   x               Input value.
     *
     * @exception SQLException If an error occurs.
     **/
    public void setTime(int parameterIndex, Time x) throws SQLException
    {
        setTime(parameterIndex, x, null);
    }
    
    /**
     *  Sets the designated parameter to java.sql.Types.TIMESTAMP or the equivalent SQL types.
     * 
     * @param   parameterIndex  Index for parameter.
     * @param   x               Input value.
     *
     * @exception SQLException If an error occurs.
     **/
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
    {
        setTimestamp(parameterIndex, x , null);
    }
    
    /**
     * Sets the designated parameter to the given input stream for 
     * character parameters; LOB parameters get the stream's bytes directly.
     *
     * @param   parameterIndex  Index for parameter.
     * @param   x       Input value.
     * @param   length  The number of bytes.  
     *
     * @exception SQLException If an error occurs.
     **/
    public void setAsciiStream(int parameterIndex,
                               InputStream x,
                               int length) throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setAsciiStream("+parameterIndex+",,length="+length+")");
        checkParameterIndex(parameterIndex);
        As400Parameter par = (As400Parameter)parameters.elementAt(parameterIndex-1);
        if (x == null)
        {
            par.registered   = true;
        }
        else
        {
        	par.registered   = false;
            switch(par.getSqlType()) 
            {
                case Types.LONGVARCHAR:
                case Types.CHAR:
                case Types.VARCHAR:
                    // The stream is not read now. It is kept with length as the byte count, and
                    // outBuffer and any reader are dropped so the stream alone holds the value.
                    par.outBuffer = null;
                    par.dataStream = x;
                    par.streamLength  = length;
                    par.doubleByte = false;
                    par.raw = false;
                    par.charStream = null;
                    break;
                case Types.BLOB:
                case Types.CLOB:
                    try
                    {
                        // LOB types are read at once into a buffer of exactly length bytes and
                        // written through setBytes.
                        byte[] data = new byte[length];
                        x.readNBytes(data, 0, length);
                        setBytes(parameterIndex, CodePageRegistry.unicodeByteToNative(par.ccsid, data));
                        break;
                    }
                    catch (IOException e)
                    {
                        // Only the message of a read failure is kept, not the exception itself.
                        throw new SQLException(e.getMessage());
                    }
                default:
                    throwUnsupportedType("setAsciiStream", parameterIndex);
            }
        }
        par.sqlTranslated = true;
        parameters.setElementAt(par,parameterIndex-1);
    }

    /**
     * Sets the designated parameter to the given input stream of two-byte 
     * characters; LOB parameters get the stream's bytes directly.
     *
     * @param   parameterIndex  Index for parameter.
     * @param   x       Input value.
     * @param   length  The number of bytes, which must be even.  
     *
     * @exception SQLException If an error occurs.
     **/
    public void setUnicodeStream(int parameterIndex,
                               InputStream x,
                               int length) throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setUnicodeStream("+parameterIndex+",,length="+length+")");
        checkParameterIndex(parameterIndex);
        // The even-length check runs before the null check, so an odd length is rejected even for
        // a null stream. Example: 10 bytes hold 5 two-byte characters.
        if (length%2 != 0)
		{
      		throw new SQLException ("The length specified in setUnicodeStream() must be an even number.","42815", -99999);
		}
        As400Parameter par = (As400Parameter)parameters.elementAt(parameterIndex-1);
        if (x == null)
        {
            par.registered   = true;
        }
        else
        {
            par.registered   = false;
            switch(par.getSqlType()) 
            {
                case Types.LONGVARCHAR:
                case Types.CHAR:
                case Types.VARCHAR:
                    par.outBuffer = null;
                    par.dataStream = x;
                    par.streamLength  = length;
                    // doubleByte marks the stream as two bytes per character.
                    par.doubleByte = true;
                    par.raw = false;
                    par.charStream = null;
                    break;
                case Types.BLOB:
                case Types.CLOB:
                    try
                    {
                        byte[] data = new byte[length];
                        x.readNBytes(data, 0, length);
                        setBytes(parameterIndex, CodePageRegistry.unicodeByteToNative(par.ccsid, data));
                        break;
                    }
                    catch (IOException e)
                    {
                        throw new SQLException(e.getMessage());
                    }
                default:
                    throwUnsupportedType("setUnicodeStream", parameterIndex);
            }
        }
        par.sqlTranslated = true;
        parameters.setElementAt(par,parameterIndex-1);
    }
 
    /**
     * Sets the designated parameter to the given binary input stream.
     *
     * @param   parameterIndex  Index for parameter.
     * @param   x       Input value.
     * @param   length  The number of bytes.  
     *
     * @exception SQLException If an error occurs.
     **/
    public void setBinaryStream(int parameterIndex,
                               InputStream x,
                               int length) throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setBinaryStream("+parameterIndex+",,length="+length+")");
        checkParameterIndex(parameterIndex);
        As400Parameter par = (As400Parameter)parameters.elementAt(parameterIndex-1);
        if (x == null)
        {
            par.registered   = true;
        }
        else
        {
            par.registered   = false;
            switch(par.getSqlType()) 
            {
                // Unlike setAsciiStream, raw is set to true for every accepted type, character
                // types included.
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                case Types.LONGVARCHAR:
                case Types.CHAR:
                case Types.VARCHAR:
                    break;
                // Only BLOB is read at once; CLOB is not accepted by this method.
                // As400Util.readFully takes length bytes, and setBytes writes them to the server.
                case Types.BLOB:
                	setBytes(parameterIndex, As400Util.readFully(x, length));
                	return;
                default:
                    throwUnsupportedType("setBinaryStream", parameterIndex);
            }
            par.outBuffer = null;
            par.dataStream = x;
            par.streamLength  = length;
            par.doubleByte = false;
            par.raw = true;
            par.charStream = null;
        }
        par.sqlTranslated = true;
        parameters.setElementAt(par,parameterIndex-1);
   }

    /**
     * Sets the value of the designated parameter with the given object,
     * using the setter that matches the target SQL type.
     *
     * @param   parameterIndex  Index for parameter.
     * @param   x               Input value.
     * @param   targetSqlType   SQL type from java.sql.Types to send to database.
     * @param   subscale        Number of decimal places (not used).
     *
     * @exception SQLException If an error occurs.
     **/
    public void setObject(int parameterIndex,
                          Object x, 
                          int targetSqlType, 
                          int subscale) 
    	throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setObject("+parameterIndex+",Object obj,"+targetSqlType+","+subscale+")");
        checkParameterIndex(parameterIndex);
        // The target type picks the setter, and the parameter's declared type then decides the
        // encoding inside that setter.
        String number = x instanceof Boolean ? (((Boolean)x).booleanValue() ? "1" : "0") : String.valueOf(x);
        try {
        switch(targetSqlType) 
        {
            case Types.BIT:
            case Types.BOOLEAN:
            	// For boolean and numeric types, null goes to the internal setter with registerOut
            	// true, which marks the parameter without converting the dummy value.
            	if(x != null)
            		setBoolean(parameterIndex, ((Boolean)x).booleanValue());
            	else
            		setBooleanInternal(parameterIndex, false, true);
            	break;
			case Types.TINYINT:
     	   	case Types.SMALLINT:
     	   		if(x != null)
     	   			setShort(parameterIndex, new BigDecimal(number).toBigInteger().shortValueExact());
     	   		else
     	   			setShortInternal(parameterIndex, (short)0, true);
     	   		break;
     	    case Types.BIGINT:
     	    	// Numeric targets take any Number or a String, read through its text, or a Boolean as 1 or 0.
     	    	if(x != null)
     	    		setLong(parameterIndex, new BigDecimal(number).toBigInteger().longValueExact());
     	    	else
     	    		setLongInternal(parameterIndex, 0L, true);
     	    	break;
     	   	case Types.LONGVARBINARY:
        	case Types.VARBINARY:
     	   	case Types.BINARY:
				setBytes(parameterIndex, (byte[])x);
				break;
    	    case Types.LONGVARCHAR:
    	    case Types.CHAR:
			case Types.VARCHAR:
    	    	setString(parameterIndex, x != null ? x.toString() : null);
    	    	break;
     	    // Null reaches setNumericInternal and setBigDecimal directly, and both mark the
     	    // parameter registered.
     	    case Types.NUMERIC:
     	    	setNumericInternal(parameterIndex, x != null ? new BigDecimal(number) : null);
     	    	break;
		    case Types.DECIMAL:
     	    	setBigDecimal(parameterIndex, x != null ? new BigDecimal(number) : null);
     	    	break;
     	    case Types.INTEGER:
     	    	if(x != null)
     	    		setInt(parameterIndex, new BigDecimal(number).toBigInteger().intValueExact());
     	    	else 
     	    		setIntInternal(parameterIndex,0,true);
     	    	break;
     	    case Types.FLOAT:
     	    case Types.DOUBLE:
     	    	if(x != null)
     	    		setDouble(parameterIndex, Double.parseDouble(number));
     	    	else
     	    		setDoubleInternal(parameterIndex,0.0,true);
     	    	break;
		    case Types.REAL:
     	    	if(x != null)
     	    		setFloat(parameterIndex, Float.parseFloat(number));
     	    	else
     	    		setFloatInternal(parameterIndex,0.0F, true);
     	    	break;
            case Types.DATE:
            	setDate(parameterIndex, x instanceof String ? Date.valueOf((String)x) : (Date)x);
            	break;
            case Types.TIME:
            	setTime(parameterIndex, x instanceof String ? Time.valueOf((String)x) : (Time)x);
            	break;
            case Types.TIMESTAMP:
            	setTimestamp(parameterIndex, x instanceof String ? Timestamp.valueOf((String)x) : (Timestamp)x);
            	break;    	    
            case Types.BLOB:
            	if (x instanceof byte[]) setBytes(parameterIndex, (byte[]) x); else setBlob(parameterIndex, (Blob) x);
            	break;
            case Types.CLOB:
            	if (x instanceof String) setString(parameterIndex, (String) x); else setClob(parameterIndex, (Clob) x);
            	break;
            // Unlisted types, including OTHER from setObject(int, Object), are sent as the
            // value's text. Null passes as a null value.
            default: 
            	setString(parameterIndex, x != null ? x.toString() : null);
        }
        } catch (ArithmeticException e) { throwValueOutOfRange(parameterIndex); }
    }

    /**
     * Sets the value of the designated parameter with the given object.
     *
     * @param   parameterIndex  Index for parameter.
     * @param   x               Input value.
     * @param   targetSqlType   SQL type from java.sql.Types to send to database.
     *
     * @exception SQLException If an error occurs.
     **/
    public void setObject(int parameterIndex,
                          Object x, 
                          int targetSqlType) 
    	throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setObject("+parameterIndex+",Object obj,"+targetSqlType+")");
        checkParameterIndex(parameterIndex);
        setObject(parameterIndex,x,targetSqlType,0);
    }

    /**
     * Sets the value of the designated parameter with the given object,
     * choosing the SQL type from the object's class. 
     *
     * @param   parameterIndex  Index for parameter.
     * @param   x               Input value.
     *
     * @exception SQLException If an error occurs.
     **/
    public void setObject(int parameterIndex, Object x) 
    	throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setObject("+parameterIndex+",Object obj)");
        checkParameterIndex(parameterIndex);
        // Null keeps OTHER, which setObject turns into a null value through setString.
        int targetSqlType = Types.OTHER;
        if (x != null)
        {
            String type = x.getClass().getName();
            if ("java.lang.Byte".equals(type))
                targetSqlType = Types.TINYINT;
            else if ("java.lang.Short".equals(type))
                targetSqlType = Types.SMALLINT;
            else if (x instanceof Integer)
                targetSqlType = Types.INTEGER;
            else if (x instanceof Long)
                targetSqlType = Types.BIGINT;
            else if (x instanceof Float)
                targetSqlType = Types.REAL;
            else if (x instanceof Double)
                targetSqlType = Types.DOUBLE;
            else if (x instanceof BigDecimal)
                targetSqlType = Types.DECIMAL;
            else if (x instanceof Boolean)
                targetSqlType = Types.BIT;
            else if (x instanceof String)
                targetSqlType = Types.VARCHAR;
            else if (x instanceof byte[])
                targetSqlType = Types.VARBINARY;
            else if (x instanceof Timestamp)
                targetSqlType = Types.TIMESTAMP;
            else if (x instanceof Date)
                targetSqlType = Types.DATE;
            else if (x instanceof Time)
                targetSqlType = Types.TIME;        
            else if (x instanceof Blob)
            	targetSqlType = Types.BLOB;
            else if (x instanceof Clob)
            	targetSqlType = Types.CLOB;
        }
        setObject(parameterIndex,x,targetSqlType,0);
    }

    /**  
	 * Set a numeric object.
     *
     * @param   parameterIndex    Parameter index.
     * @param   x               Input value.
     *
     * @exception SQLException If an error occurs.
     **/
    private void setNumericInternal(int parameterIndex, BigDecimal x) 
    	throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setNumeric("+parameterIndex+","+x+")");
        checkParameterIndex(parameterIndex);
        try
        {
            As400Parameter par = (As400Parameter) parameters.elementAt(parameterIndex - 1);
            if (x != null)
            {
                par.registered   = false;
                switch(par.getSqlType()) 
                {
                	case Types.LONGVARCHAR:
                	case Types.CHAR:
                	case Types.VARCHAR:
                         setString(parameterIndex, x.toString());
                        return;
                    case Types.NUMERIC:
                    	break;
                    case Types.DECIMAL:
                        setBigDecimal(parameterIndex, x);
                        return;
                    case Types.INTEGER:
                        setInt(parameterIndex, x.intValue());
                        return;
                    case Types.SMALLINT:
                        setShort(parameterIndex, (short)x.intValue());
                        return;
                    case Types.REAL:
                        setFloat(parameterIndex, x.floatValue());
                        return;                 
                    case Types.DOUBLE:
	                    setDouble(parameterIndex, x.doubleValue());
	                    return;     
                    default:
                        throwUnsupportedType("setNumeric", parameterIndex);
                }
                // Scale the BigDecimal to the correct number of decimal places.
                BigDecimal scaledToSize = x.setScale(par.scale, BigDecimal.ROUND_HALF_UP);

                // Convert the BigDecimal into a string of digits with implied decimal.
                String number =  scaledToSize.movePointRight(scaledToSize.scale()).abs().toString();
                // Pad the string of digits with leading zeros until is is as wide
                // as the parameter.
                while (number.length() < par.byteLength) number = "0" + number;

                // Reject a number that is wider than the parameter.
                if (number.length() > par.byteLength)
                    throwValueOutOfRange(parameterIndex);

                // Convert string to zoned decimal and write it to the Rowdata.
                byte[] zoned = As400Util.toZonedBytes(number, scaledToSize.signum());
                // Zoned decimal holds one digit per byte, so the digit string is measured against
                // byteLength rather than precision. Example with scale 0 and byteLength 4: 42 becomes
                // 0042, and 12345 is rejected as out of range.
                DataOutputStream dos = new DataOutputStream (par.outBuffer  = new ByteArrayOutputStream(zoned.length));
                dos.write(zoned);
              }
            else
            {
                par.registered   = true;
            }
            par.sqlTranslated = true;
            parameters.setElementAt(par,parameterIndex-1);
        }
        catch (IOException e)
        {
            throw new As400SqlException(e);
        }
    }
    
    public void throwUnsupportedType(String label,int parameterIndex) 
    	throws SQLException
    {
        As400Parameter par = (As400Parameter)parameters.elementAt(parameterIndex-1);
        // The message names the parameter's declared SQL type, so the index must already be valid.
        // The SQLState is 07006.
        String msg = "Parameter #"+parameterIndex+", "+label+"() cannot be used for sql datatype "+java.sql.JDBCType.valueOf(par.getSqlType()).getName();
        throw new As400SqlException (msg, "07006");
    }

    public void throwValueOutOfRange(int parameterIndex) throws SQLException
    {
        // Throw an exception when a parameter value is too big.
        String msg = "Parameter #"+parameterIndex+"'s value is out of range.";
        // SQLState 22003 with vendor code -406.
        throw new SQLException (msg, "22003", -406);
    }

    public void checkParameterIndex(int parameterIndex) 
		throws SQLException
    {
		// Every failure uses SQLState 07001 and vendor code -99999. A statement with no
		// descriptors rejects every index, including 1.
		String sqlState = "07001";
        if (parameters.size() == 0)
            throw new SQLException("The statement requires no parameter.", sqlState, -99999);
        if (parameterIndex < 1)
            throw new SQLException(parameterIndex+" is an invalid parameter index.",sqlState, -99999);
        if (parameterIndex > parameters.size())
        {
            String msg = "Parameter #"+parameterIndex+" is invalid, the statement has "+
				parameters.size()+" parameter(s).";
            throw new SQLException (msg, sqlState, -99999);
		}
    }


    /**
     * Retrieves the parameter at the specified place.
     **/
    public As400Parameter getParameter(int parameterIndex) 
    	throws SQLException
    {
        checkParameterIndex(parameterIndex);
        return (As400Parameter)parameters.elementAt(parameterIndex-1);
    }
    
    public void replaceParameter(As400Parameter param, int parameterIndex)
    {
    	// There is no index check here, and unlike setParameter the vector never grows. An index
    	// outside 1..size makes Vector throw ArrayIndexOutOfBoundsException.
    	parameters.setElementAt(param, parameterIndex-1);

    }
    public  void addBatch() throws SQLException
    {
    	// Only text starting with UPDATE, DELETE or INSERT is accepted, and the check runs before
    	// anything is queued.
    	String upperSql = sql.trim().toUpperCase();
    	if( upperSql.startsWith("UPDATE") || upperSql.startsWith("DELETE") || upperSql.startsWith("INSERT")  )
    	;
    	else
    	throw new SQLException("The prepared statement is not a valid update statement for batch operations");
    	if (batch == null)
    		batch = new Vector();   	
    	// The vector holding the current values moves into the batch. The statement continues with
    	// clones of each parameter, whose values clearParameters then drops, so every entry needs
    	// its values set again.
    	Vector temp = parameters;
    	batch.add(parameters);
    	parameters = new Vector();
    	// setSize matches the length first so that setElementAt can fill every slot.
    	parameters.setSize(temp.size());
    	for(int i = 0; i < temp.size(); i++)
    	{
    		As400Parameter par = (As400Parameter) ((As400Parameter)temp.elementAt(i)).clone();
    		parameters.setElementAt(par, i);
    	}
    	this.clearParameters();
    }
    public  int[] executeBatch() throws SQLException
    {
    	if (batch == null)
    		throw new SQLException("No batch statement was added");
    	
    	// One update count per entry, in the order the entries were added.
    	int counts[] = new int[batch.size()];
    	for(int i = 0; i < batch.size(); i++)
    	{
    		// Each entry's vector becomes the live parameter list in turn, so after the loop
    		// parameters still refers to the last batched entry.
    		this.parameters = (Vector)batch.get(i);
    		for(int j = 0; j < parameters.size(); j++)
    		{
    			As400Parameter par  = (As400Parameter)parameters.elementAt(j);
    			// Resend LOB data that was kept with the batched parameters.
    			if ( (par.getSqlType() == Types.BLOB || par.getSqlType() == Types.CLOB)  && par.bytes != null)
    			{
    				// LOB data is written to the server when it is set, so it is written again
    				// under the locator before each entry runs.
    				setBytes(j+1, par.bytes);
    			}
    		}
    		// If an entry throws, the later entries are never sent, the batch is cleared and a
    		// BatchUpdateException carries the counts of the entries before it.
    		try
    		{
    			counts[i] = this.executeUpdate();
    		}
    		catch (SQLException e)
    		{
    			this.clearBatch();
    			throw new java.sql.BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), java.util.Arrays.copyOf(counts, i), e);
    		}
    	}
    	this.clearBatch();
    	return counts;
    }
	/**
     * Sets the designated parameter to the given character stream.
     *
     * @param   parameterIndex  Index for parameter.
     * @param   x     		Input value.
     * @param   length   Input value.
     * @throws SQLException
     */
    public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setCharacterStream("+parameterIndex+",,length="+length+")");
        checkParameterIndex(parameterIndex);
        As400Parameter par = (As400Parameter)parameters.elementAt(parameterIndex-1);
        if (x == null)
        {
            par.registered   = true;
        }
        else
        {
            par.registered   = false;
            switch(par.getSqlType()) 
            {
                case Types.LONGVARCHAR:
                case Types.CHAR:
                case Types.VARCHAR:
                	break;
                // CLOB text is read now, converted to the parameter's CCSID and written through
                // setBytes. Character types keep the reader for later, with dataStream cleared.
                case Types.CLOB:
                	setBytes(parameterIndex, CodePageRegistry.unicodeToNative(par.ccsid, As400Util.readFully(x, length)));
                	return;
                default:
                    throwUnsupportedType("setCharacterStream", parameterIndex);
            }
                    par.outBuffer = null;
                    par.dataStream = null;
                    par.streamLength  = length;
                    par.doubleByte = false;
                    par.raw = false;
                    par.charStream = x;
        }
        par.sqlTranslated = true;
        parameters.setElementAt(par,parameterIndex-1);
    }
    /** 
     * 	Reference not supported.
     * @param i
     * @param ref
     * @throws SQLException	
     */
    public void setRef(int i, Ref ref) throws SQLException
    {
    	throw  new SQLException ("setRef() is not a supported method");
    }
    
    /**
     * Sets a Blob object as parameter.
	 * 
     * @param parameterIndex
     * @param x
     * @throws SQLException	
     */
    public void setBlob(int parameterIndex, Blob x) throws SQLException 
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setBlob("+parameterIndex+")");
        checkParameterIndex(parameterIndex);
        As400Parameter par = (As400Parameter)parameters.elementAt(parameterIndex-1);
        if (x == null)
        {
            // A null Blob is marked here directly, whatever the declared type.
            par.registered   = true;
            par.sqlTranslated = true;
            parameters.setElementAt(par,parameterIndex-1);
        }
        else
        {
            // Blob positions start at 1. The length is cast to int, so the whole value must fit in
            // one byte array.
            if (par.getSqlType() == Types.BLOB)
            	setBytes(parameterIndex, x.getBytes(1,(int)x.length()));
            else 
            	throwUnsupportedType("setBlob", parameterIndex);
        } 
    }
    /** 
     * 	 Sets a CLOB object as parameter.
     * @param parameterIndex
     * @param x
     * @throws SQLException
     */
    public void setClob(int parameterIndex, Clob x) throws SQLException 
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setBlob("+parameterIndex+")");
        checkParameterIndex(parameterIndex);
        As400Parameter par = (As400Parameter)parameters.elementAt(parameterIndex-1);
        if (x == null)
        {
            par.registered   = true;
            par.sqlTranslated = true;
            parameters.setElementAt(par,parameterIndex-1);
        }       
        else
        {
        	// The Clob text goes through setString, which converts it to the parameter's CCSID and
        	// writes it as a LOB.
        	if (par.getSqlType() == Types.CLOB)
        		setString(parameterIndex, x.getSubString(1, (int)x.length()));
        	else
        		throwUnsupportedType("setClob", parameterIndex);
        }
    }
    /** Sets an Array object as parameter. Not Supported.
     * @param parameterIndex
     * @param x
     * @throws SQLException
     */
    public void setArray(int parameterIndex, Array x) throws SQLException
    {
    	throw  new SQLException ("setArray() is not a supported method");
    }
    
    /**
     * 	Retrieves the description of the columns of the result set this statement produces.
     * 
     * @return	ResultSetMetaData, or null if the statement is not a query
     * @throws SQLException	
     */
    public ResultSetMetaData getMetaData() throws SQLException 
    {
    	// This is null for statements not prepared as queries.
    	return resultMetaData;
    } 
    /**
     * Sets the designated parameter to a java.sql.Date value. If a calendar is given,
     * the value is shifted by the raw offset between the default time zone and the calendar's.
     *
     * @param   parameterIndex  Index for parameter.
     * @param   x	Input value
     * @param   cal Calendar giving the time zone of the value, or null.
     * @exception SQLException If an error occurs.
     **/
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setDate("+parameterIndex+","+x+","+cal+")");
        checkParameterIndex(parameterIndex);
        try
        {
            As400Parameter par = (As400Parameter)parameters.elementAt(parameterIndex-1);
            if (x == null)
            {
                par.registered   = true;
            }
            else
            {
                par.registered   = false;
                switch(par.getSqlType()) 
                {
                	case Types.CHAR:
                    case Types.VARCHAR:
                    case Types.LONGVARCHAR:
                        setString(parameterIndex, x.toString());
                        return;
                    case Types.DATE:
                    	break;
                    default:
                        throwUnsupportedType("setDate", parameterIndex);
                }
                // The shift is the difference of the two zones' offsets at the value, daylight
                // saving included. Example: a default zone of UTC+1 and a calendar zone of UTC give
                // 0 - 3,600,000 = -3,600,000 ms in winter.
                if (cal != null)
                {
                    TimeZone tzIn = cal.getTimeZone();
                    TimeZone tzOut = TimeZone.getDefault();
                    // Calculate the offset between that time zone and the default time zone
                    int offset = tzIn.getOffset(x.getTime()) - tzOut.getOffset(x.getTime());
                    x = new Date(x.getTime() + offset);
                }
                // yyyy-MM-dd is 10 characters, formatted in the default time zone and then
                // converted to the parameter's CCSID.
                DataOutputStream dos = new DataOutputStream (par.outBuffer = new ByteArrayOutputStream(10));
                SimpleDateFormat fmt = new SimpleDateFormat ("yyyy-MM-dd");
				String dateStrFormat = fmt.format (x);
				dos.write(CodePageRegistry.unicodeToNative(par.ccsid, dateStrFormat.toCharArray()));
			}
            par.sqlTranslated = true;
            parameters.setElementAt(par,parameterIndex-1);
        }
        catch (Exception e)
			{
			  // Every failure, including a conversion error, becomes an As400SqlException that
			  // keeps only the message.
			  throw new As400SqlException(e.getMessage());			
			}
    }

    /**
     * Sets the designated parameter to a java.sql.Time value. If a calendar is given,
     * the value is shifted by the raw offset between the default time zone and the calendar's.
     *
     * @param   parameterIndex  Index for parameter.
     * @param   x	Input value
     * @param   cal Calendar giving the time zone of the value, or null.
     * @exception SQLException If an error occurs.
     **/
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setTime("+parameterIndex+","+x+","+cal+")");
        checkParameterIndex(parameterIndex);
        try
        {
            As400Parameter par = (As400Parameter)parameters.elementAt(parameterIndex-1);
            if (x == null)
            {
                par.registered   = true;
            }
            else
            {
                par.registered   = false;
                switch(par.getSqlType()) 
                {
                	case Types.CHAR:
                    case Types.VARCHAR:
                    case Types.LONGVARCHAR:
                        setString(parameterIndex, x.toString());
                        return;
                    case Types.TIME:
                    	break;
                    default:
                        throwUnsupportedType("setTime", parameterIndex);
                }
                if (cal != null)
                {
                    TimeZone tzIn = cal.getTimeZone();
                    TimeZone tzOut = TimeZone.getDefault();
                    // Calculate the offset between that time zone and the default time zone
                    int offset = tzIn.getOffset(x.getTime()) - tzOut.getOffset(x.getTime());
                    x = new Time(x.getTime() + offset);
                } 
                // Time.toString gives hh:mm:ss, 8 characters, in the default time zone.
                new DataOutputStream (par.outBuffer = new ByteArrayOutputStream(8))
                	.write(CodePageRegistry.unicodeToNative(par.ccsid, x.toString().toCharArray()));
            }
            par.sqlTranslated = true;
            parameters.setElementAt(par,parameterIndex-1);
        }
        catch (IOException e)
        {
            throw new As400SqlException(e);
        }
    }

    /**
     * Sets the designated parameter to a java.sql.Timestamp value. If a calendar is given,
     * the value is shifted by the raw offset between the default time zone and the calendar's.
     *
     * @param   parameterIndex  Index for parameter.
     * @param   x	Input value
     * @param   cal Calendar giving the time zone of the value, or null.
     * @exception SQLException If an error occurs.
     **/
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
    {
        if (connection.getLogLevel() >= 2)
            connection.logMessage("setTimestamp("+parameterIndex+","+x+","+cal+")");
        checkParameterIndex(parameterIndex);
        try
        {
            As400Parameter par = (As400Parameter)parameters.elementAt(parameterIndex-1);
            if (x == null)
            {
                par.registered   = true;
            }
            else
            {
                par.registered   = false;
                switch(par.getSqlType()) 
                {
                	case Types.CHAR:
                    case Types.VARCHAR:
                    case Types.LONGVARCHAR:
                        setString(parameterIndex, x.toString());
                        return;
                    case Types.TIMESTAMP:
                    	break;
                    default:
                        throwUnsupportedType("setTimeStamp", parameterIndex);   
                }
                if (cal != null)
                {
                    TimeZone tzIn = cal.getTimeZone();
                    TimeZone tzOut = TimeZone.getDefault();
                    // Calculate the offset between that time zone and the default time zone
                    int offset = tzIn.getOffset(x.getTime()) - tzOut.getOffset(x.getTime());
                    // Save Nanos because its lost in the Timestamp constructor
                    int nanos = x.getNanos();
                    x = new Timestamp(x.getTime() + offset);
                    x.setNanos(nanos);
                }
                // The 19 characters of yyyy-MM-dd-HH.mm.ss, a dot and six digits of microseconds
                // make 26. Nanos are divided by 1000, so 123456789 ns is written as 123456 and
                // digits below a microsecond are dropped.
                DataOutputStream dos = new DataOutputStream (par.outBuffer = new ByteArrayOutputStream(26));
                SimpleDateFormat fmt = new SimpleDateFormat ("yyyy-MM-dd-HH.mm.ss");                
                String tsstrFormat = new StringBuffer(fmt.format(x)).
                                         append(".").
                                         append(As400Util.intTo0String(x.getNanos()/1000,6)).
				                         toString();
                dos.write(CodePageRegistry.unicodeToNative(par.ccsid, tsstrFormat.toCharArray()));
            }
            par.sqlTranslated = true;
            parameters.setElementAt(par,parameterIndex-1);
        }
        catch (IOException e)
        {
            throw new As400SqlException(e);
        }
    }
    
    /**
     * Sets the specified parameter to SQL NULL with a type name. Not Supported.
     * @param   paramIndex  Index for parameter.
     * @param   sqlType         SQL type for parameter.
     * @param   typeName		UDT name or UDT schema qualified name.
     * @exception SQLException	Always.
     */
    public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException
    {
    	throw  new SQLException ("setNull() is not a supported method");
    }
    
    /**
     * Set a URL as input parameter. Not Supported
     * 
     * @param parameterIndex		parameter index
     * @param x						an URL to set
     * @throws SQLException 
     */
    public void 	setURL(int parameterIndex, URL x) throws SQLException
    {
    	throw new SQLException("not yet support");
    }
    
    /**
     * Retrieve a java.sql.ParameterMetaData object that can be used to get information about the parameter.
     * @return	ParameterMetaData 	The ParameterMetaData object for this prepared statement.
     * @throws  SQLException
     */ 
    public ParameterMetaData 	getParameterMetaData() throws SQLException
    {
    // A new metadata object is built over this statement on every call.
    return new As400ParameterMetaData(this);
    }
    /** Execute a statement with the given autogenerated key parameter. Not Supported.
     * @throws  SQLException	Always.
     */ 
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
    	throw new SQLException("Not Supported");
    }
    
    // Counts '?' markers outside quotes and "--" comments.
    private int countParameterMarkers()	{
		
		int len = sql.length();
		
		// This adds to the parameterCount field rather than to a local, so the count is right only
		// while the field is still 0, as it is on the single call from the constructor. Example:
		// SELECT * FROM T WHERE A = ? AND B = '?' counts 1.
		for(int i = 0; i < len; i++) {
			char ch = sql.charAt(i);
			// The inner loop leaves i on the closing quote, which the outer ++i then steps past.
			// An unclosed quote consumes the rest of the text, so no later marker is counted.
			if (ch == '\'') {
				while (i < len-1 && sql.charAt((++i)) != '\'');
			}else if (ch == '"') {
				while (i < len-1 && sql.charAt((++i)) != '"');			
			}else if (ch == '-') {
				// When the next character is also '-', setting i to len ends the whole scan, so no
				// marker after the first "--" outside quotes is counted, even one on a later line.
				if (i < len-1 && sql.charAt((++i)) == '-') i = len;
			}else if (ch == '?') {
				parameterCount++;
			}		
		}
		return parameterCount;
    }
    
    public String getParameterClassName(int index) throws SQLException
    {
    	// Indexes are checked against the marker count taken from the SQL text, not against the
    	// number of descriptors held in parameters.
    	if ( index > parameterCount || index < 1)
    		throw new SQLException("Invalid parameter index!");
    	As400Parameter param = (As400Parameter)parameters.elementAt(index-1);
    	
    	return param.getClassName();
    }
    
    public int getParameterCount() throws SQLException
    {
    	return parameterCount;
    }
    public int getParameterMode(int index) throws SQLException
    {
    	if (index > parameterCount || index < 1)
    		throw new SQLException("Invalid parameter index!");
    	
    	As400Parameter param = (As400Parameter)parameters.elementAt(index-1);
 
    	return param.getParameterMode();
    }
    public int getParameterType(int index) throws SQLException
    {
    	if (index > parameterCount || index < 1)
    		throw new SQLException("Invalid parameter index!");
    	
    	As400Parameter param = (As400Parameter)parameters.elementAt(index-1);
    	
    	return param.getSqlType();
    }
    public String getParameterTypeName(int index) throws SQLException
    {
    	if (index > parameterCount || index < 1)
    		throw new SQLException("Invalid parameter index!");
    	
    	As400Parameter param = (As400Parameter)parameters.elementAt(index-1);
    	
    	return param.getTypeName();
    }
    public int getPrecision(int index) throws SQLException
    {
    	if (index > parameterCount || index < 1)
    		throw new SQLException("Invalid parameter index!");
    	
    	As400Parameter param = (As400Parameter)parameters.elementAt(index-1);
    	
    	return param.getPrecision();
    }
    public int getScale(int index) throws SQLException
    {
    	if (index > parameterCount || index < 1)
    		throw new SQLException("Invalid parameter index!");
    	
    	As400Parameter param = (As400Parameter)parameters.elementAt(index-1);
    	
    	return param.getScale();
    }
    public int isNullable(int index) throws SQLException
    {
    	if (index > parameterCount || index < 1)
    		throw new SQLException("Invalid parameter index!");
    	
    	As400Parameter param = (As400Parameter)parameters.elementAt(index-1);
    	
    	return param.isNullable() ? ParameterMetaData.parameterNullable : ParameterMetaData.parameterNoNulls;
    }
    public boolean isSigned(int index) throws SQLException
    {
    	if (index > parameterCount || index < 1)
    		throw new SQLException("Invalid parameter index!");
    	
    	As400Parameter param = (As400Parameter)parameters.elementAt(index-1);
    	
    	return param.isSigned();
    }
 
  

    // JDBC 4: a long length goes to the int form; without a length no stream can be sent.
    public void setRowId(int parameterIndex, java.sql.RowId x) throws SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setRowId");
    }

    public void setNString(int parameterIndex, String value) throws SQLException
    {
        setString(parameterIndex, value);
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
    {
        setCharacterStream(parameterIndex, value, (int)length);
    }

    public void setNClob(int parameterIndex, java.sql.NClob value) throws SQLException
    {
        setClob(parameterIndex, value);
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, (int)length);
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
    {
        setBinaryStream(parameterIndex, inputStream, (int)length);
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, (int)length);
    }

    public void setSQLXML(int parameterIndex, java.sql.SQLXML xmlObject) throws SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setSQLXML");
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        setAsciiStream(parameterIndex, x, (int)length);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        setBinaryStream(parameterIndex, x, (int)length);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, (int)length);
    }

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setAsciiStream without length");
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setBinaryStream without length");
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setCharacterStream without length");
    }

    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setNCharacterStream without length");
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setClob without length");
    }

    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setBlob without length");
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("setNClob without length");
    }
}
