/*
 * Converts between Java text and a code page's bytes using the Java charset that getJavaEncoding
 * maps the CCSID to, with Cp500 when there is no mapping. Each conversion goes through a String
 * built from one side or the other. On any exception a method prints it to System.err and returns
 * null instead of throwing, so callers must check for null. The double-byte methods carry UTF-16
 * as big-endian byte pairs.
 */
package hit.as400sql;

public class CharsetConverter extends ConverterBase {
	public CharsetConverter(int codePage) {
		this.ccsid = codePage;
		javaEncoding = CharsetConverter.getJavaEncoding(codePage);
        // An unmapped CCSID still gets a working encoding, but ccsid keeps the requested number,
        // so ccsid and javaEncoding can disagree.
        if (null == javaEncoding) javaEncoding = "Cp500";
	} 

	/**
	 * The code page CodePageRegistry substitutes for any CCSID it does not support.
	 */
	public static int DEFAULT_CCSID = 500;
        
	/**
	 * Returns the Java charset name for a CCSID, or null when no case matches. Most map to Cp plus
	 * the same number, but some reuse another table: 932 gives Cp942, 938 gives Cp948, 5026 gives
	 * Cp930, 5035 gives Cp939 and 5050 gives Cp33722, while 954, 1114 and 1208 use named
	 * encodings. Whether the JVM has the charset only shows at conversion time.
	 */
	public static String getJavaEncoding(int ccsid) {
		String javaEncoding;
		
		switch(ccsid) {
		case    37: javaEncoding = "Cp037"; break;
			case   273: javaEncoding = "Cp273"; break;
			case   277: javaEncoding = "Cp277"; break;
			case   278: javaEncoding = "Cp278"; break;
			case   280: javaEncoding = "Cp280"; break;
			case   284: javaEncoding = "Cp284"; break;
			case   285: javaEncoding = "Cp285"; break;
			case   297: javaEncoding = "Cp297"; break;
			case   420: javaEncoding = "Cp420"; break;
			case   424: javaEncoding = "Cp424"; break;
		case   437: javaEncoding = "Cp437"; break;
		case   500: javaEncoding = "Cp500"; break;
			case   737: javaEncoding = "Cp737" ; break;
			case   775: javaEncoding = "Cp775" ; break;
		case   819: javaEncoding = "Cp819"; break;
			case   838: javaEncoding = "Cp838"; break;
			case   850: javaEncoding = "Cp850"; break;
			case   852: javaEncoding = "Cp852"; break;
			case   855: javaEncoding = "Cp855"; break;
			case   857: javaEncoding = "Cp857"; break;
			case   860: javaEncoding = "Cp860"; break;
			case   861: javaEncoding = "Cp861"; break;
			case   862: javaEncoding = "Cp862"; break;
			case   863: javaEncoding = "Cp863"; break;
			case   864: javaEncoding = "Cp864"; break;
			case   865: javaEncoding = "Cp865"; break;
			case   866: javaEncoding = "Cp866"; break;
			case   868: javaEncoding = "Cp868"; break;
			case   869: javaEncoding = "Cp869"; break;
		case   870: javaEncoding = "Cp870"; break;
			case   871: javaEncoding = "Cp871"; break;
			case   874: javaEncoding = "Cp874"; break;
		case   875: javaEncoding = "Cp875"; break;
			case   918: javaEncoding = "Cp918"; break;
			case   921: javaEncoding = "Cp921"; break;
			case   922: javaEncoding = "Cp922"; break;
		case   930: javaEncoding = "Cp930"; break;
		case   932: javaEncoding = "Cp942"; break;
		case   933: javaEncoding = "Cp933"; break;
			case   935: javaEncoding = "Cp935"; break;
			case   937: javaEncoding = "Cp937" ; break;  
		case   938: javaEncoding = "Cp948"; break;
			case   939: javaEncoding = "Cp939"; break;
			case   942: javaEncoding = "Cp942"; break;
			case   943: javaEncoding = "Cp943"; break;
			case   948: javaEncoding = "Cp948"; break;
		case   949: javaEncoding = "Cp949"; break;
		case   950: javaEncoding = "Cp950"; break;
			case   954: javaEncoding = "EUC_JP" ; break;
			case   964: javaEncoding = "Cp964"; break;
			case   970: javaEncoding = "Cp970"; break;
		case  1006: javaEncoding = "Cp1006"; break;
			case  1025: javaEncoding = "Cp1025" ; break;
		case  1026: javaEncoding = "Cp1026"; break;
			case  1046: javaEncoding = "Cp1046" ; break;
		case  1097: javaEncoding = "Cp1097"; break;		
			case  1098: javaEncoding = "Cp1098" ; break;
			case  1112: javaEncoding = "Cp1112" ; break;
			case  1114: javaEncoding = "Big5"	; break;
			case  1122: javaEncoding = "Cp1122" ; break;
			case  1123: javaEncoding = "Cp1123" ; break;
			case  1124: javaEncoding = "Cp1124" ; break;
			case  1140: javaEncoding = "Cp1140" ; break;
			case  1141: javaEncoding = "Cp1141" ; break;
			case  1142: javaEncoding = "Cp1142" ; break;
			case  1143: javaEncoding = "Cp1143" ; break;
			case  1144: javaEncoding = "Cp1144" ; break;
			case  1145: javaEncoding = "Cp1145" ; break;
			case  1146: javaEncoding = "Cp1146" ; break;
			case  1147: javaEncoding = "Cp1147" ; break;
			case  1148: javaEncoding = "Cp1148" ; break;
			case  1149: javaEncoding = "Cp1149" ; break;
			case  1208: javaEncoding = "UTF8"; break;
			case  1250: javaEncoding = "Cp1250" ; break;
			case  1251: javaEncoding = "Cp1251" ; break;
		case  1252: javaEncoding = "Cp1252" ; break;
			case  1253: javaEncoding = "Cp1253" ; break;
			case  1254: javaEncoding = "Cp1254" ; break;
			case  1255: javaEncoding = "Cp1255" ; break;
			case  1256: javaEncoding = "Cp1256" ; break;
			case  1257: javaEncoding = "Cp1257" ; break;    
			case  1258: javaEncoding = "Cp1258" ; break;
			case  1381: javaEncoding = "Cp1381" ; break;
			case  1383: javaEncoding = "Cp1383" ; break;
			case  5026: javaEncoding = "Cp930" ; break;
			case  5035: javaEncoding = "Cp939" ; break;
		case  5050: javaEncoding = "Cp33722" ; break;
		case 33722: javaEncoding = "Cp33722" ; break;
		default: javaEncoding = null ;      
		}
		
		return javaEncoding;
	}
	public byte[] unicodeToNative(char[] aStringArray) {
		try {
			return(new String(aStringArray).getBytes(javaEncoding));		   
		}
		catch (Exception e) {
			System.err.println(e);
			return null;
		}
	}
	public byte[] unicodeByteToNative(byte[] aBytes) {
		try {
			// new String(aBytes) decodes with the platform default charset, so the input is read
			// in that encoding before being re-encoded.
			return(new String(aBytes).getBytes(javaEncoding));
		}
		catch (Exception e) {
			System.err.println(e);
			return null;
		}
	}
	/**
	 * Reads the input as big-endian UTF-16 pairs: bytes 0x00 0x41 give c = 0x0041, written as 'A'.
	 * An odd length reads past the end of the array, which lands in the catch and returns null.
	 */
	public byte[] unicodeDoubleByteToNative(byte[] aBytes) {
		try {
			java.io.ByteArrayOutputStream bb = new java.io.ByteArrayOutputStream();
			java.io.OutputStreamWriter writer = new java.io.OutputStreamWriter(bb,javaEncoding);
			int p = 0;
			while ( p < aBytes.length) {
				int c = (aBytes[p++] & 0x00ff) << 8;
				c += aBytes[p++] & 0x00ff;
				writer.write(c);
			}
			// Closing flushes the writer's buffer; without it toByteArray could miss the last
			// characters.
			writer.close();
			return(bb.toByteArray());
		}
		catch (Exception e){
			System.err.println(e);
			return null;
		}
	}
	public byte[] stringToNative(String aString) {
		try {
			return( aString.getBytes(javaEncoding) );
		}
		catch (Exception e) {
			System.err.println(e);
			return null;
		}
	}
	public String nativeToString(byte[] aBinary) {
		try {
			return new String(aBinary,javaEncoding);
		}
		catch (Exception e) {
			System.err.println(e);
			return null;
		}
	}
	public char[] nativeToUnicode(byte[] aNativeRawBytes) {
		try {
			return new String(aNativeRawBytes,javaEncoding).toCharArray();
		}
		catch (Exception e) {
			System.err.println(e);
			return null;
		}
	}
	public byte[] nativeToUnicodeByte(byte[] aNativeRawBytes) {
		try {
			// getBytes() without an argument encodes in the platform default charset, not in
			// UTF-16.
			return( new String(aNativeRawBytes,javaEncoding).getBytes());
		}
		catch (Exception e) {
			System.err.println(e);
			return null;
		}
	}
	/**
	 * Inverse of unicodeDoubleByteToNative, two bytes per char with the high byte first: 'A' gives
	 * 0x00 0x41. There is no catch here, so a null from nativeToUnicode surfaces as a
	 * NullPointerException on ch.length.
	 */
	public byte[] nativeToUnicodeDoubleByte(byte[] aNativeRawBytes) {
		char[] ch = nativeToUnicode(aNativeRawBytes);
		int idx=0;
		byte[] newstring = new byte[ch.length*2];
		for (int fillidx=0; fillidx < ch.length; fillidx++) {
			newstring[idx++] = (byte)((ch[fillidx] >> 8) & 0xff);
			newstring[idx++] = (byte)((ch[fillidx]) & 0xff);
		}
		return newstring  ;
	}
}
