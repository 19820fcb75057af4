/*
 * Builds binary database requests in a growable in-memory byte buffer and then writes them,
 * possibly run-length compressed, to an underlying output stream. Some builders reset the buffer
 * and write a 20-byte header at offset 0. Others append a header at the current position, so
 * several requests can share one buffer. After the header comes a 20-byte template and then
 * length-prefixed parameters, whose lengths are patched in place afterwards without moving the
 * write position. Streams can be linked so that closing one hands its output stream to the next,
 * and send blocks until an output stream is present.
 */
package hit.as400sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

public class As400OutputStream extends OutputStream{
  public static int defaultVersion = 1;

  // ---------------------------------------------------------------
  // Bits do bitmap do cabeçalho que indicam compressão RLE da requisição / resposta.
  public static final int ORS_BITMAP_REQUEST_RLE_COMPRESSION        = 0x00080000;
  public static final int ORS_BITMAP_REPLY_RLE_COMPRESSION          = 0x00040000;

  //-----------------------------------------------------
  private byte buffer[] = new byte[1024];
  /**
   * Number of valid bytes and also the next write position; the updateOffset methods move it
   * briefly to overwrite earlier bytes and then restore it.
   */
  private int  count    = 0;

  /**
   * Set by close and cleared by unclose; linkTo checks it to decide whether to hand over the
   * output stream at once or when close runs.
   */
  private boolean closed = false;
  /**
   * Destination for send; while it is null send waits, so it must be assigned directly or handed
   * over by a linked stream's close.
   */
  public OutputStream output = null;

  /**
   * Stream that receives this stream's output when close runs; cleared after the handover so it
   * happens only once.
   */
  private As400OutputStream chained = null;

  private int reserved = 0;
  /**
   * Used for every EBCDIC string conversion and written as the CCSID field of the CCSID
   * parameters.
   */
  private int ccsid;

  public As400OutputStream(ConnectionBase ccon, int ccsid){
    this.ccsid = ccsid;
  }
  /******************************
   Default methods
  ******************************/

  public synchronized void write(int b) throws IOException {
    // Grows by a fixed 1024 bytes, e.g. a full 2048-byte buffer becomes 3072; the cast keeps only
    // the low 8 bits of b. The inherited array writes of OutputStream call this method once per
    // byte, so writeBytes grows the buffer the same way.
    if (count == buffer.length) {
      byte[] newbuf = new byte[buffer.length + 1024];
      System.arraycopy(buffer, 0, newbuf, 0, count);
      buffer = newbuf;
    }
    buffer[count++] = (byte)b;
  }

  /**
   * Reopens a closed stream for reuse: it drops the output stream, so the next send waits for a
   * new one, and discards any buffered bytes. Does nothing if the stream is not closed.
   */
  public synchronized void unclose() throws IOException {
  	if(closed) {
	    closed = false;
	    output = null;
	    this.resetBuffer();
  	}
  }
  /**
   * Hands the current output stream to the linked stream, which wakes a send waiting there, then
   * marks this stream closed; the output field itself is kept.
   */
  public synchronized void close() throws IOException {
    if (chained != null){
      chained.setOutput(output);
      chained = null;
    }
    closed = true;
  }

  /**
   * If this stream is already closed, its output stream is passed on at once; otherwise os is
   * remembered and receives it when close runs. A second linkTo before close replaces the first
   * target.
   */
  public synchronized void linkTo(As400OutputStream os){
    if (closed){
      os.setOutput(output);
    } else {
      chained = os;
    }
  }

  /**
   * Runs under the lock of the receiving stream, so notify wakes one thread blocked in that
   * stream's send, whose wait has released the same lock.
   */
  private synchronized void setOutput(OutputStream os){
    output = os;
    notify(); // notify send(stmt)
  }

  /**
   * Sends with no statement, so no RLE bits are set, no compression is tried and nothing is
   * logged.
   */
  public synchronized void send() throws IOException {
  	send(null);
  }
  /**
   * Waits for an output stream, writes the buffered bytes and resets the count; an empty buffer
   * writes nothing. Only when a statement is given and its connection has both rleCompression and
   * v5r1Supported set does it mark the reply bit and, for buffers over 1064 bytes, try compressing
   * the request.
   */
  public synchronized void send(As400Statement statement) throws IOException {
    // The loop checks again after each wake-up and only logs an interrupt, so the method continues
    // only once output is non-null.
    while(output == null){
      try {
        wait();
      } catch(InterruptedException ie){
        DriverManager.println("[hitas400][" + statement + "As400OutputStream.send got an exception while " +
            "sleeping: " + ie);
      }
    }
    int rleCompression = 0;
    if (count > 0) {
      if (statement != null) {
        // ORs the reply bit into the template flags at offset 20 whenever compression is enabled,
        // even when the request itself will go uncompressed.
        if (statement.connection.rleCompression && statement.connection.v5r1Supported) {
          addOneBitBitmap(ORS_BITMAP_REPLY_RLE_COMPRESSION);
        }
        // -------------------------------------------
        // Usando RLE
        rleCompression = (statement.connection.v5r1Supported && statement.connection.rleCompression && count > 1064) ? 1 : 0;
        if (statement.connection.getLogLevel() >= 4){
          Timestamp ts = new Timestamp(new Date().getTime());
          statement.connection.logMessage(ts.toString() + ">>> SENDING "+count+" BYTES TO SERVER: ");
          As400Util.logHexBytes(statement.connection, statement, DriverManager.getLogWriter(), buffer, count, true);
        }
      }
      // Only the bytes after the fixed 40-byte header and template are compressed, into compressed
      // starting at offset 50, which leaves room for a copy of the header and a 10-byte
      // descriptor.
      if (rleCompression != 0) {
        byte compressed[] = new byte[count];
        // Header length fixo - 40 bytes
        int source_length = count - 40;
        int compressed_length = 0;
        try {
          compressed_length = RleCodec.compress(buffer, 40, source_length, compressed, 50, (byte)0x1B);
        }
        catch (Exception ex) {
          compressed_length = 0;
        }
        // A zero or negative result, or an exception turned into 0 above, leaves rleCompression at
        // 0, so the plain buffer is sent by the block below.
        if (compressed_length <= 0) {
          rleCompression = 0;
        }
        else {
          // The request bit has to be set before the header bytes are copied, because that copy
          // includes bytes 20 to 23, where the bit is stored.
          addOneBitBitmap(ORS_BITMAP_REQUEST_RLE_COMPRESSION);
          // Worked example: count 2000 gives source_length 1960. If that compresses to 800 bytes,
          // total_length is 850, the length field at 40 is 810 and the original length at 46 is
          // 1960.
          int total_length = compressed_length + 50;
          // total length, copied header, compressed parameter length, code point and original length
          As400Util.intToByteArray(total_length, compressed, 0);
          // Copies bytes 4 to 39 of the original header and template unchanged; only the total
          // length at offset 0 differs from the plain request.
          System.arraycopy(buffer, 4, compressed, 4, 36);
          As400Util.intToByteArray(compressed_length + 10, compressed, 40);
          As400Util.shortToByteArray((short)0x3832, compressed, 44);
          As400Util.intToByteArray(source_length, compressed, 46);
          if (statement != null && statement.connection.getLogLevel() >= 4){
            statement.connection.logMessage(">>> SENDING "+total_length+" BYTES (COMPRESSED) TO SERVER: ");
            As400Util.logHexBytes(statement.connection, statement, DriverManager.getLogWriter(), compressed, total_length, true);
          }
          output.write(compressed, 0, total_length);
          output.flush();
        }
      }
      // Also taken when compression was tried and did not succeed.
      if (rleCompression == 0) {
        output.write(buffer, 0, count);
        output.flush();
      }
      // Reached only after the write and flush return, so an IOException from output leaves the
      // request bytes and count in place.
      count = 0;
    }
  }

