package hit.as400sql;

/**
 * Converter for ccsid 850 (PC Latin-1), backed by the JVM's charset for it.
 */
public class Cp850Converter extends CharsetConverter {
	public Cp850Converter() {
		super(850);
	}
}
