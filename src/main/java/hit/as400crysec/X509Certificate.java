/*
 * Parses a DER certificate and keeps its complete encoding, an MD5 fingerprint of that encoding,
 * the issuer and subject names, the validity dates and a DSA or RSA public key. Verification
 * checks the dates and, when an issuer certificate has been set, the signature. For the signature,
 * the to-be-signed bytes and the signature bit string are cut from the stored encoding and passed
 * to the issuer's verifySignature, which picks the method from the issuer's own key algorithm. The
 * encoding must be filled by input before output, length or the signature check can use it.
 */
package hit.as400crysec;

import hit.as400crysec.ASN1.ASN1Header;
import hit.as400crysec.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.DSAPublicKeySpec;
import java.util.Date;

public class X509Certificate extends CertificateBase implements StreamableData {
	public Date notBefore, notAfter;
	public DistinguishedName issuer;
	public X509Certificate issuerCertificate;
	public byte[] fingerprint;
	public byte[] encoded;

public X509Certificate(InputStream in) throws CertificateParseException {
	super(in);
	}

public X509Certificate(File in) throws CertificateParseException {
	super(in);
	}

public X509Certificate(URL in) throws CertificateParseException {
	super(in);
	}

public void initialize(InputStream in) throws CertificateParseException {
	try { 
		input(in);
		}
	catch (IOException e) {
		e.printStackTrace();
		throw new CertificateParseException(e.toString());
		}
	}

public void save(OutputStream out) {
	try { 
		output(out);
		}
	catch (IOException e) {}
	}

public void input(InputStream in) throws IOException {
	ASN1Header h = new ASN1Header();
	// The header is written back in front of the body, so encoded holds the exact outer element
	// and the fingerprint covers the whole certificate.
	ByteArrayOutputStream e = new ByteArrayOutputStream();
	h.input(in);
	h.output(e);
	e.write(h.readBody(in));
	encoded = e.toByteArray();
	MD5Digest md5 = new MD5Digest();
	md5.update(encoded);
	md5.computeCurrent();
	fingerprint = md5.digestBits;
	// A second parse runs over the buffered copy, because the original stream has already been
	// consumed.
	InputStream bin = new ByteArrayInputStream(encoded);
	h.input(bin); //0x30, total cert length
	h.input(bin); //0x30, total TBSCert length
	h.input(bin); //0xA0, version
	h.skipBody(bin); //contents of version
	// A second element is skipped as the serial number only when the element just skipped has tag
	// 0. With any other tag, the skipped element is taken as the serial number itself.
	if (h.tag == 0) {
		h.input(bin); //0x02, serial number
		h.skipBody(bin); //serial number
		}
	h.input(bin); //0x30, signature algorithm
	h.skipBody(bin);
	issuer = new DistinguishedName();
	issuer.input(bin); //issuer
	h.input(bin); //0x30, validity
	h.input(bin); //0x17
	notBefore = ASN1Utils.inputASN1Date(h, bin);
	h.input(bin); //0x17
	notAfter = ASN1Utils.inputASN1Date(h, bin);
	holder = new DistinguishedName();
	((DistinguishedName) holder).input(bin); //subject
	//now read structure of pub key.
	h.input(bin); //0x30, subject public key info
	// The public key info is copied into its own buffer, so that parsing its nested parts stays
	// inside it.
	ByteArrayOutputStream ba = new ByteArrayOutputStream();
	h.output(ba);
	ba.write(h.readBody(bin));
	InputStream kin = new ByteArrayInputStream(ba.toByteArray());
	h.input(kin); //0x30, 2 items
	h.input(kin); //0x30, 2 items
	h.input(kin); //algorithm object ID
	int[] oid = ASN1Utils.inputASN1ObjectID(h, kin);
	int[] dsaid = {1, 2, 840, 10040, 4};
	// This branch accepts DSA keys: either oiwAlgID plus one arc 12, or exactly 1.2.840.10040.4.1,
	// which has six arcs, one more than dsaid, with a last arc of 1.
	if ((ASN1Utils.isPrefix(ASN1Utils.oiwAlgID, oid) && oid.length == ASN1Utils.oiwAlgID.length + 1 && oid[ASN1Utils.oiwAlgID.length] == 12) || (ASN1Utils.isPrefix(dsaid, oid) && oid.length == dsaid.length + 1 && oid[dsaid.length] == 1)) {
		try {
		h.input(kin); //0x30, 3 items
		h.input(kin); //0x02, integer
		BigInteger p = ASN1Utils.inputASN1Integer(h, kin);
		h.input(kin); //0x02, integer
		BigInteger q = ASN1Utils.inputASN1Integer(h, kin);
		h.input(kin); //0x02, integer
		BigInteger g = ASN1Utils.inputASN1Integer(h, kin);
		h.input(kin); //bitstring
		// The bit string content is itself DER, so it is parsed again as a new stream that holds
		// the integer y.
		kin = new ByteArrayInputStream(ASN1Utils.inputASN1BitString(h, kin));
		h.input(kin); //0x02, integer
		BigInteger y = ASN1Utils.inputASN1Integer(h, kin);
		key = KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(y, p, q, g));
		}
		catch (GeneralSecurityException ex) {
			throw new IOException(ex.toString());
			}
	} else if (ASN1Utils.isPrefix(ASN1Utils.pkcsID, oid) && oid.length == ASN1Utils.pkcsID.length + 2 && oid[ASN1Utils.pkcsID.length] == 1 && oid[ASN1Utils.pkcsID.length + 1] == 1) {
		h.input(kin); //0x05, null
		h.skipBody(kin); //empty
		h.input(kin); //bitstring
		byte[] k = ASN1Utils.inputASN1BitString(h, kin);
		key = new RsaPublicKey(k);
	} else throw new IOException("Unknown public-key algorithm");
}