  /**
   * Reads the four bytes at offsets 20 to 23 as a big-endian int, ORs in bit and writes the result
   * back there without moving count. Offset 20 is where the template flag bitmap starts, right
   * after the 20-byte request header, so a header and template must already be at the start of the
   * buffer.
   */
  public synchronized void addOneBitBitmap(int bit)  throws IOException{
    bit = (buffer[20] & 0xFF) << 24 |
        (buffer[21] & 0xFF) << 16 |
        (buffer[22] & 0xFF) <<  8 |
        (buffer[23] & 0xFF) << 0  |
        bit;
    updateOffsetByte4(bit, 20);
  }
  /**
   * Copies the input in chunks of up to 1024 bytes until read returns -1; a read of 0 bytes writes
   * nothing and the loop goes on. The input stream is left open.
   */
  public synchronized void writeStream(InputStream in) throws IOException {
    byte[] b = new byte[1024];
    int r = 0;
    while (r != -1) {
      r = in.read(b);
      if (r > 0) {
        write(b, 0, r);
      }
    }
  }

  /**
   * Builders save this position before writing a length placeholder, so updateLength or
   * updateOffsetByte4 can patch it later.
   */
  public synchronized int currentOffset() throws IOException {
    return count;
  }

  public synchronized void writeByte1(int i) throws IOException {
    write(i);
  }

  /**
   * Writes the low 16 bits big-endian, since write keeps only the low byte of each shifted value;
   * e.g. 0x1234 gives 0x12 then 0x34.
   */
  public synchronized void writeByte2(int i) throws IOException {
    write(i >> 8);
    write(i);
  }

  /**
   * Writes an int
   */
  public synchronized void writeByte4(int i) throws IOException {
    // Big-endian like writeByte2, e.g. 0x80000000 gives 0x80, 0x00, 0x00, 0x00.
    write(i >> 24);
    write(i >> 16);
    write(i >> 8);
    write(i);
  }

  public synchronized void writeBytes(byte[] b) throws IOException {
    write(b);
  }

  public synchronized void writeBytes(byte[] b, int start, int len) throws IOException {
    write(b, start, len);
  }

  /**
   * Converts with As400Util.getBytes, whereas writeStringEbcdic converts through the stream's
   * CCSID.
   */
  public synchronized void writeString(String s) throws IOException {
    writeBytes(As400Util.getBytes(s));
  }

  public synchronized void writeStringEbcdic(String s) throws IOException {
    writeBytes(hit.as400sql.CodePageRegistry.unicodeToNative(ccsid, s.toCharArray()));
  }

  /**
   * Overwrites two bytes at offset and then restores count, so the write position does not change.
   * offset plus 2 must not exceed count, or the bytes land past count and are overwritten by later
   * writes.
   */
  public synchronized void updateOffsetByte2(int i, int offset) throws IOException {
    int current = this.count;
    this.count = offset;
    writeByte2(i);
    this.count = current;
  }

  /**
   * Same as updateOffsetByte2 but for four bytes; used to patch length placeholders and the flag
   * bitmap at offset 20.
   */
  public synchronized void updateOffsetByte4(int i, int offset) throws IOException {
    int current = this.count;
    this.count = offset;
    writeByte4(i);
    this.count = current;
  }

  /**
   * Only rewinds the position; the old bytes stay in the array until later writes overwrite them.
   */
  public synchronized void resetBuffer() {
    count = 0;
  }

  //---------------------------------------------------
  // Helper methods for easier integration
  //
  public synchronized void writeDummyHeaderLength() throws IOException {
    // Starting a request this way discards anything still buffered, so a request started here
    // cannot share the buffer with earlier unsent requests.
    resetBuffer();
    writeByte4(0);
  }

  /**
   * Writes the total buffered size into the first four bytes, which fits a buffer that holds the
   * single request started by writeDummyHeaderLength.
   */
  public synchronized void updateHeaderLength() throws IOException {
    updateOffsetByte4(count, 0);
  }

