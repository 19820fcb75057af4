/*
 * Checked exception for a signature or certificate check that could not succeed.
 */
package hit.as400crysec;

public class SignatureVerificationException extends Exception {

public SignatureVerificationException() {
	super();
	}

public SignatureVerificationException(String in) {
	super(in);
	}

}
