/*
 * RSA private key read from and written as a DER SEQUENCE of nine INTEGERs: version, modulus,
 * public exponent, private exponent, the two primes, their two exponents and the coefficient. The
 * inherited exponent field holds the private exponent, while publicExponent is what getPublicKey
 * uses. RsaKey's byte-array path calls input dynamically, so both parsing constructors use this
 * nine-field layout.
 */
package hit.as400crysec;

import hit.as400crysec.ASN1.ASN1Header;
import hit.as400crysec.ASN1.ASN1Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;

public class RsaPrivateKey extends RsaKey implements PrivateKey, StreamableData {
	public BigInteger publicExponent, prime1, prime2, exponent1, exponent2, crtCoefficient;

public RsaPrivateKey(byte[] in) {
	super(in);
	}

/**
 * Sets only modulus and exponent; publicExponent, the primes, their exponents and the coefficient
 * stay null.
 */
public RsaPrivateKey(BigInteger n, BigInteger e) {
	super(n, e);
	}

public RsaPrivateKey() {
	super();
	}

/**
 * Unlike the byte-array constructor, this one passes read errors to the caller as IOException.
 */
public RsaPrivateKey(File in) throws FileNotFoundException, IOException {
	super();
	input(new FileInputStream(in));
	}

public boolean isPublic() {
	return false;
	}

/**
 * The fields must be read in exactly this order; the version value is read only to move the stream
 * past it.
 */
public void input(InputStream in) throws IOException {
	ASN1Header h = new ASN1Header();
	h.input(in); //Sequence
	h.input(in); //integer
	ASN1Utils.inputASN1Integer(h, in); //version, ignored
	h.input(in); //integer
	modulus = ASN1Utils.inputASN1Integer(h, in);
	h.input(in); //integer
	publicExponent = ASN1Utils.inputASN1Integer(h, in);
	h.input(in); //integer
	exponent = ASN1Utils.inputASN1Integer(h, in);
	h.input(in); //integer
	prime1 = ASN1Utils.inputASN1Integer(h, in);
	h.input(in); //integer
	prime2 = ASN1Utils.inputASN1Integer(h, in);
	h.input(in); //integer
	exponent1 = ASN1Utils.inputASN1Integer(h, in);
	h.input(in); //integer
	exponent2 = ASN1Utils.inputASN1Integer(h, in);
	h.input(in); //integer
	crtCoefficient = ASN1Utils.inputASN1Integer(h, in);
	}

/**
 * Every INTEGER header is built before anything is written because the outer SEQUENCE length is
 * their sum; the version is always written as 0, whatever version was read.
 */
public void output(OutputStream out) throws IOException {
	ASN1Header v = ASN1Utils.integerHeader(0);
	ASN1Header m = ASN1Utils.integerHeader(modulus);
	ASN1Header pe = ASN1Utils.integerHeader(publicExponent);
	ASN1Header e = ASN1Utils.integerHeader(exponent);
	ASN1Header p1 = ASN1Utils.integerHeader(prime1);
	ASN1Header p2 = ASN1Utils.integerHeader(prime2);
	ASN1Header e1 = ASN1Utils.integerHeader(exponent1);
	ASN1Header e2 = ASN1Utils.integerHeader(exponent2);
	ASN1Header c = ASN1Utils.integerHeader(crtCoefficient);
	ASN1Header total = ASN1Utils.structHeader(v.totalLength() + m.totalLength() + pe.totalLength() + e.totalLength() + p1.totalLength() + p2.totalLength() + e1.totalLength() + e2.totalLength() + c.totalLength());
	total.output(out);
	v.output(out);
	ASN1Utils.outputASN1Integer(0, out);
	m.output(out);
	ASN1Utils.outputASN1Integer(modulus, out);
	pe.output(out);
	ASN1Utils.outputASN1Integer(publicExponent, out);
	e.output(out);
	ASN1Utils.outputASN1Integer(exponent, out);
	p1.output(out);
	ASN1Utils.outputASN1Integer(prime1, out);
	p2.output(out);
	ASN1Utils.outputASN1Integer(prime2, out);
	e1.output(out);
	ASN1Utils.outputASN1Integer(exponent1, out);
	e2.output(out);
	ASN1Utils.outputASN1Integer(exponent2, out);
	c.output(out);
	ASN1Utils.outputASN1Integer(crtCoefficient, out);
	}

/**
 * Repeats output's header calculations and must stay in step with them; it returns the outer
 * SEQUENCE's total size.
 */
public int length() {
	ASN1Header v = ASN1Utils.integerHeader(0);
	ASN1Header m = ASN1Utils.integerHeader(modulus);
	ASN1Header pe = ASN1Utils.integerHeader(publicExponent);
	ASN1Header e = ASN1Utils.integerHeader(exponent);
	ASN1Header p1 = ASN1Utils.integerHeader(prime1);
	ASN1Header p2 = ASN1Utils.integerHeader(prime2);
	ASN1Header e1 = ASN1Utils.integerHeader(exponent1);
	ASN1Header e2 = ASN1Utils.integerHeader(exponent2);
	ASN1Header c = ASN1Utils.integerHeader(crtCoefficient);
	return ASN1Utils.structHeader(v.totalLength() + m.totalLength() + pe.totalLength() + e.totalLength() + p1.totalLength() + p2.totalLength() + e1.totalLength() + e2.totalLength() + c.totalLength()).totalLength();
	}

/**
 * Builds the public half from modulus and publicExponent, not from the inherited exponent.
 */
public RsaPublicKey getPublicKey() {
	return new RsaPublicKey(modulus, publicExponent);
	}

}