  /**
   * Writes RequestHeader in the following format:
   *   PCP - PACKET_LENGTH_HEADER   - 4 bytes
   *   RECEIVER_HANDLE              - 2 bytes
   *   COMMAND_CODE                 - 2 bytes
   *   RETCODE                      - 4 bytes
   *   REQUEST_ID                   - 4 bytes
   *   TEMPLATE_LENGTH              - 2 bytes
   *   FLAG_BITMAP                  - 2 bytes
   */
  public synchronized int putRequestHeader(int command_code, int bitmap) throws IOException {
    // Unlike writeRequestHeader, this appends at the current position without a reset, so several
    // requests can be queued in one buffer. The returned start offset is later passed to
    // updateLength. The header has 1 as request id and 20 as template length, and the second
    // argument fills its last two bytes.
    int offset = currentOffset();
    writeByte4(0);
    writeByte2(0);            // RECEIVER_HANDLE
    writeByte2(command_code);
    writeByte4(0);            // RETCODE
    writeByte4(1);
    writeByte2(20);           // TEMPLATE_LENGTH
    writeByte2(bitmap);
    return offset;
  }

  /**
   * Writes the distance from offset to the current position into the four bytes at offset; e.g. a
   * request that starts at 60 while count is now 130 gets length 70.
   */
  public synchronized void updateLength(int offset) throws IOException {
    int current = currentOffset();
    updateOffsetByte4(current - offset, offset);
  }

  //---------------------------------------------------
  //

  public synchronized void writeRequestHeader(int command_code, int bitmap) throws IOException {
    // Writes the same 20-byte header as putRequestHeader, but at offset 0 after a reset, so
    // updateHeaderLength is the matching length patch.
    writeDummyHeaderLength();
    writeByte2(0);            // RECEIVER_HANDLE
    writeByte2(command_code);
    writeByte4(0);            // RETCODE
    writeByte4(1);
    writeByte2(20);           // TEMPLATE_LENGTH
    writeByte2(bitmap);
  }

  /**
   * Writes 20 bytes: 4-byte flags, 4 zero bytes, five 2-byte fields and the 2-byte operation
   * value. The returned offset points at that last field, and the callers here ignore it. Most
   * callers pass the number of parameters they then append; for example, prepare passes 1 and
   * writes one statement parameter.
   */
  public synchronized int writeRequestTemplate(
      int flag_bitmap,
      int rpb_correl_tbl_entry,
      int max_num_rows,
      int rpb_result_rcv_data,
      int rpb_array_prepare_info,
      int log_cursor_type,
      int operation) throws IOException {
    // write
    writeByte4(flag_bitmap);
    writeByte4(0);
    writeByte2(rpb_correl_tbl_entry);
    writeByte2(max_num_rows);
    writeByte2(rpb_result_rcv_data);
    writeByte2(rpb_array_prepare_info);
    writeByte2(log_cursor_type);
    // write operation
    int offset =currentOffset();
    writeByte2(operation);
    return offset;
  }

  //---------------------------------------------------
  //

  public synchronized void writeEbcdicNoLenParameter(int id, String value) throws IOException {
    // The length is 6, for the 4-byte length and the 2-byte code point, plus the char count of
    // value; e.g. "ABC" gives 9. The encoded bytes follow without a separate string length.
    int length = value.length() + 6;
    writeByte4(length);
    writeByte2(id);
    writeStringEbcdic(value);
  }

  public synchronized void writeEbcdicCCSIDNoLenParameter(int key, String value) throws IOException {
    // Adds a 2-byte CCSID to the layout of writeEbcdicNoLenParameter, so "ABC" gives 11.
    int length = value.length() + 8;
    writeByte4(length);
    writeByte2(key);
    writeByte2(this.ccsid);
    writeStringEbcdic(value);
  }

  public synchronized void writeEbcdicCCSIDParameter(int key, String value) throws IOException {
    // 10 = 4-byte length + 2-byte code point + 2-byte CCSID + 2-byte string length. For example,
    // "STMT5" gives 15. The lengths count the encoded bytes, which ccsid 420 ligatures make fewer
    // than the chars.
    byte[] bytes = hit.as400sql.CodePageRegistry.unicodeToNative(ccsid, value.toCharArray());
    writeByte4(bytes.length + 10);
    writeByte2(key);
    writeByte2(this.ccsid); // CCSID
    writeByte2(bytes.length);
    writeBytes(bytes);
  }

  /**
   * 7 = 4-byte length + 2-byte code point + 1 data byte; only the low 8 bits of value are sent.
   */
  public synchronized void writeByteParameter(int key, int value) throws IOException {
    writeByte4(7);
    writeByte2(key);
    writeByte1(value);
  }

  /**
   * 8 = 4-byte length + 2-byte code point + the low 16 bits of value.
   */
  public synchronized void writeByte2Parameter(int key, int value) throws IOException {
    writeByte4(8);
    writeByte2(key);
    writeByte2(value);
  }

  /**
   * 10 = 4-byte length + 2-byte code point + 4-byte value.
   */
  public synchronized void writeByte4Parameter(int key, int value) throws IOException {
    writeByte4(10);
    writeByte2(key);
    writeByte4(value);
  }

