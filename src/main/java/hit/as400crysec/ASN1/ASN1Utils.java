package hit.as400crysec.ASN1;

import hit.as400crysec.ByteUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Utilities commonly used in ASN.1 (X.509 certificate).
 */
public class ASN1Utils
{
  public static final int[] rsaID  = { 1, 2, 840, 113549 };
  public static final int[] pkcsID = { 1, 2, 840, 113549, 1 };
  public static final int[] attrTypeID = {2,5,4};
  public static final int[] oiwAlgID = { 1, 3, 14, 3, 2 };

  /****************************************************
   * ASN.1 related utils.
   ****************************************************/

  /**
   * output an integer with base128 encoding.
   */
  public static void outputBase128( int v, OutputStream out )
  throws IOException
  {
    boolean gotFirstByte= false;
    for( int shift= 28 ; shift >= 0 ; shift -= 7 )
    {
      int data= (v >> shift) & 0x7F;
      if( data != 0 || shift == 0 )
      {
        gotFirstByte= true;
      }

      if( gotFirstByte )
      {
        if( shift != 0 )
        {
          data |= 0x80;
        }
        out.write( data );
      }
    }
  }

  /**
   * input an integer with base128 encoding.
   */
  public static int inputBase128( InputStream in )
  throws IOException
  {
    int value= 0;
    int data;
    do
    {
      data= ByteUtil.inputByte( in );
      value <<= 7;
      value |= data & 0x7F;
    }
    while( (data & 0x80) != 0 );

    return value;
  }

  /**
    * return the number of bytes
    * of the integer with base128 encoding.
    * @param  v  the value
    * @return  the number of bytes
    */
  public static int lengthBase128( int v )
  {
    return (v >= (1<<28))?5
           :(v >= (1<<21))?4
           :(v >= (1<<14))?3
           :(v >= (1<< 7))?2
           :1;
  }

  /**
    * return the number of bytes
    * of the integer with base256 encoding.
    * @param  v  the value
    * @return  the number of bytes
    */
  public static int lengthBase256( int v )
  {
    return (v >= (1<<24))?4
           :(v >= (1<<16))?3
           :(v >= (1<< 8))?2
           :1;
  }

  /**
    * Return the string value from the given ASN.1 part.
    * @param  parts  header of the string
    * @param  in     the object
    * @return  the string
    */
  public static String inputASN1String( ASN1Header parts, InputStream in )
  throws IOException
  {
    if( parts.method == ASN1Header.PRIMITIVE )
    {
      byte[] body= parts.readBody( in );
      return new String( body, StandardCharsets.ISO_8859_1 );
    }

    StringBuffer sb     = new StringBuffer();
    ByteArrayInputStream pin= new ByteArrayInputStream( parts.readBody( in ) );
    /**** Concatenates all received strings. ****/
    while( pin.available() > 0 )
    {
      ASN1Header part2= new ASN1Header();
      part2.input( pin );

      if( part2.tag    == parts.tag &&
          part2.method == ASN1Header.PRIMITIVE )
      {
        byte[] body= part2.readBody( pin );
        sb.append( new String( body, StandardCharsets.ISO_8859_1 ) );
      }
    }
    return sb.toString();
  }

  /**
    * Return the big integer from the given ASN.1 INTEGER part.
    * @param  parts  header, which must be integer
    * @param  in     the object
    * @return  the integer
    */
  public static BigInteger inputASN1Integer( ASN1Header parts, InputStream in )
  throws IOException
  {
    byte[] body= (parts.method == ASN1Header.CONSTRUCTED_INDEFINITE)?new byte[0]:parts.readBody( in );

    return new BigInteger( body );
  }

  public static void outputASN1Integer( int value, OutputStream out )
  throws IOException
  {
    outputASN1Integer( BigInteger.valueOf( value ), out );
  }

  public static void outputASN1Integer( BigInteger value, OutputStream out )
  throws IOException
  {
    byte[] data= value.toByteArray();
    out.write( data );
  }

  /**
   * @return the number of bytes required to encode the body of an integer.
   */
  public static int lengthASN1Integer( BigInteger v )
  {
    return v.bitLength() / 8 + 1;
  }

