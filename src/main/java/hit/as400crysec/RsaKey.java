/*
 * Base for RSA keys held as a modulus and an exponent, encoded as a DER SEQUENCE of those two
 * INTEGERs. input and output read and write that layout, and length predicts output's byte count
 * without writing anything. The byte-array constructor, setBytes, initialize, save and getEncoded
 * all go through input or output, so a subclass that overrides those two changes every path at
 * once.
 */
package hit.as400crysec;

import hit.as400crysec.ASN1.ASN1Header;
import hit.as400crysec.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;

public abstract class RsaKey implements Key, StreamableData {
	public BigInteger modulus, exponent; //n, e

public RsaKey(byte[] in) {
	super();
	setBytes(in);
	}

public RsaKey(BigInteger m, BigInteger e) {
	super();
	setModulusExponent(m, e);
	}

public RsaKey() {
	super();
	}

public String getAlgorithm() {
	return "RSA";
	}

/**
 * An empty array leaves modulus and exponent unset. A read error is dropped, which leaves whatever
 * fields were parsed before it.
 */
public void setBytes(byte[] in) {
	if (in.length != 0) try { input(new ByteArrayInputStream(in)); }
	catch (IOException e) {}
	}

public int modulusLength() {
	return ByteUtil.length(modulus);
	}

public BigInteger getModulus() {
	return modulus;
	}

public BigInteger getExponent() {
	return exponent;
	}

public abstract boolean isPublic();

public void setModulusExponent(BigInteger m, BigInteger e) {
	modulus = m;
	exponent = e;
	}

public void input(InputStream in) throws IOException {
	ASN1Header h = new ASN1Header();
	h.input(in); //0x30
	h.input(in); //0x02, integer
	modulus = ASN1Utils.inputASN1Integer(h, in);
	h.input(in); //0x02, integer
	exponent = ASN1Utils.inputASN1Integer(h, in);
	}

/**
 * Both INTEGER headers are built first because the SEQUENCE header must carry their combined size;
 * with element totals of 132 and 5 bytes, it is built for 137 content bytes.
 */
public void output(OutputStream out) throws IOException {
	ASN1Header h = ASN1Utils.integerHeader(modulus);
	ASN1Header eh = ASN1Utils.integerHeader(exponent);
	ASN1Utils.structHeader(h.totalLength() + eh.totalLength()).output(out);
	h.output(out);
	ASN1Utils.outputASN1Integer(modulus, out);
	eh.output(out);
	ASN1Utils.outputASN1Integer(exponent, out);
	}

public int length() {
	ASN1Header h = ASN1Utils.integerHeader(modulus);
	ASN1Header eh = ASN1Utils.integerHeader(exponent);
	return ASN1Utils.structHeader(h.totalLength() + eh.totalLength()).totalLength();
	}

public void initialize(InputStream in) throws CertificateParseException {
	try { input(in); }
	catch (IOException e) {
		throw new CertificateParseException(e.toString());
		}
	}

public void save(OutputStream out) throws CertificateParseException {
	try { output(out); }
	catch (IOException e) {
		throw new CertificateParseException(e.toString());
		}
	}

/**
 * Returns an empty array instead of throwing when output fails.
 */
public byte[] getEncoded() {
	try {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		output(out);
		return out.toByteArray();
		}
	catch (IOException e) {
		return new byte[0];
		}
	}

public String getFormat() {
	return "PKCS1-DER";
	}

public String toString() {
	return "modulus = "+modulus+", exponent = "+exponent;
	}

}