  public synchronized void openStatement(int rpbCorrelTblEntry, boolean scrollable)throws IOException{
    openStatement(rpbCorrelTblEntry, null, null, scrollable);
  }
  /**
   * Appends an open request whose statement and cursor names come from the correlation entry; e.g.
   * entry 3 gives "STMT3" and "CURS3". The caller sends it. The package parameters are added only
   * when both names are non-null; a single name on its own is ignored.
   */
  public synchronized void openStatement(int rpbCorrelTblEntry, String packageLibrary, String packageName, boolean scrollable)throws IOException{
    int offsetOfRequest = putRequestHeader(0xE004, 0x1D00);
    // 6 counts the three extra parameters written when both package library and name are given;
    // otherwise it is 3.
    writeRequestTemplate(0, rpbCorrelTblEntry, rpbCorrelTblEntry, 0, rpbCorrelTblEntry, 0, (packageLibrary != null && packageName != null) ? 6 : 3);
    // - write stmt -
    writeEbcdicCCSIDParameter(0x3806,              "STMT" + String.valueOf(rpbCorrelTblEntry));
    writeEbcdicCCSIDParameter(0x380B,              "CURS" + String.valueOf(rpbCorrelTblEntry));
    writeByte2Parameter(      0x380D,              (scrollable?1:0));
    if (packageLibrary != null && packageName != null) {
      writeEbcdicCCSIDParameter(0x3801,   packageLibrary);
      writeEbcdicCCSIDParameter(0x3804,   packageName);
      writeByte2Parameter(0x3813,       0);
    }
    updateLength(offsetOfRequest);
  }
  //--------------------------------
  //------- Select cursor
  //--------------------------------
  public synchronized void closeCursor(int rpbCorrelTblEntry)throws IOException{
    // Appends a request made of only a header and a template with no parameters; nothing is sent
    // here.
    int offsetOfRequest = putRequestHeader(0xE004, 0x1D02);
    writeRequestTemplate(0x80000000, rpbCorrelTblEntry, rpbCorrelTblEntry, 0, rpbCorrelTblEntry, 0, 0);
    updateLength(offsetOfRequest);
  }

  /**
   * Unlike the other template-only requests, this one puts the correlation entry only in the fifth
   * template field and leaves the second and third at 0.
   */
  public synchronized void freeStatement(int rpb_correl_tbl_entry) throws IOException,SQLException {
    int offset = putRequestHeader(0xE004, 0x1F01);
    writeRequestTemplate(0x80000000, 0, 0, 0, rpb_correl_tbl_entry, 0, 0);
    updateLength(offset);
  }

  /**
   * Also puts the correlation entry in the sixth template field, which closeCursor and describe
   * leave at 0.
   */
  public synchronized void fetch(int rpbCorrelTblEntry) throws IOException,SQLException{
    int offsetOfRequest = this.putRequestHeader(0xE004, 0x1E01);
    writeRequestTemplate(0, rpbCorrelTblEntry, rpbCorrelTblEntry, 0, rpbCorrelTblEntry, rpbCorrelTblEntry, 0);
    updateLength(offsetOfRequest);
  }

  /**
   * Uses template flags 0x82000000 and no parameters; sendExecute appends this request instead
   * when its parameter list is empty.
   */
  public synchronized void describe(int rpb_correl_tbl_entry) throws IOException {
    int offset = this.putRequestHeader(0xE004, 0x1805);
    writeRequestTemplate(0x82000000, rpb_correl_tbl_entry, rpb_correl_tbl_entry, 0, rpb_correl_tbl_entry, 0, 0);
    updateLength(offset);
  }

  /**
   * Uses 0x88000000 as the default template flags.
   */
  public synchronized void prepare(int rpb_correl_tbl_entry, String sql) throws IOException{
    prepare(rpb_correl_tbl_entry,sql,0x88000000);
  }

  /**
   * Appends a request with one parameter, the SQL text converted through the stream's CCSID; the
   * caller sends it.
   */
  public synchronized void prepare(int rpb_correl_tbl_entry, String sql, int flag) throws IOException{
    int offsetOfRequest = this.putRequestHeader(0xE004,0x1803);
    writeRequestTemplate(flag, rpb_correl_tbl_entry, rpb_correl_tbl_entry, 0, rpb_correl_tbl_entry, 0, 1);
    // - write statement -
    writeEbcdicCCSIDParameter(0x3807, sql);
    updateLength(offsetOfRequest);
  }

  /**
   * The XA requests share one layout: header code 0xE00A, template flags 0x80000000 with count 3,
   * then rmid as a 4-byte parameter, the xid as a raw byte parameter and flags as a 4-byte
   * parameter. Only the second header value differs between them.
   */
  public synchronized void writeXaStart(byte[] xid, int rmid, int flags) throws IOException {
    int offsetOfRequest = putRequestHeader(0xE00A, 0x18A9);
    writeRequestTemplate(0x80000000, 0, 0, 0, 0, 0, 3);
    writeIntParameter(0x38A0, rmid);
    writeBytesParameter(0x38A2, xid);
    writeFlagsParameter( 0x38A5, flags);
    updateLength(offsetOfRequest);
  }

  public synchronized void writeXaEnd(byte[] xid, int rmid, int flags) throws IOException {
    int offsetOfRequest = putRequestHeader(0xE00A, 0x18A3);
    writeRequestTemplate(0x80000000, 0, 0, 0, 0, 0, 3);
    writeIntParameter(0x38A0, rmid);
    writeBytesParameter(0x38A2, xid);
    writeFlagsParameter( 0x38A5, flags);
    updateLength(offsetOfRequest);
  }

  public synchronized void writeXaPrepare(byte[] xid, int rmid, int flags) throws IOException {
    int offsetOfRequest = putRequestHeader(0xE00A, 0x18A6);
    writeRequestTemplate(0x80000000, 0, 0, 0, 0, 0, 3);
    writeIntParameter(0x38A0, rmid);
    writeBytesParameter(0x38A2, xid);
    writeFlagsParameter( 0x38A5, flags);
    updateLength(offsetOfRequest);
  }

  public synchronized void writeXaForget(byte[] xid, int rmid, int flags) throws IOException{
    int offsetOfRequest = putRequestHeader(0xE00A, 0x18A4);
    writeRequestTemplate(0x80000000, 0, 0, 0, 0, 0, 3);
    writeIntParameter(0x38A0, rmid);
    writeBytesParameter(   0x38A2, xid);
    writeFlagsParameter(  0x38A5, flags);
    updateLength(offsetOfRequest);
  }

  public synchronized void writeXaCommit(byte[] xid, int rmid, int flags) throws IOException {
    int offsetOfRequest = putRequestHeader(0xE00A, 0x18A1);
    writeRequestTemplate(0x80000000, 0, 0, 0, 0, 0, 3);
    writeIntParameter(0x38A0, rmid);
    writeBytesParameter(0x38A2, xid);
    writeFlagsParameter( 0x38A5, flags);
    updateLength(offsetOfRequest);
  }

