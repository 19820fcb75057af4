package hit.as400sql;

import java.util.ArrayList;

/**
 * Converter for ccsid 1027 (EBCDIC Japanese Latin extended). The JVM has no charset for it; its
 * characters are the single-byte part of Cp939, from which the tables are built. The shift bytes
 * 0x0E and 0x0F keep their control characters.
 */
public class Cp1027Converter extends SingleByteConverter {
	public Cp1027Converter() {
		ccsid = 1027;
		toUnicodeTable = new char[256];
		toNativeTable = new byte[256];
		java.util.Arrays.fill(toNativeTable, (byte) 63);
		ArrayList high = new ArrayList();
		for (int i = 0; i < 256; i++) {
			char c = (i == 14 || i == 15) ? (char) i : new String(new byte[] {(byte) i}, java.nio.charset.Charset.forName("Cp939")).charAt(0);
			toUnicodeTable[i] = c;
			if (c < toNativeTable.length)
				toNativeTable[c] = (byte) i;
			else
				high.add(new char[] {c, (char) i});
		}
		highValueMap = (char[][]) high.toArray(new char[0][]);
	}
}
