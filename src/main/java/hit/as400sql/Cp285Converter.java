package hit.as400sql;

/**
 * Converter for ccsid 285 (EBCDIC United Kingdom), backed by the JVM's charset for it.
 */
public class Cp285Converter extends CharsetConverter {
	public Cp285Converter() {
		super(285);
	}
}