  public synchronized void writeXaRollback(byte[] xid, int rmid, int flags) throws IOException{
    int offsetOfRequest = putRequestHeader(0xE00A, 0x18A8);
    writeRequestTemplate(0x80000000, 0, 0, 0, 0, 0, 3);
    writeIntParameter(0x38A0, rmid);
    writeBytesParameter( 0x38A2, xid);
    writeFlagsParameter(0x38A5, flags);
    updateLength(offsetOfRequest);
  }

  /**
   * Follows the layout of the other XA requests, but maxXids is written as a 4-byte parameter in
   * place of the xid.
   */
  public synchronized void writeXaRecover(int maxXids, int rmid, int flags)throws IOException{
    int offsetOfRequest = this.putRequestHeader(0xE00A, 0x18A7);
    writeRequestTemplate(0x80000000, 0, 0, 0, 0, 0, 3);
    writeIntParameter(0x38A0, rmid);
    writeCountParameter(0x38A6, maxXids);
    writeFlagsParameter(0x38A5, flags);
    updateLength(offsetOfRequest);
  }

  //---------------------------------------------------
  //------- ParamHandling
  //---------------------------------------------------
  public synchronized void writeBytesParameter(int id, byte[] value) throws IOException{
    // The length is 6 plus the array size; e.g. a 16-byte xid gives 22.
    writeByte4(6+value.length);
    writeByte2(id);
    writeBytes(value);
  }
  /**
   * This wrapper and the next two write the same 10-byte parameter and differ only in name.
   */
  public synchronized void writeIntParameter(int id, int value) throws IOException {
    writeByte4Parameter(id,value);
  }
  public synchronized void writeFlagsParameter(int id, int value) throws IOException {
    writeByte4Parameter(id,value);
  }
  public synchronized void writeCountParameter(int id, int value) throws IOException {
    writeByte4Parameter(id,value);
  }

  //---------------------------------------------------
  //
  // Query - and other request methods.
  //
  //---------------------------------------------------
  /**
   * Returns true if any parameter of the list is registered and therefore
   * needs an indicator.
   */
  private boolean hasNullIndicator(Vector list){
    // Stops at the first registered parameter; an empty list gives false. Every element is cast to
    // As400Parameter.
    for(int i=0; i<list.size(); i++){
      if(((As400Parameter)list.elementAt(i)).isRegistered()){
        return true;
      }
    }
    return false;
  }

  public synchronized void openDescribe(int rpb_correl_tbl_entry) throws IOException{
    int offsetOfRequest = putRequestHeader(0xE004, 0x1804);
    writeRequestTemplate(0x88000000, rpb_correl_tbl_entry, rpb_correl_tbl_entry, 0, rpb_correl_tbl_entry, 0, 0);
    updateLength(offsetOfRequest);
  }

  /**
   * Resets the buffer and builds a fetch with one 4-byte row-count parameter. It then patches the
   * total length and sends at once with the statement, which allows compression and logging.
   */
  public synchronized void sendFetch(int destIdx, int rpbArrayMaxNumEle, As400Statement stmt) throws IOException {
    writeRequestHeader(0xE004, 0x180B);
    writeRequestTemplate(0x84000000, destIdx, destIdx, 0, destIdx, 0, 1);
    writeByte4Parameter(0x380C, rpbArrayMaxNumEle);
    updateHeaderLength();
    send(stmt);
  }

  /**
   * Builds the same fetch plus a second parameter. send is called without a statement, so this
   * request is never compressed or logged.
   */
  public synchronized void sendFetch(int rpb_correl_tbl_entry, int rowCount, int orientation, int position)throws IOException{
    writeRequestHeader(0xE004, 0x180B);
    writeRequestTemplate(0x84000000,
        rpb_correl_tbl_entry,
        rpb_correl_tbl_entry, 0,
        rpb_correl_tbl_entry, 0, 2);
    writeByte4Parameter(0x380C, rowCount);
    // The 0x380E parameter is built by hand. Its length comes to 8, or to 12 when orientation is 7
    // and the 4-byte position is added.
    int offset = this.currentOffset();
    writeByte4(0);
    writeByte2(0x380E);
    writeByte2(orientation);
    if(orientation == 7){
      writeByte4(position);
    }
    // Patches the length of the hand-built 0x380E parameter before the total length is patched.
    updateLength(offset);
    updateHeaderLength();
    send();
  }
  /**
   * Same layout as prepare, but the caller supplies the template flags; the caller also sends it.
   */
  public synchronized void bindParameter(int rpb_correl_tbl_entry,String sql,int bitmap) throws IOException {
    int offsetOfRequest =this.putRequestHeader(0xE004, 0x1806);
    writeRequestTemplate(bitmap, rpb_correl_tbl_entry, rpb_correl_tbl_entry, 0, rpb_correl_tbl_entry, 0, 1);
    writeEbcdicCCSIDParameter(0x3807, sql);
    updateLength(offsetOfRequest);
  }

  /**
   * The byte widens to int with its sign, and writeByteParameter keeps only the low 8 bits, so a
   * negative byte is sent with the same bit pattern.
   */
  public synchronized void writeByteParam(int key, byte byt)  throws IOException{
    writeByteParameter(key,byt);
  }

