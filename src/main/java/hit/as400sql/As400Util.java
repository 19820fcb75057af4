/*
 * Static helpers for the driver. They rewrite ODBC-style scalar function calls into server SQL
 * from a template table, and format byte buffers as hex and hex dumps. They also convert between
 * digit strings and packed or zoned decimal bytes, read an exact count from streams or readers,
 * and write int and short values big-endian. translateScalarFunction looks up a template, splits
 * the call's arguments and hands them to subsParms, which runs subArg once for each %n
 * placeholder.
 */
package hit.as400sql;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.Properties;

public class As400Util
{
  /**
   * Each value holds the argument count, a comma, then the SQL template in which %1, %2 and so on
   * stand for the arguments; with a count of 0 the template alone is returned.
   */
  private static Properties scalarFunctions = new Properties();
  static {
    // XOPEN/ODBC functions
    scalarFunctions.put("ABS", "1,ABSVAL(%1)");
    scalarFunctions.put("ATAN2", "2,ATAN(%2/%1)");
    scalarFunctions.put("LOG", "1,LN(%1)");
    scalarFunctions.put("LOG10", "1,LOG(%1)");
    scalarFunctions.put("PI", "0,3.1415926535897936");
    scalarFunctions.put("NOW", "0,CURRENT TIMESTAMP");
    scalarFunctions.put("CURDATE", "0,CURRENT DATE");
    scalarFunctions.put("CURTIME", "0,CURRENT TIME");
    scalarFunctions.put("DAYOFMONTH", "1,DAY(%1)");
    scalarFunctions.put("DAYOFWEEK", "1,MOD(DAYS(%1),7)+1");
    scalarFunctions.put("DAYOFYEAR", "1,DAYS(%1)-DAYS(STRIP(DIGITS(YEAR(%1)),L,'0') CONCAT '001')+1");
    scalarFunctions.put("QUARTER", "1,INTEGER((MONTH(%1)+2)/3)");
    scalarFunctions.put("WEEK", "1,INTEGER((DAYS(%1)-DAYS(STRIP(DIGITS(YEAR(%1)),L,'0') CONCAT '001')+1+6-(MOD(DAYS(%1),7)+1))/7)+1");
    scalarFunctions.put("INSERT", "4,SUBSTR(%1,1,%2-1) CONCAT %4 CONCAT SUBSTR(%1,%2+%3)");
    scalarFunctions.put("LEFT", "2,SUBSTR(%1,1,%2)");
    scalarFunctions.put("LTRIM", "1,STRIP(%1,L)");
    scalarFunctions.put("RIGHT", "2,SUBSTR(%1,LENGTH(%1)-%2+1,%2)");
    scalarFunctions.put("RTRIM", "1,STRIP(%1,T)");
    scalarFunctions.put("UCASE", "1,TRANSLATE(%1)");
    scalarFunctions.put("USER", "0,USER");
  }

  /**
   * Expects NAME(args) with the closing bracket as the last character; unknown names, text without
   * a name before '(' and too few top-level commas all return the input trimmed but otherwise
   * unchanged.
   */
  public static String translateScalarFunction( String sql )
  {
    String name;
    String value;
    int nParms;
    int nParm;
    String[] parms;
    int pos;

    sql = sql.trim();

    pos = sql.indexOf("(");
    if ( pos < 1 )
      return sql;

    name = sql.substring(0, pos).toUpperCase().trim();
    value = scalarFunctions.getProperty(name);
    if ( value == null )
    	return sql;

    // split the property value
    pos = value.indexOf(",");

    // number of parameters
    nParms = Integer.parseInt( value.substring(0,pos) );
    if ( nParms == -1 )
    	return sql;
    if ( nParms == 0 )
      return value.substring(pos + 1, value.length());

    // Takes everything between the first '(' and the last character, which is dropped as the
    // closing bracket.
    value = sql.substring(sql.indexOf("(") + 1, sql.length() - 1).trim();
    parms = new String[nParms];
    // split the parameters
    for( nParm = 0; nParm < nParms-1; nParm++ )
    {
      // the parameter ends at the first comma outside brackets and quotes
      boolean quoted = false;
      int depth = 0;
      // Stops at the first comma outside quotes and nested brackets; each apostrophe flips quoted,
      // so a doubled apostrophe leaves it unchanged. LEFT('a,b', 2) splits into 'a,b' and 2,
      // giving SUBSTR('a,b',1,2).
      for ( pos = 0; pos < value.length() && (quoted || depth > 0 || value.charAt(pos) != ','); pos++ )
      {
        char ch = value.charAt(pos);
        quoted ^= ch == '\'';
        if ( !quoted )
          depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
      }
      // Running out of text before finding the comma means the call has fewer arguments than the
      // template needs.
      if ( pos == value.length() )
        return sql;

      parms[nParm] = value.substring(0,pos).trim();
      value = value.substring(pos + 1, value.length()).trim();
    }
    // The last argument takes the whole rest, so any further commas stay inside it.
    parms[nParm] = value.trim();
    // value was reused for the argument text, so the template is fetched again.
    value = scalarFunctions.getProperty(name);
    pos = value.indexOf(",");
    return subsParms(value.substring(pos + 1, value.length()), nParms, parms);
  }

