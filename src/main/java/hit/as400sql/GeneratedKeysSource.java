/*
 * Runs catalog queries over the statement it extends. Each public query method stores its request
 * kind and patterns in fields, then calls executeRequest. executeRequest reads those fields to
 * choose one dataStream request, sends it, and wraps the reply in a result set. Because these
 * fields are shared between the query methods and executeRequest, the synchronized methods keep
 * one thread's setup and send together. Fields a query does not set keep the values an earlier
 * query left. Names and patterns are upper-cased before sending.
 */
package hit.as400sql;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GeneratedKeysSource extends As400Statement
{

  /**
   * Selects the request in executeRequest's switch: 1 schemas, 2 tables, 3 columns, 4 index info,
   * 5 row identifier. The initial 0 matches no case.
   */
  private short requestType = 0;
  private String schemaPattern = null;
  private String tablePattern = null;
  private String columnPattern = null;
  private int tableTypeFilter = 0;
  private int tableFlags = 0;
  private int columnFlags = 0;
  private int rowIdentifierFlags = 0;
  /**
   * Sent with index requests; getIndexInfo sets it to 0xf1 or 0xf0 before each one.
   */
  private int uniqueIndexValue = 0xF1;
  /**
   * Sent with row-identifier requests; getBestRowIdentifier sets 1 when uniqueOnly is true,
   * otherwise 4.
   */
  private int rowIdentifierValue = 1;

  public GeneratedKeysSource(As400Connection as400conn)
    throws SQLException
  {
    super(as400conn);
  }

  public synchronized ResultSet getSchemas()
    throws SQLException
  {
    requestType = 1;
    schemaPattern = "%";
    return executeRequest();
  }

  public synchronized ResultSet getTables(String schema, String table, String tableTypes[])
    throws SQLException
  {
    requestType = 2;
    schemaPattern = schema == null ? "%" : schema.toUpperCase();
    tablePattern = table.toUpperCase();
    // Only when both patterns are the bare wildcard is the schema pattern widened to "%%" before
    // sending.
    if (schemaPattern.equals("%") && tablePattern.equals("%"))
      schemaPattern = "%%";
    tableFlags = 0xb4000000;
    // A null type list sends filter 1, the same value sent for all three types together or for a
    // list with no recognised type.
    if (tableTypes == null)
    {
      tableTypeFilter = 1;
    } else
    {
      // Each match is whole-string, so "SYSTEM TABLE" does not count as "TABLE". Example:
      // {"table", "View"} sets only foundTable and foundView, which falls through to filter 7.
      boolean foundSystemTable = containsIgnoreCase(tableTypes, "SYSTEM TABLE");
      boolean foundTable = containsIgnoreCase(tableTypes, "TABLE");
      boolean foundView = containsIgnoreCase(tableTypes, "VIEW");
      if (foundSystemTable && foundTable && foundView)
        tableTypeFilter = 1;
      else
      if (foundView && foundSystemTable)
        tableTypeFilter = 9;
      else
      if (foundTable && foundSystemTable)
        tableTypeFilter = 8;
      else
      if (foundTable && foundView)
        tableTypeFilter = 7;
      else
      if (foundSystemTable)
        tableTypeFilter = 6;
      else
      if (foundView)
        tableTypeFilter = 5;
      else
      if (foundTable)
        tableTypeFilter = 4;
      else
        tableTypeFilter = 1;
    }
    return executeRequest();
  }

  public synchronized ResultSet getPrimaryKeys(String schema, String tableNamePattern)
    throws SQLException
  {
    requestType = 2;
    schemaPattern = schema == null ? "%" : schema.toUpperCase();
    tablePattern = tableNamePattern.toUpperCase();
    // Primary keys reuse the table request (type 2), with their own flags and filter 1.
    tableFlags = 0xa1000000;
    tableTypeFilter = 1;
    return executeRequest();
  }

  public synchronized ResultSet getColumns(String as400schema, String tableNamePattern, String columnNamePattern)
    throws SQLException
  {
    requestType = 3;
    schemaPattern = as400schema == null ? "%" : as400schema.toUpperCase();
    tablePattern = tableNamePattern.toUpperCase();
    columnPattern = columnNamePattern.toUpperCase();
    columnFlags = 0xa8000000;
    return executeRequest();
  }

  public synchronized ResultSet getIndexInfo(String as400schema, String tableNamePattern, boolean onlyIndexesWithUniqueIDs)
    throws SQLException
  {
    requestType = 4;
    // A null schema is sent as "" here, not "%" as in the table, primary-key and column queries;
    // the row-identifier query does the same.
    schemaPattern = as400schema == null ? "" : as400schema.toUpperCase();
    tablePattern = tableNamePattern.toUpperCase();
    uniqueIndexValue = onlyIndexesWithUniqueIDs ? 0xf1 : 0xf0;
    // Shares columnFlags with getColumns, overwriting whatever value a column query left.
    columnFlags = 0x1f000000;
    return executeRequest();
  }

  public synchronized ResultSet getBestRowIdentifier(String as400schema, String tableNamePattern, boolean uniqueOnly)
    throws SQLException
  {
    requestType = 5;
    schemaPattern = as400schema == null ? "" : as400schema.toUpperCase();
    tablePattern = tableNamePattern.toUpperCase();
    rowIdentifierValue = uniqueOnly ? 1 : 4;
    rowIdentifierFlags = 0xbfc00000;
    return executeRequest();
  }

  /**
   * Linear, case-insensitive whole-string match; an empty array gives false.
   */
  public boolean containsIgnoreCase(String a[], String target)
  {
    for (int i = 0; i < a.length; i++)
      if (a[i].equalsIgnoreCase(target))
        return true;

    return false;
  }

  public synchronized ResultSet executeRequest()
    throws SQLException
  {
    try
    {
      // Cleared first so that a reply without a data format returns null rather than the previous
      // query's result set.
      resultSet = null;
      closed = false;
      // Streams are opened per request and closed in the finally block whether the request
      // succeeds or throws. An IOException from closing replaces any earlier result or exception.
      openStreams();
      // A fresh cursor id per request ties the request, and the result set built from its reply,
      // to that cursor.
      cursorId = connection.allocateCursor();
      createRPB(false);
      switch (requestType)
      {
      case 1:
        dataStream.requestSchemas(cursorId, schemaPattern);
        break;

      case 2:
        dataStream.requestTables(cursorId, schemaPattern, tablePattern, tableTypeFilter, tableFlags);
        break;

      case 3:
        dataStream.requestColumns(cursorId, schemaPattern, tablePattern, columnPattern, columnFlags, 241);
        break;

      case 4:
        dataStream.requestIndexInfo(cursorId, schemaPattern, tablePattern, columnFlags, uniqueIndexValue);
        break;

      case 5:
        dataStream.requestRowIdentifier(cursorId, schemaPattern, tablePattern, rowIdentifierFlags, rowIdentifierValue);
        break;
      }
      dataStream.send();
      // An error is raised only when all three hold: a nonzero server reply, a nonzero class id
      // and a class return code other than 1.
      if (reply.getServerReply() != 0 && reply.getClassID() != 0 && reply.getClassRC() != 1)
        throwServerError("");
      if (reply.dataFormatReturned())
      {
        cursorOpen = true;
        // The format data becomes the column metadata, and the result data holds the rows, with
        // the row count read from its header.
        As400ResultSetMetaData metaData = new As400ResultSetMetaData(new As400InputStream(reply.getFormatData()), false, 0, connection.sqlLogging);
        byte resultData[] = reply.getResultData();
        resultSet = new AS400ResultSet(this, metaData, readRowCount(resultData), resultData, true, connection.sqlLogging);
      }
      return resultSet;

    }
    catch(IOException e)
    {
      throw new As400SqlException(e);
    }
    catch(SQLException sqlex)
    {
      throw sqlex;
    }
    finally
    {
      try
      {
        closeStreams();
      }
      catch(IOException e)
      {
        throw new As400SqlException(e);
      }
    }
  }

  /**
   * A catalog result set is the only one of its statement, which nobody else holds: closing it
   * closes the statement too, so its RPB is deleted and its cursor id freed.
   */
  public synchronized void closeResultSet()
    throws SQLException
  {
    close();
  }

  // Big-endian row count stored at offset 4 of the result data
  private static int readRowCount(byte bytes[])
  {
    // Null data gives 0; otherwise at least 8 bytes are needed. Example: bytes 4..7 = 00 00
    // 01 2C gives 300.
    if (bytes == null)
      return 0;
    else
      return (bytes[4] & 0xff) << 24 | (bytes[5] & 0xff) << 16 | (bytes[6] & 0xff) << 8 | (bytes[7] & 0xff) << 0;
  }
}