  /**
   * When the list is non-empty, appends an execute request whose single parameter is a one-row
   * array holding every parameter value, with length fields patched at the end.
   */
  public synchronized void sendExecute(int rpbArrayDestInput,
      Vector paramList,
      int flags,
      boolean version)throws IOException, SQLException{
    // An empty list needs no value array, so a describe request is appended instead.
    if(paramList.size()==0){
      describe(rpbArrayDestInput);
    } else {
      int offsetOfRequest =this.putRequestHeader(0xE004, 0x1805);
      writeRequestTemplate(flags, rpbArrayDestInput, rpbArrayDestInput, 0, rpbArrayDestInput, rpbArrayDestInput, 1);

      // Start of the array parameter; its 4-byte length placeholder is patched once the values are
      // written.
      int offset = this.currentOffset();
      this.writeByte4(0);
      if(version) {
        this.writeByte2(0x381F); // array offset
      } else {
        this.writeByte2(0x3811); // array offset
      }
      boolean hasIndic = hasNullIndicator(paramList);
      // create indicators

      int fieldCount= 1;
      // Bitmap 2 is written only when at least one parameter is registered, and then one 2-byte
      // indicator per parameter follows the element length.
      int bitmap    = (hasIndic)?2:0;
      // Four zero bytes, then fieldCount 1, the number of rows in the array.
      this.writeByte4(0);
      this.writeByte4(fieldCount);
      this.writeByte2(paramList.size());                 // field count
      this.writeByte2(bitmap);                           // field bitmap
      if(version){this.writeByte4(0);}
      // The element-length placeholder is 4 bytes when version is true and 2 bytes otherwise; it
      // is later patched with the sum of the field lengths.
      int dataOffset = this.currentOffset();             // offset of (length infos)
      if(version){
        this.writeByte4(0);
      } else {
        this.writeByte2(0);                              // array element length
      }

      if(hasIndic){
        for(int i=0; i<paramList.size(); i++){
          this.writeByte2(((As400Parameter)paramList.elementAt(i)).isRegistered()?0xffff:0);
        }
      }
      int length = 0;
      for(int i=0; i<paramList.size(); i++){
        As400Parameter param = (As400Parameter)paramList.elementAt(i);
        if(param != null){
          // Exactly getFieldLength() bytes of each parameter's native form are written, and the same
          // count is added to length.
          this.writeBytes(param.toNativeBytes(),0,param.getFieldLength());
          length+=param.getFieldLength();
        } else {
          // Thrown with the 1-based position; the bytes already appended for this request stay in
          // the buffer.
          throw new SQLException("Parameter " +(i+1)+" was not declared, please use setXXX to declare it.");
        }
      }
      if(version){
        updateOffsetByte4(length, dataOffset);
      } else {
        updateOffsetByte2(length, dataOffset);
      }
      // Worked example with version false, no indicators and field lengths 4 and 10: 20 bytes of
      // array header plus 14 data bytes give 34 here, and the element length is 14. With version
      // true, the array header is 26 bytes, giving 40.
      updateOffsetByte4(this.currentOffset() - offset, offset);
      updateLength(offsetOfRequest);
    }
  }

  /**
   * Appends a request with one fixed-size descriptor per parameter, carrying its type, length,
   * scale, precision and CCSID; no values are written. When version is true the descriptors are 64
   * bytes with 4-byte lengths; otherwise they are 54 bytes with 2-byte lengths.
   */
  public synchronized void sendParameters(int handle, Vector paramList, boolean version)throws IOException, SQLException{
    int offsetOfRequest = this.putRequestHeader(0xE004, 0x1E00);
    writeRequestTemplate(0x00000000, handle, handle, 0, handle, handle, 1);
    int offset = currentOffset();
    writeByte4(0);

    if(version){
      // Sub-header: code point 0x381E, then 1, the parameter count and zero, each 4 bytes wide,
      // followed by the length placeholder.
      writeByte2(0x381E);
      writeByte4(1);
      writeByte4(paramList.size());
      writeByte4(0);

      // Placeholder for the sum of getFieldLength() over all parameters, patched after the loop.
      int offsetForData = currentOffset(); // save
      writeByte4(0);
      int length = 0;
      for(int i=0; i<paramList.size(); i++){
        As400Parameter param = (As400Parameter)paramList.elementAt(i);
        if(param != null){
          // 0x40 is this descriptor's own size: 2+2+4+2+2+2+1+1+1+4+5+4+34 = 64 bytes.
          writeByte2(0x40);
          writeByte2(param.getNativeType());
          writeByte4(param.getFieldLength());
          writeByte2(param.getScale());
          writeByte2(param.getPrecision());
          writeByte2(param.getCcsid());
          writeByte1(0xF0);
          writeByte1(0);
          writeByte1(1);
          writeByte4(param.getLobLocator());
          writeBytes(new byte[5]);
          writeByte4(0);
          writeBytes(new byte[34]);
          length += param.getFieldLength();
        } else {
          throw new SQLException("Parameter " +(i+1)+" was not declared, please use setXXX to declare it.");
        }
      }
      this.updateOffsetByte4(length, offsetForData);

    } else {
      // Sub-header: code point 0x3801, 4 zero bytes and a 2-byte parameter count, followed by a
      // 2-byte length placeholder.
      writeByte2(0x3801);
      writeByte4(0);
      writeByte2(paramList.size());
      // field_count sizes will follow
      int offsetForData = currentOffset();
      writeByte2(0);
      short length = 0;
      for(int i=0; i<paramList.size(); i++){
        As400Parameter param = (As400Parameter)paramList.elementAt(i);
        if(param != null){
          // 0x36 is this descriptor's own size: six 2-byte fields plus 42 zero bytes make 54.
          writeByte2(0x36);
          writeByte2(param.getNativeType());
          writeByte2(param.getFieldLength());
          writeByte2(param.getScale());
          writeByte2(param.getPrecision());
          writeByte2(param.getCcsid());
          writeBytes(new byte[42]);
          length += param.getFieldLength();
        } else {
          throw new SQLException("Parameter " +(i+1)+" was not declared, please use setXXX to declare it.");
        }
      }
      this.updateOffsetByte2(length, offsetForData);
    }
    // For two parameters this patches 22 + 2 × 64 = 150 when version is true, and 14 + 2 × 54 =
    // 122 otherwise.
    this.updateOffsetByte4(this.currentOffset() - offset, offset);
    this.updateLength(offsetOfRequest);
  }

