package hit.as400sql;

import java.sql.SQLException;

/** 
 * Provides the mechanism for compressing/uncompressing data. 
 * Compression uses the RLE (run length encoding) algorithm.
 */
public class RleCodec {

  
/**
 * Compress the input data using the RLE algorithm.
 * 
 * @return The length of the compressed data, or -1 if the data was not compressed.
 */
  public static int compress(byte[] orgData, int orgOff, int orgLen, byte[] compressed, int compOff, byte esc) throws SQLException {
    // Only the start offsets and the length are checked here; orgOff + orgLen must still lie
    // within orgData, or the loop will throw ArrayIndexOutOfBoundsException.
    if (orgData == null || orgOff >= orgData.length || orgLen <= 0 || compressed == null || compOff >= compressed.length)
      throw new As400SqlException("Invalid parameters for RLE compression!");
    return RleCodec.compressRuns(orgData, orgOff, orgLen, compressed, compOff, esc);
  }

    /**
     * Output format: a literal escape byte becomes two escape bytes. A run becomes five bytes: the
     * escape byte, a 2-byte pattern, then a 2-byte big-endian repeat count. Other bytes are copied
     * unchanged.
     */
    private static int compressRuns(byte[] orgData, int orgOff, int orgLen, byte[] compressed, int compOff, byte esc) throws SQLException {
      int c = -1;
      int os = orgOff;
      int cs = compOff;
      boolean overflow = false;
      int oe = orgOff + orgLen;
      int compLen = compressed.length;
      
      while (os < oe && !overflow) {
        // The escape byte is doubled so the decoder cannot mistake it for the start of a run.
        if (orgData[os] == esc) {   // check if we have any escape chars
          if (cs + 2 <= compLen) {
            compressed[cs++] = esc;
            compressed[cs++] = esc;
            os++;
          } else {
            overflow = true;
          }
          continue; // go back to top and check for more
        }
      
        // check if we have any more runs

        if (os + 1 >= oe) { // do we have any chars left in orgData?
          // A single trailing byte cannot form a 2-byte pattern, so it is copied as is.
          if (cs < compLen) { 
            compressed[cs++] = orgData[os++];
          } else {
            overflow = true;
          }
          continue;
        }

        // A pair ending in the escape byte never becomes a run pattern. This also means matched
        // pairs below never contain the escape byte.
        if (orgData[os+1] == esc) { // check if next char is escape char
          if (cs + 1 + 2 <= compLen) {  // space for the char and the doubled escape char?
            compressed[cs++] = orgData[os++]; // continue adding chars
            compressed[cs++] = esc;
            compressed[cs++] = esc;
            os++;
          } else {
            overflow = true;
          }
          continue; // go back to top and check for more runs
        }
  
        // check for runs - we might or might not have one
        int sav = os; // save our orgData offset
        // Runs are counted in 2-byte units, built big-endian from the current pair.
        c = ((orgData[os] & 0xff) << 8) + (orgData[os + 1] & 0xff);
        int count = 1;
        os += 2; // position past the 2 chars we just built 'c' from
        // look at the next char
        while (os+1 < oe && (c == ((((orgData[os] & 0xff) << 8) + (orgData[os + 1] & 0xff))))
          && count < 0xFFFF) {
          os+= 2;
          count++;
        }
        
        // A run is only worth it at 5 or more pairs. For example, 5 copies of one pair take 10
        // bytes raw but 5 bytes encoded.
        if (count*2 >= 2*5) { // do runs (including esc char) create space savings?
          if (cs + 5 <= compLen) { // space for another run-length?
            compressed[cs++] = esc;
            compressed[cs++] = (byte)(c>>>8);
            compressed[cs++] = (byte)c ;
            compressed[cs++] = (byte)(count >>> 8);
            compressed[cs++] = (byte)count;
          } else {
            overflow = true;
          }
        } else { // nope, no savings
          
          // Rewind and copy the pairs literally. They need no escaping because the pattern holds
          // no escape byte.
          os = sav;
          int l = (count * 2) -1 ;
          // Same as cs + count*2 <= compLen: every pair must fit.
          if (cs + l < compLen) {
            for (int j =0; j < count*2; j++)
              compressed[cs++] = orgData[os++];
          } else {
            overflow = true;
          }
        }
      }
      int ret = cs - compOff;
      // -1 means the result did not fit or was not shorter than the input, so the caller should
      // keep the raw data.
      if (overflow || ret >=  orgLen) ret = -1;
      return ret;
    }