  /**
    * Return the body content(s) of the given ASN.1 OCTET STRING part.
    * @param  parts  header, which must be octet string
    * @param  in     the object
    * @return  the string
    */
  public static byte[] inputASN1OctetString( ASN1Header parts, InputStream in )
  throws IOException
  {
    if( parts.method == ASN1Header.PRIMITIVE )
    {
      return parts.readBody( in );
    }

    byte[] body= new byte[0];
    ByteArrayInputStream pin= new ByteArrayInputStream( parts.readBody( in ) );
    /**** Concatenates all received strings. ****/
    while( pin.available() > 0 )
    {
      ASN1Header part2= new ASN1Header();
      part2.input( pin );

      if( part2.tag    == parts.tag &&
          part2.method == ASN1Header.PRIMITIVE )
      {
        byte[] rest= part2.readBody( pin );
        byte[] body2=  new byte[ body.length + rest.length ];
        System.arraycopy( body, 0, body2, 0, body.length );
        System.arraycopy( rest, 0, body2, body.length, rest.length );
        body= body2;
      }
    }
    return body;
  }

  /**
    * Return the bit string value from the given ASN.1 part.
    * @param  parts  header of the bit string
    * @param  in     the object
    * @return  a bit string
    */
  public static byte[] inputASN1BitString( ASN1Header parts, InputStream in )
  throws IOException
  {
    if( parts.method == ASN1Header.PRIMITIVE )
    {
      byte[] body1= parts.readBody( in );
      byte[] body= new byte[ body1.length - 1 ];
      System.arraycopy( body1, 1, body, 0, body.length );
      return body;
    }

    byte[] body= new byte[0]; 
    ByteArrayInputStream pin= new ByteArrayInputStream( parts.readBody( in ) );
    /**** Concatenates all received strings. ****/
    while( pin.available() > 0 )
    {
      ASN1Header part2= new ASN1Header();
      part2.input( pin );

      if( part2.tag    == parts.tag &&
          part2.method == ASN1Header.PRIMITIVE )
      {
        byte[] rest= part2.readBody( pin );
        byte[] body2=  new byte[ body.length + rest.length - 1 ];
        System.arraycopy( body, 0, body2, 0, body.length );
        System.arraycopy( rest, 1, body2, body.length, rest.length - 1 );
        body= body2;
      }
    }
    return body;
  }


  /**
   * @return  an ASN.1 NULL.
   */
  public static ASN1Header nullHeader()
  {
    return new ASN1Header( ASN1Header.NULL, ASN1Header.UNIVERSAL, ASN1Header.PRIMITIVE, 0 );
  }

  /**
   * @return  an ASN.1 INTEGER with the number of bytes enough to encode the specified integer.
   */
  public static ASN1Header integerHeader( BigInteger v )
  {
    return new ASN1Header( ASN1Header.INTEGER, ASN1Header.UNIVERSAL, ASN1Header.PRIMITIVE, lengthASN1Integer( v ) );
  }

  /**
   * @return  an ASN.1 INTEGER with the number of bytes enough to encode the specified integer.
   */
  public static ASN1Header integerHeader( int v )
  {
    return new ASN1Header( ASN1Header.INTEGER, ASN1Header.UNIVERSAL, ASN1Header.PRIMITIVE, lengthASN1Integer( BigInteger.valueOf( v ) ) );
  }

  /**
   * a shortcut to get an ASN.1 header representing object ID.
   */
  public static ASN1Header objectIDHeader( int[] id )
  {
    return new ASN1Header( ASN1Header.OBJECT_IDENTIFIER, ASN1Header.UNIVERSAL, ASN1Header.PRIMITIVE, lengthASN1ObjectID( id ) );
  }

  /**
   * a shortcut to generate an ASN.1 IA5String header.
   */
  public static ASN1Header IA5StringHeader( String v )
  {
    return new ASN1Header( ASN1Header.IA5STRING, ASN1Header.UNIVERSAL, ASN1Header.PRIMITIVE, v.length() );
  }

  /**
    * a shortcut to generate an ASN.1 header of OCTET STRING.
    */
  public static ASN1Header octetStringHeader( byte[] bb )
  {
    return new ASN1Header( ASN1Header.OCTET_STRING, ASN1Header.UNIVERSAL, ASN1Header.PRIMITIVE, bb.length );
  }

