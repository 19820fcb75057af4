/*
 * Defines the two-way conversion contract between Java text (chars, Strings, UTF-16 byte pairs)
 * and a code page's native bytes; subclasses set ccsid and javaEncoding, which start at -1 and
 * null.
 */
package hit.as400sql;

public abstract class ConverterBase {
	public boolean initialized = false;
	public int ccsid = -1;
	public String javaEncoding = null;

	abstract public byte[] unicodeToNative(char[] aStringArray);
	
	abstract public byte[] unicodeByteToNative(byte[] aBytes);
	abstract public byte[] unicodeDoubleByteToNative(byte[] aBytes);
	abstract public byte[] stringToNative(String aString);
	abstract public String nativeToString(byte[] aBinary);
	abstract public char[] nativeToUnicode(byte[] aNativeRawBytes);
	abstract public byte[] nativeToUnicodeByte(byte[] aNativeRawBytes);
	abstract public byte[] nativeToUnicodeDoubleByte(byte[] aNativeRawBytes);
}