  /**
   * Appends a catalog request with header code 0xE006. It carries three parameters: the name as a
   * CCSID string, a byte parameter and a 4-byte parameter. The template's fifth field is 0 here,
   * as in the other catalog requests.
   */
  public synchronized void requestSchemas(int handle, String name)throws IOException{
    int offsetOfRequest =this.putRequestHeader(0xE006, 0x1800);
    writeRequestTemplate(0xEC000000, handle, handle, 0, 0, 0, 3);
    writeEbcdicCCSIDParameter(0x3801,name);
    writeByteParameter(0x3816,0xf1);
    writeByte4Parameter(0x381D,0x80000000);
    updateLength(offsetOfRequest);
  }

  /**
   * Writes seven parameters in this order, matching the count 7 in the template; tableType is sent
   * as 2 bytes and flags as 4 bytes.
   */
  public synchronized void requestTables(int rpbCorrelTblEntry, String schema, String table,
      int tableType, int flags)throws IOException{
    int offsetOfRequest =this.putRequestHeader(0xE006, 0x1804);
    writeRequestTemplate(0xFC000000, rpbCorrelTblEntry, rpbCorrelTblEntry, 0, 0, 0, 7);
    writeEbcdicCCSIDParameter(0x3801,    schema);
    writeByteParameter(       0x3816,      0xf1);
    writeEbcdicCCSIDParameter(0x3802, table);
    writeByteParameter(       0x3817,     0xf1);
    writeByteParameter(       0x382A,      0xf0);
    writeByte2Parameter(      0x3809,    tableType);
    writeByte4Parameter(      0x3821,flags);
    updateLength(offsetOfRequest);
  }

  /**
   * Sends lat as a 1-byte parameter here, while requestIndexInfo sends its lat as a 2-byte
   * parameter.
   */
  public synchronized void requestRowIdentifier(int handle, String schema, String table, int flags, int lat) throws IOException {
    int offsetOfRequest =this.putRequestHeader(0xE006, 0x180B);
    writeRequestTemplate(0xEC000000, handle, handle, 0, 0, 0, 5);
    writeEbcdicCCSIDParameter(0x3801, schema);
    writeEbcdicCCSIDParameter(0x3802, table);
    writeByteParameter(0x382A, 0xf0);
    writeByteParameter(0x3814, lat);
    writeByte4Parameter(0x3828, flags);
    updateLength(offsetOfRequest);
  }

  /**
   * Sends fop as the byte parameter after both the schema and the table name; the template count 9
   * matches the nine parameters written.
   */
  public synchronized void requestColumns(int rpbCorrelTblEntry, String schema, String table,
      String column, int flags, int fop)throws IOException{
    int offsetOfRequest =this.putRequestHeader(0xE006, 0x1807);
    writeRequestTemplate(0x8C000000, rpbCorrelTblEntry, rpbCorrelTblEntry, 0, 0, 0, 9);
    writeEbcdicCCSIDParameter(0x3801,   schema);
    writeByteParameter(0x3816,        fop); // fop
    writeEbcdicCCSIDParameter(0x3802, table);
    writeByteParameter(0x3817,       fop);
    writeEbcdicCCSIDParameter(0x380C, column);
    writeByteParameter(0x381B, 0xf1);
    writeByteParameter(0x382A, 0xf0);
    writeByte4Parameter(0x3824, flags);
    writeByte2Parameter(0x382E, 2);
    updateLength(offsetOfRequest);
  }

  /**
   * Five parameters, matching the template count: schema, table, a fixed byte, flags as 4 bytes
   * and lat as 2 bytes.
   */
  public synchronized void requestIndexInfo(int rpbCorrelTblEntry, String schema, String table, int flags, int lat) throws IOException {
    int offsetOfRequest =this.putRequestHeader(0xE006, 0x1808);
    writeRequestTemplate(0xEC000000, rpbCorrelTblEntry, rpbCorrelTblEntry, 0, 0, 0, 5);
    writeEbcdicCCSIDParameter(0x3801, schema);
    writeEbcdicCCSIDParameter(0x3802, table);
    writeByteParameter(0x382A, 0xf0);
    writeByte4Parameter(0x3825, flags);
    writeByte2Parameter(0x380D, lat);
    updateLength(offsetOfRequest);
  }

  /**
   * Appends a request with a single byte parameter built from flag; the caller sends it.
   */
  public synchronized void writeDelete(int rpbCorrelTblEntry, int flag) 	throws IOException {
    int offsetOfRequest =this.putRequestHeader(0xE004, 0x180A);
    writeRequestTemplate(0, rpbCorrelTblEntry, rpbCorrelTblEntry, 0,  rpbCorrelTblEntry, 0, 1);
    writeByteParameter(0x3810, flag);
    updateLength(offsetOfRequest);
  }

  /**
   * Resets the buffer and sends immediately. commit true uses command 0x1807, false uses 0x1808.
   */
  public synchronized void writeEndTransactionRequest(boolean commit, int holdability)throws IOException{
    // Resets the buffer first, so any queued, unsent bytes are dropped, then sends at once without
    // a statement. Only HOLD_CURSORS_OVER_COMMIT writes 1 in the 0x380F byte; any other value
    // writes 0.
    if(commit){
      writeRequestHeader(0xE004, 0x1807);
    } else {
      writeRequestHeader(0xE004, 0x1808);
    }
    writeRequestTemplate(0xE2000000, 1, 1, 0, 0, 0, 1);
    if(holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT){
      writeByteParameter(0x380F, 1);
    } else {
      writeByteParameter(0x380F, 0);
    }
    updateHeaderLength();
    send();
  }

  /**
   * Resets the buffer and sends at once, using the same three package parameters that
   * openStatement can append.
   */
  public synchronized void setPackage(String packageLibrary, String packageName) throws IOException{
    writeRequestHeader(0xE004, 0x180F);
    writeRequestTemplate(0x00000000, 1, 1, 0, 0, 0, 3);
    writeEbcdicCCSIDParameter(0x3801, packageLibrary);
    writeEbcdicCCSIDParameter(0x3804, packageName);
    writeByte2Parameter(0x3813,0);
    updateHeaderLength();
    send();
  }

