package hit.as400sql;

//
// Class: Converter for Single-Byte Conversions
//
// This class provides a mechanism for converting between Unicode
// and specific SBCS EBCDIC code page values. The pattern of use
// is to instantiate a derived class of this abstract base class.
//
// Mapping can be between Unicode (character 8 or 16) or Strings;
// To or From EbcdicSBCS (byte 8).
//

public abstract class SingleByteConverter extends ConverterBase {
	// Data Members
	public byte toNativeTable[] = null;
	/**
	 * highValueMap rows are {unicode char, native byte} pairs for chars at or beyond
	 * toNativeTable's length. toUnicodeTable is indexed by an unsigned byte, so it needs 256
	 * entries.
	 */
	public char highValueMap[][] = null;
	public char toUnicodeTable[] = null;

	// Public Methods

	// Return chars as native byte array
	public byte[] unicodeToNative(char inChars[]) {
		byte outBytes[] = new byte[inChars.length];

		for (int i = 0; i < inChars.length; i++) {
			char inChar = inChars[i];

			// Chars inside the table are mapped directly; others go through the high-value search.
			if (inChar < toNativeTable.length)
				outBytes[i] = toNativeTable[inChar];
			else
				outBytes[i] = getHighValue(inChar);
		}
		return outBytes;
	}

	// Return bytes as native byte array
	public byte[] unicodeByteToNative(byte inBytes[]) {
		byte outBytes[] = new byte[inBytes.length];

		for (int i = 0; i < inBytes.length; i++) {
			int inByte = inBytes[i] & 255;

			if (inByte < toNativeTable.length)
				outBytes[i] = toNativeTable[inByte];
			else
				outBytes[i] = getHighValue(inByte);
		}
		return outBytes;
	}

	// Return double bytes as native byte array
	public byte[] unicodeDoubleByteToNative(byte inBytes[]) {
		char inChars[] = new char[inBytes.length / 2];

		for (int i = 0; i < inChars.length; i++)
			inChars[i] = (char) ((((inBytes[i * 2 + 0] & 255) << 8) + ((inBytes[i * 2 + 1] & 255) << 0)) & 65535);

		return unicodeToNative(inChars);
	}

	// Return String as native byte array
	public byte[] stringToNative(String inString) {
		return unicodeToNative(inString.toCharArray());
	}

	// Return native byte array as String
	public String nativeToString(byte[] inBytes) {
		return new String(nativeToUnicode(inBytes));
	}

	// Return native byte array as chars
	public char[] nativeToUnicode(byte[] inBytes) {
		char outChars[] = new char[inBytes.length];

		for (int i = 0; i < inBytes.length; i++)
			outChars[i] = toUnicodeTable[inBytes[i] & 255];

		return outChars;
	}

	// Return native byte array as Range of bytes
	public byte[] nativeToUnicodeByte(byte[] inBytes) {
		byte outBytes[] = new byte[inBytes.length];

		for (int i = 0; i < inBytes.length; i++)
			outBytes[i] = (byte) toUnicodeTable[inBytes[i] & 255];

		return outBytes;
	}

	// Return native byte array as Range of double bytes
	public byte[] nativeToUnicodeDoubleByte(byte[] inBytes) {
		byte outBytes[] = new byte[inBytes.length * 2];

		for (int i = 0; i < inBytes.length; i++) {
			char outChar = toUnicodeTable[inBytes[i] & 255];

			// High byte first, matching unicodeDoubleByteToNative.
			outBytes[i * 2 + 0] = (byte) (outChar >> 8);
			outBytes[i * 2 + 1] = (byte) (outChar >> 0);
		}
		return outBytes;
	}

	// Return value of map table high value
	public byte getHighValue(int highValue) {
		// Linear search on column 0. No map, or no match, yields byte 63.
		if (highValueMap != null) {
			for (int i = 0; i < highValueMap.length; i++)
				if (highValue == highValueMap[i][0])
					return (byte) highValueMap[i][1];
			return 63;
		} else {
			return 63;
		}
	}
}