public void output(OutputStream out) throws IOException {
	out.write(encoded);
	}

public int length() {
	return encoded.length;
	}

public boolean verify() throws CertificateParseException, SignatureVerificationException {
	if (!verifyCertDate()) return false;
	if (issuerCertificate != null) if (!verifyCertSignature()) return false;
	// with no issuer certificate the signature is not checked, so the certificate is not marked
	// verified; the chain's last one is trusted only through its fingerprint (ca_cert_fingerprint)
	verified = issuerCertificate != null;
	return true;
	}

public boolean verifyCertDate() {
	Date t = new Date();
	// Before and after are strict, so a current time exactly equal to notBefore or notAfter still
	// passes.
	if (t.before(notBefore) || t.after(notAfter)) return false;
	return true;
	}

public boolean verifyCertSignature() throws CertificateParseException, SignatureVerificationException {
	try {
		ByteArrayInputStream in = new ByteArrayInputStream(encoded);
		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		ASN1Header h = new ASN1Header();
		h.input(in); //structure header
		// The to-be-signed element is re-encoded as its header plus its body, because the
		// signature covers those exact bytes.
		h.input(in); //TBS
		h.output(temp);
		temp.write(h.readBody(in));
		byte[] tbs = temp.toByteArray();
		h.input(in); //structure header
		// The signature algorithm element is skipped, so the method is decided by the issuer key's
		// algorithm rather than by this field.
		h.skipBody(in);
		h.input(in); //bitstring
		byte[] sig = ASN1Utils.inputASN1BitString(h, in);
		// This needs a non-null issuerCertificate; verify only calls this method after checking
		// that one is set.
		return issuerCertificate.verifySignature(tbs, sig);
		}
	catch (IOException e) {
		throw new SignatureVerificationException(e.toString());
		}
	}

public DistinguishedName getIssuer() {
	return issuer;
	}

public void setIssuerCertificate(X509Certificate in) {
	issuerCertificate = in;
	}

public X509Certificate getIssuerCertificate() {
	return issuerCertificate;
	}

public byte[] getFingerprint() {
	return fingerprint;
	}

/**
 * This certificate's key checks a signature made by its holder. RSA goes through RsaSignature, and
 * DSA goes through the Java Cryptography Architecture "DSA" Signature. Every checked failure
 * becomes a SignatureVerificationException.
 */
public boolean verifySignature(byte[] b, byte[] sig) throws SignatureVerificationException {
	try {
		if (key.getAlgorithm().equals("RSA")) return new RsaSignature(this, sig, b).verify();
		else if (key.getAlgorithm().equals("DSA")) {
			Signature s = Signature.getInstance("DSA");
			s.initVerify(key);
			s.update(b);
			return s.verify(sig);
			}
		else throw new SignatureVerificationException("Unknown signature algorithm");
		}
	catch (CipherException e) {
		e.printStackTrace();
		throw new SignatureVerificationException(e.toString());
		}
	catch (NoSuchAlgorithmException e) {
		throw new SignatureVerificationException(e.toString());
		}
	catch (SignatureException e) {
		throw new SignatureVerificationException(e.toString());
		}
	catch (InvalidKeyException e) {
		throw new SignatureVerificationException(e.toString());
		}
	}

public String toString() {
	return "fingerprint = "+ByteUtil.toHexString(fingerprint)+", not before = "+notBefore+", not after = "+notAfter+", holder = "+holder+", issuer = "+issuer+", key = "+key;
	}

}
