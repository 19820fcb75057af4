package hit.as400sql;

/**
 * Converter for ccsid 37 (EBCDIC US/Canada), backed by the JVM's charset for it.
 */
public class Cp037Converter extends CharsetConverter {
	public Cp037Converter() {
		super(37);
	}
}
