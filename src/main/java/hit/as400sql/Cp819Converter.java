package hit.as400sql;

/**
 * Converter for ccsid 819 (ISO 8859-1), backed by the JVM's charset for it.
 */
public class Cp819Converter extends CharsetConverter {
	public Cp819Converter() {
		super(819);
	}
}
