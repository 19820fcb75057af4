package hit.as400sql;

/**
 * Converter for ccsid 500 (EBCDIC International), backed by the JVM's charset for it.
 */
public class Cp500Converter extends CharsetConverter {
	public Cp500Converter() {
		super(500);
	}
}
