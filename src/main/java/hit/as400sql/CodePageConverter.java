package hit.as400sql;

import java.nio.charset.Charset;
import java.text.Normalizer;

/**
 * Static conversions between the host's Arabic code page 420 and the PC side, used by
 * ArabicDataConverter before and after the reordering. The PC side is Unicode in logical order
 * with plain Arabic letters; the host keeps each letter in its shaped form (isolated, initial,
 * medial or final) and LAM ALEF as one ligature. Host text is held as a string of one char per
 * host byte read as Cp037, the form of ArabicCharClassifier's host digits (group 'T') and
 * SubLamAlef codes; Latin letters, digits and most symbols have the same bytes in 420 and 037.
 */
public class CodePageConverter {
	static final Charset HOST = Charset.forName("Cp037");
	static final Charset ARABIC = Charset.forName("Cp420");
	/**
	 * forms[letter - 0x600][pos + 1] holds the host char of an Arabic letter in the shaping
	 * position pos that InWhichPos returns (-1 isolated, 0 initial, 2 medial, 3 final), or 0
	 * where 420 has no such form.
	 */
	static final char[][] forms = new char[256][5];

	static {
		for (int b = 0; b < 256; b++) {
			char u = new String(new byte[] {(byte) b}, ARABIC).charAt(0);
			String base = Normalizer.normalize(String.valueOf(u), Normalizer.Form.NFKC);
			if (base.length() != 1 || !ArabicCharClassifier.isArabicLetter(base.charAt(0)))
				continue;
			String name = Character.getName(u);
			int pos = name.endsWith("INITIAL FORM") ? 0 : name.endsWith("MEDIAL FORM") ? 2 : name.endsWith("FINAL FORM") ? 3 : -1;
			forms[base.charAt(0) - 0x600][pos + 1] = byteArrayToString(new byte[] {(byte) b}).charAt(0);
		}
	}

	// Host bytes as a string, one char per byte
	public static String byteArrayToString(byte[] bytes) {
		return new String(bytes, HOST);
	}

	// Inverse of byteArrayToString
	public static byte[] stringToByteArray(String s) {
		return s.getBytes(HOST);
	}

	// Host char of a PC char that needs no shaping
	static char toHost(char c) {
		return byteArrayToString(String.valueOf(c).getBytes(ARABIC)).charAt(0);
	}

	/**
	 * Host text to PC text: shaped letters become plain letters and a LAM ALEF ligature becomes
	 * two letters; the host's Arabic-Indic digits stay. The host text is in visual order, so the
	 * two letters of a ligature are written ALEF first.
	 */
	public static String ConvertStringAS2PC(String s) {
		String u = new String(stringToByteArray(s), ARABIC);
		StringBuffer p = new StringBuffer();
		for (int i = 0; i < u.length(); i++) {
			char c = u.charAt(i);
			if (c >= '\uFE70')
				p.append(new StringBuffer(Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFKC)).reverse());
			else
				p.append(c);
		}
		return p.toString();
	}

	/**
	 * ASCII digits in an Arabic context (isArabicDigitLayout) become the host's Arabic-Indic
	 * digits; the rest of the string is left as it is.
	 */
	public static String ConvertDigitPC2AS(String p) {
		char[] c = p.toCharArray();
		for (int i = 0; i < c.length; i++)
			if (c[i] >= '0' && c[i] <= '9' && ArabicCharClassifier.isArabicDigitLayout(p, i))
				c[i] = toHost((char) (c[i] - '0' + '\u0660'));
		return new String(c);
	}

	/**
	 * PC text to host text: each Arabic letter takes the form of its position (a missing medial
	 * form falls back to the initial one, any other missing form to the isolated one), LAM
	 * followed by an ALEF becomes one ligature, and host digits from ConvertDigitPC2AS stay.
	 */
	public static String ConvertStringPC2AS(String p) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			if (c == '\u0644' && ArabicCharClassifier.NeedCompress(p, i))
				s.append(ArabicCharClassifier.SubLamAlef(p, i++));
			else if (ArabicCharClassifier.InGroup(c, 'T'))
				s.append(c);
			else if (ArabicCharClassifier.isArabicLetter(c)) {
				char[] f = forms[c - 0x600];
				int pos = p.length() == 1 ? -1 : ArabicCharClassifier.InWhichPos(p, i);
				char h = (pos == 2 && f[3] == 0) ? f[1] : f[pos + 1];
				s.append(h != 0 ? h : f[0] != 0 ? f[0] : toHost(c));
			} else
				s.append(toHost(c));
		}
		return s.toString();
	}
}
