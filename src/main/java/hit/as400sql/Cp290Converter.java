package hit.as400sql;

/**
 * Converter for ccsid 290 (EBCDIC Japanese Katakana), backed by the JVM's charset for it.
 * getJavaEncoding does not map 290, so the name is set here.
 */
public class Cp290Converter extends CharsetConverter {
	public Cp290Converter() {
		super(290);
		javaEncoding = "Cp290";
	}
}