  /**
   * Decompress the input data using the RLE algorithm into the given array.
   */
  public static void decompress(byte[] compressed, int compOff, int compLen, byte[] uncompressed, int unCompOff, byte esc) throws SQLException {
    if (compressed == null || compOff >= compressed.length || compLen <= 0 || uncompressed == null || unCompOff >= uncompressed.length)
      throw new As400SqlException("Invalid parameters for RLE decompression!");
    // With sizeToFit false the result is written into uncompressed in place, and bytes that do not
    // fit are dropped.
    RleCodec.decompressRuns(compressed, compOff, compLen, uncompressed, unCompOff, esc, false);
  }
  
    /**
     * Once output stops fitting, decoding goes on without writing. sos and suos record the first
     * input and output positions that missed, and overflow counts the bytes still needed.
     */
    private static byte[] decompressRuns(byte[] orgData, int orgOff, int orgLen, byte[] uncompressed, int unCompOff, byte esc,
                                         boolean sizeToFit) throws SQLException {
      int os = orgOff;
      int uos = unCompOff;
      int sos = -1;
      int suos = -1;
      boolean full = false;
      int overflow = 0;
      
      int oe = orgOff + orgLen;
      int c;
      int count;
      int uncompLen = uncompressed.length;

      while (os < oe) {
        if (orgData[os] == esc) {
          if (os + 1 < oe) {
            if (orgData[os+1] == esc) {
              if (uos < uncompLen) {
                    uncompressed[uos] = esc;
                  } else {
                    if (!full) {
                      suos = uos;
                      sos = os;
                    }
                    full = true;
                    overflow++;
                  }
              os += 2;
              uos++;
            } else if (os + 2 + 2 < oe) {
              // this is a run-length
              c = ((orgData[os+1] & 0xff) << 8) + (orgData[os + 1 + 1] & 0xff);
              count = ((orgData[os + 1 + 2] & 0xff) << 8) + (orgData[os + 1 + 2 + 1] & 0xff);
              // A run is written only if all of it fits. Otherwise uos still advances, so
              // everything after it counts as overflow.
              if (uos + count*2  <= uncompLen) {
                for (int i = 1; i <= count; i++) {
                  uncompressed[uos] = (byte)(c >>> 8);
                  uncompressed[uos+1] = (byte)c;
                  uos += 2;
                }
              } else {
                if (!full) {
                  suos = uos;
                  sos = os;
                }
                full = true;
                overflow = overflow + (count*2);
                uos = uos + (count*2);
              }
              os +=  5;
            } else {
              throw new As400SqlException("Invalid RLE format!");
            }
          } else {
            throw new As400SqlException("Invalid RLE escape format!");
          }
        } else {
          if (uos < uncompLen) {
            uncompressed[uos++] = orgData[os++];
          } else {
            if (!full) {
              suos = uos;
              sos = os;
            }
            full = true;
            overflow++;
            os++;
            uos++;
          }
        }
      }
      if (full) {
        if (sizeToFit) {
          // suos + overflow is the full decoded length. Decoding restarts at sos into an array of
          // exactly that size.
          byte[] temp = new byte[suos + overflow];
          System.arraycopy(uncompressed, 0, temp, 0, suos);
          os = sos;
          while (os < oe) {
            if (orgData[os] == esc) {
              if (os + 1 < oe) {
                if (orgData[os+1] == esc) {
                  temp[suos++] = esc;
                  os += 2;
                } else if (os + 2 + 2 < oe) {
                  // this is a run-length
                  c = ((orgData[os+1] & 0xff) << 8) + (orgData[os + 1 + 1] & 0xff);
                  count = ((orgData[os + 1 + 2] & 0xff) << 8) + (orgData[os + 1 + 2 + 1] & 0xff);
                  for (int i = 1; i <= count; i++) {
                    temp[suos] = (byte)(c >>> 8);
                    temp[suos+1] = (byte)c;
                    suos += 2;
                  }
                  os +=  5;
                } else {
                  throw new As400SqlException("Invalid RLE format!");
                }
              } else {
                throw new As400SqlException("Invalid RLE escape format!");
              }
            } else {
              temp[suos++] = orgData[os++];
            }
          }
          return temp;
        } else {
          return uncompressed;
        }
      } else if (uncompressed.length > uos && sizeToFit) {
        byte[] temp = new byte[uos];
        System.arraycopy(uncompressed, unCompOff, temp, 0, temp.length);
        return temp;
      }
      return uncompressed;
    }
 
}