  /**
    * a shortcut to generate an ASN.1 header of SEQUENCE.
    * @param  len  byte length of the SEQUENCE
    */
  public static ASN1Header structHeader( int len )
  {
    /**** A sturcture is constructed ****/
    return new ASN1Header( ASN1Header.SEQUENCE, ASN1Header.UNIVERSAL, ASN1Header.CONSTRUCTED_DEFINITE, len );
  }

  /**
    * a shortcut to generate an ASN.1 header of SET.
    * @param  len  byte length of the SET
    */
  public static ASN1Header setHeader( int len )
  {
    /**** A sturcture is constructed ****/
    return new ASN1Header( ASN1Header.SET, ASN1Header.UNIVERSAL, ASN1Header.CONSTRUCTED_DEFINITE, len );
  }

  /**
    * Return the object ID.
    * @param  parts  header, which must be OBJECT_IDENTIFIER
    * @param  in     the object
    * @return  the OID array
    */
  public static int[] inputASN1ObjectID( ASN1Header parts, InputStream in )
  throws IOException
  {
    ByteArrayInputStream pin= new ByteArrayInputStream( parts.readBody( in ) );

    Vector ids= new Vector();
    
    // First two elements are 40 * a + b.
    int firstByte= ByteUtil.inputByte( pin );
    ids.addElement( new Integer( firstByte / 40 ) );
    firstByte %= 40;
    ids.addElement( new Integer( firstByte ) );
    while( pin.available() > 0 )
    {
      int component= inputBase128( pin );
      ids.addElement( new Integer( component ) );
    }
    
    int[] iarray= new int[ ids.size() ];
    for( int index= 0 ; index < iarray.length ; index++ )
    {
      iarray[ index ]= ((Integer)ids.elementAt( index )).intValue();
    }
    return iarray;
  }

  public static void outputASN1ObjectID( int[] ids, OutputStream out )
  throws IOException
  {
    out.write( 40 * ids[ 0 ] + ids[ 1 ] );
    for( int index= 2 ; index < ids.length ; index++ )
    {
      ASN1Utils.outputBase128( ids[ index ], out );
    }
  }

  public static int lengthASN1ObjectID( int[] ids )
  {
    int len= 1;
    for( int index= 2 ; index < ids.length ; index++ )
    {
      len += lengthBase128( ids[ index ] );
    }
    return len;
  }

  /**
   * @return  date from the given asn1 UTCTime object
   */
  public static Date inputASN1Date( ASN1Header parts, InputStream in )
  throws IOException
  {
    String time= inputASN1String( parts, in );
    int year = 1900+parseTwoDigits( time, 0 );
    if( year < 1970 )
    {
      year += 100;
    }
    int month= parseTwoDigits( time, 2 );
    int day  = parseTwoDigits( time, 4 );
    int hour = parseTwoDigits( time, 6 );
    int min  = parseTwoDigits( time, 8 );
    int sec  = 0;
    int pos  = 10;
    if( time.charAt( 10 ) >= '0' &&
        time.charAt( 10 ) <= '9' )
    {
      sec= parseTwoDigits( time, 10 );
      pos= 12;
    }
    int offset;
    if( time.charAt( pos ) == 'Z' )
    {
      offset= 0;
    }
    else
    {
      offset= 60*parseTwoDigits( time, pos+1 ) + parseTwoDigits( time, pos+3 );
      offset *= 60;
      offset *= 1000;
      if( time.charAt( pos ) == '-' )
      {
        offset= -offset;
      }
    }
    TimeZone tz= new SimpleTimeZone( 0, "" );
    tz.setRawOffset( offset );
    Calendar cal= Calendar.getInstance( tz );
    cal.set( year, month - 1, day, hour, min, sec );
    return cal.getTime();
  }

  public static int parseTwoDigits( String st, int pos )
  {
    return 10*(st.charAt( pos ) - '0') +
                    (st.charAt( pos+1) - '0');
  }

  public static boolean isPrefix( int[] prefix, int[] id )
  {
    if( prefix.length > id.length )
    {
      return false;
    }
    for( int index= 0 ; index < prefix.length ; index++ )
    {
      if( prefix[ index ] != id[ index ] )
      {
        return false;
      }
    }
    return true;
  }
}
