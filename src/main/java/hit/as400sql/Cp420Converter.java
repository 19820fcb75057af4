package hit.as400sql;

import java.io.UnsupportedEncodingException;

/**
 * Every conversion but unicodeByteToNative is delegated to ArabicDataConverter; the inherited
 * tables are not used.
 */
public class Cp420Converter extends SingleByteConverter {
	// Constructors
	public Cp420Converter() {
		initialized = false;
		// 420 is the CCSID reported by this converter.
		ccsid = 420;

	}

	// Override Methods

	// Return chars as native byte array
	public byte[] unicodeToNative(char inChars[]) {
		return (ArabicDataConverter.unicodeToNative(new String(inChars)));
	}

	// Return bytes as native byte array, through the plain 420 code page (bytes 0-255 hold no Arabic letter)
	public byte[] unicodeByteToNative(byte inBytes[]) {
		char inChars[] = new char[inBytes.length];

		for (int i = 0; i < inBytes.length; i++)
			inChars[i] = (char) (inBytes[i] & 255);

		return new String(inChars).getBytes(CodePageConverter.ARABIC);
	}

	// Return double bytes as native byte array
	public byte[] unicodeDoubleByteToNative(byte doublebytes[]) {
		char chars[] = new char[doublebytes.length / 2];
		int i = 0;

		for (; i < chars.length; i++)
			chars[i] = (char) ((((doublebytes[i * 2 + 0] & 255) << 8) + ((doublebytes[i * 2 + 1] & 255) << 0)) & 65535);
		return unicodeToNative(chars);
	}

	// Return String as native byte array
	public byte[] stringToNative(String inString) {
		return ArabicDataConverter.unicodeToNative(inString);
	}

	// Return native byte array as String
	public String nativeToString(byte[] inBytes) {
		return ArabicDataConverter.nativeToString(inBytes);
	}

	// Return native byte array as chars
	public char[] nativeToUnicode(byte[] inBytes) {
		return ArabicDataConverter.nativeToString(inBytes).toCharArray();
	}

	// Return native byte array as Range of bytes
	public byte[] nativeToUnicodeByte(byte[] inBytes) {
		try {
			// Characters outside ASCII are replaced by the charset's substitute. null is returned
			// only if the encoding is unsupported.
			return ArabicDataConverter.nativeToString(inBytes).getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	// Return native byte array as Range of double bytes
	public byte[] nativeToUnicodeDoubleByte(byte[] inBytes) {
		// High byte first, as in the base class.
		return ArabicDataConverter.nativeToString(inBytes).getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
	}
}
