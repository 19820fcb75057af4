/*
 * Packs rows into a byte layout: a column-description header built by addColumn, then a 14-byte
 * table header, two indicator bytes per column per row, and fixed-length row records. Add every
 * column before the first nextRow, because the row arrays are sized from the row length at that
 * call. Call nextRow before any setter, because currentRow starts at -1.
 */
package hit.as400sql;

public class RowBuffer {
  private byte[] header = null;
  private byte[] tableHeader = null;
  private byte[] indicators = null;
  private byte[] rowData = null;
  private int rowCount = 0;
  private int currentRow = -1;
  private int capacity = 20;
  private int rowDataLength = 0;
  private int maxColumns = 0;
  /**
   * Start of each column within a row record, in the order the columns are added; 256 slots bound
   * the column count.
   */
  private int[] columnOffsets = new int[256];
  private int addedColumns = 0;
  
  public RowBuffer(int numColumns) {
    maxColumns = numColumns;
    // Eight header bytes, then 54 bytes per column entry; the column count goes at offset 4 and
    // the total row length at offset 6.
    header = new byte[8+(maxColumns*54)];
    writeShort(header,4,maxColumns);
  }

  private void writeShort(byte[] buf, int offset, int value) {
    buf[offset] = (byte)(value >> 8);
    buf[offset+1] = (byte)value;
  }

  private void writeInt(byte[] buf, int offset, int value) {
    buf[offset] = (byte)(value >> 24);
    buf[offset+1] = (byte)(value >> 16);
    buf[offset+2] = (byte)(value >> 8);
    buf[offset+3] = (byte)value;
  }

  private void copyBytes(byte[] buf, int offset, byte[] src) {
    System.arraycopy(src, 0, buf, offset, src.length);
  }
  
  public void addColumn(int type, int fieldLength, int scale, int precision, int ccsid, int nameLength, int nameCcsid, String colName) {
    // Entry n starts at 8 + 54n, so the third column (n = 2) starts at byte 116; its name,
    // converted with CCSID 37, goes from entry offset 24.
    int offset = 8+(addedColumns * (4+50));
    writeShort(header,offset+2,type);
    writeShort(header,offset+4,fieldLength);
    writeShort(header,offset+6,scale);
    writeShort(header,offset+8,precision);
    writeShort(header,offset+10,ccsid);
    writeShort(header,offset+20,nameLength);
    writeShort(header,offset+22,nameCcsid);    
    copyBytes(header,offset+24,CodePageRegistry.unicodeToNative(37, colName.toCharArray()));    
    columnOffsets[addedColumns] = rowDataLength;
    // Each column takes fieldLength bytes per row, so fieldLength must cover what the setter writes: 4
    // for setInt, 2 plus the text for setVarString.
    rowDataLength += fieldLength;
    writeShort(header,6,rowDataLength);
    addedColumns++;
  }
  
  public byte[] getBuffer() {
    return header;
  }

  public int getRowCount() {
    return rowCount;
  }
  
  public byte[] toByteArray() {
    // With no row started, the row arrays were never allocated.
    if (rowCount == 0) return null;
    // For 2 rows, 3 columns and a 10-byte row: 14 + 12 indicator bytes + 20 data bytes = 46.
    byte[] data = new byte[14+(rowCount*maxColumns*2)+(rowCount*rowDataLength)];
    System.arraycopy(tableHeader, 0, data, 0, 14);
    System.arraycopy(indicators, 0, data, 14, (rowCount*maxColumns*2));
    System.arraycopy(rowData,0,data,14+(rowCount*maxColumns*2),(rowCount*rowDataLength));
    return data;
  }
  
  /**
   * The first call writes the column count and row length into the table header and makes room for
   * 20 rows; later calls add 20 rows once all are used, so the 21st nextRow grows capacity to 40.
   */
  private void ensureCapacity() {
    if (tableHeader == null) {
      tableHeader = new byte[14];
      writeShort(tableHeader,8,maxColumns);
      writeShort(tableHeader,10,2);      
      writeShort(tableHeader,12,rowDataLength);
      indicators = new byte[capacity*maxColumns*2];
      rowData = new byte[capacity*rowDataLength];
    } else if (rowCount == capacity) {
      capacity += 20;
      indicators = growArray(indicators, capacity*maxColumns*2);
      rowData = growArray(rowData, capacity*rowDataLength);
    }
  }
  
  private static byte[] growArray(byte[] array, int newLength) {
    byte [] grown = new byte[newLength];
    System.arraycopy(array, 0, grown, 0, array.length);
    return grown;    
  }
  
  public void nextRow() {
    ensureCapacity();
    rowCount++;
    writeInt(tableHeader, 4, rowCount);
    currentRow++;
  }
  
   public void setNull(int colID) {
    // Non-null columns keep the zero indicators left from allocation.
    writeShort(indicators,(currentRow*maxColumns*2)+(colID*2), 0xffff);
  }
  
  public void setInt(int colID, int var) {
    writeInt(rowData,(currentRow*rowDataLength)+columnOffsets[colID],var);
  }
  
  public void setShort(int colID, int var) {
    writeShort(rowData,(currentRow*rowDataLength)+columnOffsets[colID],var);
  }

  public void setBytes(int colID, byte[] var) {
    copyBytes(rowData,(currentRow*rowDataLength)+columnOffsets[colID],var);
  }
    
  public void setString(int colID, String var) {
    if (var == null) {
      setNull(colID);
    } else {
      copyBytes(rowData,(currentRow*rowDataLength)+columnOffsets[colID],CodePageRegistry.unicodeToNative(37, var.toCharArray()));
    }
  }
  
  public void setVarString(int colID, String var) {
    if (var == null) {
      setNull(colID);
    } else {
      int offset = (currentRow*rowDataLength);
      // The prefix counts characters, not converted bytes.
      writeShort(rowData,offset+columnOffsets[colID],var.length());
      copyBytes(rowData,offset+columnOffsets[colID]+2,CodePageRegistry.unicodeToNative(37, var.toCharArray()));
    }
  }
 
}