  /**
   * Passes a null list, so paramsPresent is false and no value array is written.
   */
  public synchronized void executeWithoutParams(int dest, int fetchRows, int holdability) throws IOException, SQLException {
    executeWithParams(dest, fetchRows, null, 0x86000000, false, holdability);
  }

  /**
   * Uses the same template flags as executeWithoutParams, 0x86000000, but includes the parameter
   * values.
   */
  public synchronized void sendOpen(int dest, int fetchRows, Vector paramList, boolean version, int holdability) throws IOException, SQLException {
    executeWithParams(dest, fetchRows, paramList, 0x86000000, version, holdability);
  }

  /**
   * Appends an execute request with a 4-byte row-count parameter, a holdability byte when
   * applicable and, for a non-empty list, the value array laid out as in sendExecute. The template
   * count is 1 or 2 for -9999 and 2 or 3 otherwise, taking the larger value when values are
   * present.
   */
  public synchronized void executeWithParams(int dest, int fetchRows, Vector paramList, int flags, boolean version, int holdability) throws IOException, SQLException {
    boolean paramsPresent = (paramList != null)&&(paramList.size()>0);
    int offsetOfExecute = this.putRequestHeader(0xE004, 0x180E);

    // -9999 means no holdability parameter is sent
    if(holdability == -9999){
      writeRequestTemplate(flags, dest, dest, 0, dest, dest, paramsPresent ? 2 : 1);
    } else {
      writeRequestTemplate(flags, dest, dest, 0, dest, dest, paramsPresent?3:2);
    }
    writeByte4Parameter(0x380C, fetchRows);
    // Only the two holdability values add the 0x3830 byte parameter.
    if(holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT){
      writeByteParam(0x3830,(byte)0xd5);
    } else if(holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT){
      writeByteParam(0x3830,(byte)0xE8);
    }
    if(paramsPresent){
      // Same array layout as in sendExecute.
      int offsetForEntry = currentOffset();
      this.writeByte4(0);
      if(version) {
        this.writeByte2(0x381F); // array offset
      } else {
        this.writeByte2(0x3811); // array offset
      }
      boolean hasIndic = hasNullIndicator(paramList);
      this.writeByte4(0);
      this.writeByte4(1);
      this.writeByte2(paramList.size());                // number of columns
      this.writeByte2((hasIndic)?2:0);                  // field bitmap

      if(version){this.writeByte4(0);}
      int dataOffset = this.currentOffset();            // length offset
      if(version){
        this.writeByte4(0);                             // array element length
      } else {
        this.writeByte2(0);
      }

      if(hasIndic){
        for(int i=0; i<paramList.size(); i++){
         this.writeByte2(((As400Parameter)paramList.elementAt(i)).isRegistered()?0xffff:0);
        }
      }

      int length = 0;
      for(int i=0; i<paramList.size(); i++){
        As400Parameter param = (As400Parameter)paramList.elementAt(i);
        if(param != null){
          this.writeBytes(param.toNativeBytes(),0,param.getFieldLength());
          length+=param.getFieldLength();
        } else {
          throw new SQLException("Parameter " +(i+1)+" was not declared, please use setXXX to declare it.");
        }
      }
      if(version){
        updateOffsetByte4(length, dataOffset);
      } else {
        updateOffsetByte2(length, dataOffset);
      }
      // Patches the array parameter's length from its start to the current position.
      updateOffsetByte4(this.currentOffset() - offsetForEntry, offsetForEntry);
    }
    // Then patches the whole request's length from its header.
    updateLength(offsetOfExecute);
  }

  /**
   * Resets the buffer, puts the correlation entry only in the second template field, adds no
   * parameters and sends at once with the statement.
   */
  public synchronized void sendRequest(int rpb_correl_tbl_entry, As400Statement stmt) throws IOException {
    writeRequestHeader(0xE004, 0x1F00);
    writeRequestTemplate(0xE2000000, rpb_correl_tbl_entry, 0, 0, 0, 0, 0);
    updateHeaderLength();
    send(stmt);
  }

  /**
   * Resets the buffer and writes locator, offset and length as three 4-byte parameters; it does
   * not send, so the caller must call send afterwards.
   */
  public synchronized void retrieveLob(int rpb_correl_tbl_entry,
                                          int locator,
                                          int offset,
                                          int length) throws IOException {
    writeRequestHeader(0xE004, 0x1816);
    writeRequestTemplate(0x84000000, rpb_correl_tbl_entry, rpb_correl_tbl_entry, 0, rpb_correl_tbl_entry, 0, 3);
    writeByte4Parameter(0x3818, locator);
    writeByte4Parameter(0x381A, offset);
    writeByte4Parameter(0x3819, length);
    updateHeaderLength();
  }

  /**
   * Writes four parameters: the locator, a fixed 0 under 0x381A (where retrieveLob sends its
   * offset), the data length and the data itself.
   */
  public synchronized void sendLobWrite(int rpb_correl_tbl_entry,int locator, byte[] data) throws IOException {
    // Like retrieveLob, this resets the buffer and leaves sending to the caller.
    writeRequestHeader(0xE004, 0x1817);
    writeRequestTemplate(0x84000000, rpb_correl_tbl_entry, rpb_correl_tbl_entry, 0, rpb_correl_tbl_entry, 0, 4);
    writeByte4Parameter(0x3818, locator);
    writeByte4Parameter(0x381A, 0);
    writeByte4Parameter(0x3819, data.length);
    // 12 = 4-byte length + 2-byte code point + 2 bytes of 0xFFFF + 4-byte data length, followed
    // by the data. For example, 20 bytes of data give 32.
    writeByte4(12 + data.length);
    writeByte2(0x381D);
    writeByte2(0xFFFF);
    writeByte4(data.length);
    writeBytes(data);
    // --------------------
    updateHeaderLength();
  }
}
