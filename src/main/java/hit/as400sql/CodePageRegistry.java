/*
 * Hands out the converter for a code page and caches the one used last. Eight code pages have
 * their own converter classes, each created once and kept in a static field; other supported pages
 * get a new CharsetConverter, and unsupported ones are replaced by CharsetConverter.DEFAULT_CCSID.
 * current and currentCodePage are shared by all threads and changed only inside the synchronized
 * getConverter, and every static conversion method looks up its converter there before delegating.
 */
package hit.as400sql;

public class CodePageRegistry {
	public  static Cp037Converter  cp037Converter = null;
	public  static Cp500Converter  cp500Converter = null;
	public  static Cp819Converter  cp819Converter = null;
	public  static Cp285Converter  cp285Converter = null;
	public  static Cp850Converter  cp850Converter = null;
	public  static Cp420Converter cp420Converter = null;
	public  static Cp290Converter  cp290Converter = null;
	public  static Cp1027Converter cp1027Converter = null;

	public static ConverterBase current = null;
	public static int currentCodePage = 0;

	/**
	 * A fixed list kept by hand, not built from isSupportedCodePage or getJavaEncoding.
	 */
	public static String getSupportedCodePages() {
		return "37,285,290,500,819,1027,1252,"+	"273,277,278,280,284,297,420,424,"+
		"437,737,775,838,850,852,855,857,860,861,862,863,864,865,866,868,869,870,871,874,875,"+
		"918,921,922,"+	"932,933,935,937,938,942,948,949,950,964,970,"+"1006,1025,1026,1046,1097,1098,"+
		"1112,1114,1122,1123,1124,"+
		"1140,1141,1142,1143,1144,1145,1146,1147,1148,1149,"+
		"1250,1251,1253,1254,1255,1256,1257,1258,"+
		"1381,1383,"+
		"943,954,5026,930,5035,939,5050,33722,"+
		"1208";
	}
	/**
	 * Determine whether this JVM supports the given ccsid
	 * @param ccsid the ccsid to find the corresponding Java encoding for
	 * @return a ccsid is supported when it is in the <i>list</i> of special supported ccsids 
	 * 	or the corresponding Java encoding is found 
	 */
	public static boolean isSupportedCodePage(int ccsid){
		// 290 and 1027 have no Java encoding mapping, so they count as supported only through
		// their dedicated converters.
		if (ccsid == 37   ||
				ccsid == 285  ||
				ccsid == 290  ||		
				ccsid == 420  ||
				ccsid == 500  ||
				ccsid == 819  ||
				ccsid == 850  ||		
				ccsid == 1027 ||
				(CharsetConverter.getJavaEncoding(ccsid)) != null
		) 
			return true;
		else 
			return false;
	}	


	public static synchronized ConverterBase getConverter(int codePageId) { 
		// Same page as the last call: the cached converter is returned without another lookup.
		if (currentCodePage == codePageId && null != current) {
			return current;
		}
		// Pages neither listed nor mapped fall back to 500, so an unknown id still gets a
		// converter.
		if (false == isSupportedCodePage(codePageId)) codePageId = CharsetConverter.DEFAULT_CCSID;
		currentCodePage = codePageId;
		switch(codePageId) {
		case 37: 
			if (null == cp037Converter) cp037Converter = new Cp037Converter(); 
			current = cp037Converter;
			break;
		case 285: 
			if (null == cp285Converter) cp285Converter = new Cp285Converter(); 
			current = cp285Converter;
			break;
		case 500: 
			if (null == cp500Converter) cp500Converter = new Cp500Converter(); 
			current = cp500Converter;
			break;
		case 819: 
			if (null == cp819Converter) cp819Converter = new Cp819Converter(); 
			current = cp819Converter;
			break;
		case 850:
			if(null == cp850Converter) cp850Converter = new Cp850Converter();
			current = cp850Converter;
			break;
		case 290: 
			if (null == cp290Converter) cp290Converter = new Cp290Converter(); 
			current = cp290Converter;
			break;
		case 1027:
			if(null == cp1027Converter) cp1027Converter = new Cp1027Converter();
			current = cp1027Converter;
			break;
		case 420: 
			if (null == cp420Converter) cp420Converter = new Cp420Converter();
			current = cp420Converter;
			break;
		default:
			// a new converter backed by the Java encoding for every other code page
			current = new CharsetConverter(codePageId);
			break;
		}
		return current; 
	}


	/* **********************************************************************
	 *   CHAR       - conversion
	 * **********************************************************************/
	public static byte[] unicodeToNative(int aCodePageId, char[] aString) {
		// Each wrapper can replace the shared current converter as a side effect of its lookup.
		return getConverter(aCodePageId).unicodeToNative(aString);
	}
	public static byte[] unicodeByteToNative(int aCodePageId, byte[] aBytes){
		return getConverter(aCodePageId).unicodeByteToNative(aBytes);
	}
	public static byte[] unicodeDoubleByteToNative(int aCodePageId,byte[] aBytes) { 
		return getConverter(aCodePageId).unicodeDoubleByteToNative(aBytes);
	}
	public static byte[] stringToNative(int aCodePageId, String aString) { 
		return getConverter(aCodePageId).stringToNative(aString);
	}
	public static char[] nativeToUnicode(int aCodePageId,byte[] aNativeRawBytes) { 
		return getConverter(aCodePageId).nativeToUnicode(aNativeRawBytes);
	}
	public static byte[] nativeToUnicodeByte(int aCodePageId,byte[] aNativeRawBytes) { 
		return getConverter(aCodePageId).nativeToUnicodeByte(aNativeRawBytes);
	}
	public static byte[] nativeToUnicodeDoubleByte(int aCodePageId,byte[] aNativeRawBytes) { 
		return getConverter(aCodePageId).nativeToUnicodeDoubleByte(aNativeRawBytes);
	}
}
