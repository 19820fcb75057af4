/*
 * Checked exception for certificate or key data that could not be read.
 */
package hit.as400crysec;

public class CertificateParseException extends Exception {

public CertificateParseException() {
	super();
	}

public CertificateParseException(String in) {
	super(in);
	}

}