  public static String subsParms( String target, int nParms, String[] args)
  {
    int parmNo;
    for ( parmNo = 1; parmNo <= nParms; parmNo++ )
    {
    	target = subArg(target,
    			             args[parmNo-1],
                         "%" + parmNo);
    }
    return target;
  }

  /**
   * Each match is replaced and the search resumes after the inserted value, so a value that
   * contains key is not replaced again.
   */
  public static String subArg( String target, String value, String key )
  {
    int pos = 0;

    // replace all %key with value, searching on after each value put in

    while ( (pos = target.indexOf( key, pos )) >= 0 )
    {
      target =
      	target.substring(0,pos)
        + value
        + target.substring( pos + key.length(), target.length() );
      pos += value.length();
    }

    return target;
  }

  /**
   * Converts a byte to a hex string.
   * Leading zeros will always be included.
   * @see toHex(int)
   */
  public static String toHex(byte b)
  {
    // Masking gives 0 to 255, so byte -1 prints as FF.
    return toHex( b & 0xFF );
  }

  /**
   * Converts an integer to a hex string.
   */
  public static String toHex(int i)
  {
    String s = "";
    int n;

    // Builds digits from the low end and runs at least two rounds, so 10 gives 0A, 255 gives FF
    // and 4660 gives 1234.
    for (n=0; i > 0 || n < 2; n++, i /= 16)
      s = HEX_DIGITS[i % 16] + s;

    return s;
  }
  private static final char[] HEX_DIGITS =
    { '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  /**
   * Prints 32 bytes per line separated by spaces; a final partial line still gets its line break.
   */
  public static void logHexBytes (PrintStream ps, byte[] buf, int n)
  {
    if ( ps == null )
      return;

    int i;
    for (i=0; i<n; i++)
    {
      ps.print( toHex(buf[i]) );
      if ( i % 32 == 31 )
        ps.println();
      else
        ps.print( " " );
    }
    if ( i % 32 != 0 )
      ps.println();
  }

  /**
   * Each line starts with four spaces and holds 16 bytes, in groups of 4 with a space between
   * groups and none between bytes within a group.
   */
  public static void logHexBytes (PrintWriter pw, byte[] buf, int n)
  {
    if ( pw == null )
      return;

    int i = 0;
    int quad = 0;
    int line = 0;

    pw.print("    ");
    while (i < n)
    {
      if (quad > 3)
      {
        quad = 0;
        pw.print( " " );
      }
      if (line > 15)
      {
        line = 0;
        pw.println();
        pw.print("    ");
      }
      pw.print( toHex( buf[i++] ) );
      quad++;
      line++;
    }
    pw.println();
  }

  public static void logHexBytes(Object conn,
		                          Object stmt,
                                  PrintWriter pw,
                                  byte[] buf,
                                  int n,
                                  boolean writing)
  {
    if ( pw == null )
      return;

    int i = 0;
    int quad = 0;
    int line = 0;
    // The prefix names connection and statement by identity hash in hex and marks direction, '> '
    // for written and '< ' for read; conn and stmt must not be null.
    String prefix = "[hitas400][@" +
    			       Integer.toHexString(conn.hashCode()) +
    			       "][@" +
    			       Integer.toHexString(stmt.hashCode()) +
    			       "]" +
    			       (writing ? "> " : "< ");

    pw.print(prefix);
    while (i < n)
    {
      if (quad > 3)
      {
        quad = 0;
        pw.print( " " );
      }
      if (line > 15)
      {
        line = 0;
        pw.println();
        pw.print(prefix);
      }
      pw.print( toHex( buf[i++] ) );
      quad++;
      line++;
    }
    pw.println();
  }

  /**
   * Left-pads with zeros, so (7, 3) gives 007; longer values are not cut.
   */
  public static String intTo0String(int i, int len)
  {
    String s = Integer.toString(i);
    while (s.length() < len)
      s = "0" + s;
    return s;
  }


  /**
   * Packed decimal holds two digits per byte, with the last byte's low nibble as sign, and B or D
   * adds a minus. Bytes 0x12 0x3D give -123.
   */
  public static String packedToString(byte[] p)
  {
    byte[] chars = new byte[p.length * 2];
    int l = 0;

    if ( p.length > 0 )
    {
      byte sign = p[p.length - 1];
      if ( (sign & 0x0F) == 0x0B || (sign & 0x0F) == 0x0D )
      	chars[l++] = 0x2D; // minus sign

      for ( int i = 0; i < p.length - 1; i++ )
      {  // ASCII("0") = 0x30
      	int nibble = 0x30 + ((p[i] >> 4) & 0x0F);
        chars[l++] = (byte)(nibble & 0xFF);
      	nibble = 0x30 + ((p[i] >> 0) & 0x0F);
        chars[l++] = (byte)(nibble & 0xFF);
      }
      int nibble = 0x30 + ((sign >> 4) & 0x0F);
      chars[l++] = (byte)(nibble & 0xFF);
    }
    // The deprecated constructor with high byte 0 turns each byte into the char of the same value.
    return new String(chars, 0, 0, l);
  }


  /**
   * Fills from the right: the last digit shares the final byte with sign nibble D for negative
   * signum or F otherwise, then digits pair up leftward. "123" with signum -1 gives 0x12 0x3D, and
   * "1234" gives 0x01 0x23 0x4F with a zero leading nibble.
   */
  public static byte[] toPackedBytes( String src, int signum )
  {
    byte[] pdByte = new byte[(src.length() / 2) + 1];
    int i = pdByte.length - 1;
    int j = src.length() - 1;

    // no bytes on the field
    if ( src.length() <= 0 )
      return pdByte;

    byte signB = (signum < 0) ? (byte)0x0D : (byte)0x0F;

    int nibble2 = src.charAt(j--) - '0';
    pdByte[i--] = (byte)( (nibble2 << 4) | signB );

    while( j >= 0 )
    {
      int ch = src.charAt(j--);
      nibble2 = ch - '0';
      if ( j < 0 )
      {
        pdByte[i--] = (byte)nibble2;
        break;
      }
      ch = src.charAt(j--);
      int nibble1 = ch - '0';
      pdByte[i--] = (byte) ( (nibble1 << 4) | nibble2 );
    }

    return pdByte;
  }


  /**
   * Zoned decimal holds one digit per byte in the low nibble, and the high nibble of the last byte
   * is the sign; B or D adds a minus, so 0xF1 0xF2 0xB3 gives -123.
   */
  public static String zonedToString(byte[] p)
  {
    byte[] chars = new byte[p.length + 1];
    int l = 0;

    if ( p.length > 0 )
    {
      byte sign = (byte)(p[p.length - 1] >> 4);

      if ( (sign & 0x0F) == 0x0B || (sign & 0x0F) == 0x0D )
        chars[l++] = 0x2D; // minus sign

      for ( int i = 0; i < p.length; i++ ) // ASCII("0") = 0x30
      {
        int nibble = 0x30 + ((p[i] >> 0) & 0x0F);
        chars[l++] = (byte)(nibble & 0xFF);
      }
    }
    return new String(chars, 0, 0, l);
  }

  /**
   * Each decimal digit becomes 0xF0 plus its value, and a negative number changes the last byte's
   * zone to B, so -45 gives 0xF4 0xB5.
   */
  public static byte[] toZonedBytes(BigInteger bigVal)
  {
    int signum = bigVal.signum();

    byte[] abs = As400Util.getBytes( bigVal.abs().toString() );

    for( int i = 0; i < abs.length; i++ )
    {
      abs[i] = (byte)((abs[i] - '0') | 0xF0);
    }

    if( signum < 0 )
      abs[abs.length - 1] = (byte)((abs[abs.length - 1] & 0x0F) | 0xB0);
    return abs;
  }

  /**
   * src needs at least one character, since the sign step always writes the last byte.
   */
  public static byte[] toZonedBytes( String src, int signum )
  {
    int i;
    byte[] zonedByte = As400Util.getBytes(src);

    // Set high order nibble of digits to 0xF
    for ( i = 0; i < zonedByte.length - 1; i++ )
      zonedByte[i] = (byte)((zonedByte[i] - 0x30) | 0xF0);

    // Set the sign nibble (0xB for non-positive, 0xF for positive)
    zonedByte[i] = (byte)((zonedByte[i] - 0x30) | ( signum > 0 ? 0xF0 : 0xB0 ) );

    return zonedByte;
  }

  /** get string bytes */
  public static byte[] getBytes( String src )
  {
    int len = src.length();
    byte[] b = new byte[len];
    // The deprecated getBytes keeps only the low eight bits of each char, giving one byte per
    // character with no charset encoding.
    src.getBytes(0, len, b, 0);
    return b;
  }

  /** returns an array of blanks */
  public static byte[] blankBytes( int size )
  {
    byte[] b = new byte[size];
    for( int i = 0; i < size; i++ )
      b[i] = 0x20;
    return b;
  }

  /**
   * Repeats read until length bytes are in, because one read may return fewer; end of stream
   * before that, or any IOException, is thrown as As400SqlException.
   */
  public static byte[] readFully ( InputStream is, int length )
                  throws SQLException
  {
    // a length below 1 yields a one-element array
    if ( length < 1 )
      return new byte[1];

    byte[] b = new byte[length];
    try
    {
      int pos = 0;
      do
      {
        int l = is.read(b, pos, length - pos);
        if ( l < 0 )
          throw new EOFException();
        pos += l;
      }
      while ( pos < length);
    }
    catch ( IOException e )
    {
      throw new As400SqlException( e );
    }
    return b;
  }

  /**
   * Same loop as the stream version, counting chars instead of bytes.
   */
  public static char[] readFully ( Reader reader, int length )
                  throws SQLException
  {
    // a length below 1 yields a one-element array
    if ( length < 1 )
      return new char[1];

    char[] b = new char[length];
    try
    {
      int pos = 0;
      do
      {
        int l = reader.read(b, pos, length - pos);
        if ( l < 0 )
          throw new EOFException();
        pos += l;
      }
      while ( pos < length);
    }
    catch ( IOException e )
    {
      throw new As400SqlException( e );
    }
    return b;
  }
  /**
   * Big-endian, high byte first: 258 at pos is written as 0x00 0x00 0x01 0x02.
   */
  public static void intToByteArray( int value,
                                       byte[] b,
                                       int pos )
  {
    b[pos] = (byte) (value >>> 24);
    b[pos + 1] = (byte) (value >>> 16);
    b[pos + 2] = (byte) (value >>> 8);
    b[pos + 3] = (byte) (value);
  }
  public static byte[] shortToByteArray( short value )
  {
    byte[] shortByte = new byte[2];
    As400Util.shortToByteArray(value, shortByte, 0);
    return shortByte;
  }

  /**
   * High byte first, the order readUnsignedShort in As400InputStream expects.
   */
  public static void shortToByteArray( short value,
                                       byte[] b,
                                       int pos )
  {
    b[pos] = (byte) (value >>> 8);
    b[pos + 1] = (byte) (value);
  }
}
