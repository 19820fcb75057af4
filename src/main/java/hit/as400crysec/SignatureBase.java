/*
 * Abstract holder for a signature: its raw bytes, the document it covers, the signer and the
 * PaddedCipher used. Subclasses supply sign(), verify() and the algorithm name, and the
 * constructors either sign a document at once or wrap an existing signature.
 */
package hit.as400crysec;

public abstract class SignatureBase {
	public byte[] bytes;
	public byte[] document;
	public NamedObject signer;
	public PaddedCipher cipher;

public SignatureBase() {
	super();
	}

public SignatureBase(PaddedCipher c) {
	this();
	cipher = c;
	}

public SignatureBase(PaddedCipher c, byte[] doc) throws CipherException {
	// The cipher and document must both be set before sign() runs, which is why this(c) and the
	// assignment come first.
	this(c);
	document = doc;
	sign();
	}

public SignatureBase(PaddedCipher c, NamedObject o, byte[] b, byte[] d) {
	// Wraps an existing signature as given; nothing is signed or checked here.
	this(c);
	signer = o;
	bytes = b;
	document = d;
	}

public abstract byte[] sign() throws CipherException;

public abstract boolean verify() throws CipherException, SignatureVerificationException;

public void setCipher(PaddedCipher in) {
	cipher = in;
	}

public PaddedCipher getCipher() {
	return cipher;
	}

public void setSigner(NamedObject in) {
	signer = in;
	}

public NamedObject getSigner() {
	return signer;
	}

public void setDocument(byte[] in) {
	document = in;
	}

public byte[] getDocument() {
	return document;
	}

public byte[] getBytes() {
	return bytes;
	}

public void setBytes(byte[] in) {
	bytes = in;
	}

///standard

public boolean equals(SignatureBase other) {
	// Compares only the signature bytes; document, signer and cipher are ignored.
	return bytesEqual(bytes, other.bytes);
	}

///utility

public static boolean bytesEqual(byte[] a, byte[] b) {
	// Differing lengths fail at once, e.g. {1,2} against {1,2,3}; equal lengths are then compared
	// element by element, stopping at the first mismatch.
	if (a.length != b.length) return false;
	for (int i=0;i<a.length;i++) {
		if (a[i] != b[i]) return false;
		}
	return true;
	}

///abstract

public abstract String algName();

}
