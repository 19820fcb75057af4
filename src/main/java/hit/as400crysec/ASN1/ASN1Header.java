package hit.as400crysec.ASN1;

import hit.as400crysec.ByteUtil;
import hit.as400crysec.StreamableData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Basic data structure of ASN.1 encoding.
 * See ITU X.690 for the definition.
 */
public class ASN1Header
implements StreamableData
{
    /**** Tag class  ****/
    public static final int UNIVERSAL        = 0;
    public static final int APPLICATION      = 1;
    public static final int CONTEXT_SPECIFIC = 2;
    public static final int PRIVATE          = 3;
    public int tagClass;

    /**** Tag of UNIVERSAL class ****/
    public static final int INTEGER          = 2;
    public static final int BIT_STRING       = 3;
    public static final int OCTET_STRING     = 4;
    public static final int NULL             = 5;
    public static final int OBJECT_IDENTIFIER= 6;
    public static final int SEQUENCE         =16;
    public static final int SET              =17;
    public static final int PRINTABLE_STRING =19;
    public static final int T61STRING        =20;
    public static final int IA5STRING        =22;
    public static final int UTCTIME          =23;
    public int tag;

    /**** Method  ****/
    public static final int PRIMITIVE             =0;
    public static final int CONSTRUCTED_DEFINITE  =1;
    public static final int CONSTRUCTED_INDEFINITE=2;
    public int method;
    public int bodyLength;

    /**
     *****************************************************************
     * Creates an invalid header.
     * Use this constructor only if an object returned is set some values.
     *****************************************************************
     */
    public ASN1Header()
    {
    }

    /**
     *****************************************************************
     * Creates a general ASN.1 header.
     *****************************************************************
     */
    public ASN1Header( int tag, int tagClass )
    {
      this( tag, tagClass, CONSTRUCTED_INDEFINITE, 0 );
    }

    /**
     *****************************************************************
     * Creates a general ASN.1 header.
     *****************************************************************
     */
    public ASN1Header( int tag, int tagClass, int method, int bodyLength )
    {
      this.tag        = tag;
      this.tagClass   = tagClass;
      this.method     = method;
      this.bodyLength = bodyLength;
    }

    /**
     *****************************************************************
     * Output the tag part. data format:
     * <pre>
     *  (first byte)    [class 2][method 1][tag 5]
     *  (following bytes, if needed)  base 128, big endian
     * </pre>
     *****************************************************************
     */
    public void outputTag( OutputStream out )
    throws IOException
    {
      int tagNumber= (tag < 0x1f)?tag:0x1f;
      int value    = (tagClass << 6) | tagNumber;
      if( method != PRIMITIVE )
      {
        value |=  0x20;
      }
      out.write( value );

      if( tag >= 0x1f )
      {
        ASN1Utils.outputBase128( tag, out );
      }
    }

    /**
     *****************************************************************
     * Output the length part. data format:
     * <pre>
     *  (first byte)    if length <= 127    then [length]
     *                  if length >= 128    then [1 byte] (number of bytes of the consequent parts)
     *                  if length = 0x80    then not present
     *  (following bytes, if needed)  base 256, big endian
     * </pre>
     *****************************************************************
     */
    public void outputLength( OutputStream out )
    throws IOException
    {
      if( method == CONSTRUCTED_INDEFINITE )
      {
        out.write( 0x80 );
        /**** No body length output!!! ****/
      }
      else if( bodyLength >= 128 )
      {
        int byteCount;
        if( bodyLength >= 0x01000000 )
        {
          byteCount = 4;
        }
        else if( bodyLength >= 0x00010000 )
        {
          byteCount = 3;
        }
        else if( bodyLength >= 0x00000100 )
        {
          byteCount = 2;
        }
        else
        {
          byteCount = 1;
        }
        out.write( 0x80 | byteCount );

        for( int c = byteCount - 1 ; c >= 0 ; c-- )
        {
          out.write( (bodyLength >> 8*c) & 0xFF );
        }
      }
      else
      {
        out.write( bodyLength );
      }
    }

    /**
     *****************************************************************
     * Output the whole header.
     *****************************************************************
     */
    public void output( OutputStream out )
    throws IOException
    {
      outputTag( out );
      outputLength( out );
    }

    /**
     *****************************************************************
     * Read the whole header.
     *****************************************************************
     */
    public void input( InputStream in )
    throws IOException
    {
      inputTag( in );
      inputLength( in );
    }

    /**
     *****************************************************************
     * Read only the tag part.
     *****************************************************************
     */
    public void inputTag( InputStream in )
    throws IOException
    {
      int byte0= ByteUtil.inputByte( in ) & 0xFF;
      tagClass = byte0 >> 6;
      method   = ((byte0 & 0x20) == 0)?PRIMITIVE:CONSTRUCTED_DEFINITE;
      tag      = byte0 & 0x1F;

      if( tag == 0x1F )
      {
        tag = ASN1Utils.inputBase128( in );
      }
    }

    /**
     *****************************************************************
     * Read only the length part.
     *****************************************************************
     */
    public void inputLength( InputStream in )
    throws IOException
    {
      /**** Read the first byte. ****/
      int byte0= ByteUtil.inputByte( in ) & 0xFF;
      if( byte0 < 0x80 )
      {
        bodyLength = byte0;
      }
      else if( byte0 == 0x80 )
      {
        /**** Indefinite method ****/
        method     = CONSTRUCTED_INDEFINITE;
        bodyLength = 0;
      }
      else
      {
        /**** Definite long form. Read the following bytes. ****/
        int byte0size= byte0 & 0x7F;
        if( byte0size > 4 )
        {
          throw new IOException( "Length is too big: takes "+byte0size+" bytes" );
        }
        bodyLength = 0;
        for( int index= 0 ; index < byte0size ; index++ )
        {
          bodyLength <<= 8;
          bodyLength |= ByteUtil.inputByte( in ) & 0xFF;
        }
        if( bodyLength < 0 )
        {
          throw new IOException( "Length is too big: "+(bodyLength & 0xFFFFFFFFL) );
        }
      }
    }

    /**
     *****************************************************************
     * @return  byte length of the header.
     *****************************************************************
     */
    public int length()
    {
      return tagSize() + lengthSize();
    }
    public int tagSize()
    {
      return 1 + ((tag < 0x1F)?0:ASN1Utils.lengthBase128( tag ));
    }
    public int lengthSize()
    {
      return 1 + ((bodyLength < 0x80)?0:ASN1Utils.lengthBase256( bodyLength ));
    }

    /**
     *****************************************************************
     * @return  total byte length of the ASN.1 portion starting from this header.
     *****************************************************************
     */
    public int totalLength()
    {
      return length() + bodyLength;
    }

    /**
     *****************************************************************
     * @return  English description of this header, for debug.
     *****************************************************************
     */
    public String toString()
    {
      String[] classStrings = { "universal", "application", "context-specific", "private" };

      String[] tagsStrings = { "","","INTEGER","BIT STRING","OCTET STRING","NULL","OBJECT IDENTIFIER",
                               "","","","","","","","","","SEQUENCE","SET",
                               "","PrintableString","T61String","","IA5String","UTCTime"};

      String[] methodTags  = { "primitive", "constructed", "constructed" };

      return classStrings[tagClass]+ " "+
              ((tagClass == UNIVERSAL && tag < tagsStrings.length)?tagsStrings[tag]:Integer.toString(tag)) +" "+
              methodTags[method] +" length="+ ((method == CONSTRUCTED_INDEFINITE)?"unknown":Integer.toString(bodyLength));
    }

    /**
      * Skip the body according to this header.
      */
    public void skipBody( InputStream in )
    throws IOException
    {
      if( method != CONSTRUCTED_INDEFINITE )
      {
        for( int index= 0 ; index < bodyLength ; index++ )
        {
          ByteUtil.inputByte( in );
        }
      }
      else
      {
        while( true )
        {
          ASN1Header parts= new ASN1Header();

          parts.input( in );

          /**** Check the terminator. ****/
          if( parts.tagClass == UNIVERSAL &&
              parts.tag      == 0         &&
              parts.bodyLength == 0 )
          {
            break;
          }

          parts.skipBody( in );
        }
      }
    }

    /**
      * Read a whole body of the ASN.1 object with just header read.
      * If indefinite method is used, then a terminator is added.
      */
    public byte[] readBody( InputStream in )
    throws IOException
    {
      if( method != CONSTRUCTED_INDEFINITE )
      {
        ByteArrayOutputStream body= new ByteArrayOutputStream( Math.max( 0, Math.min( bodyLength, 8192 ) ) );
        for( int index= 0 ; index < bodyLength ; index++ )
        {
          body.write( ByteUtil.inputByte( in ) );
        }
        return body.toByteArray(); 
      }
      else
      {
        ByteArrayOutputStream body= new ByteArrayOutputStream();

        while( true )
        {
          ASN1Header parts= new ASN1Header();

          parts.input( in );
          parts.output( body );

          if( parts.tagClass == UNIVERSAL &&
              parts.tag      == 0         &&
              parts.bodyLength == 0 )
          {
            break;
          }

          byte[] pb= parts.readBody( in );
          body.write( pb );
        }

        return body.toByteArray();
      }
    }

}
