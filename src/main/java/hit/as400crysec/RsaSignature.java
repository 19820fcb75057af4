/*
 * Verifies RSA signatures over a stored document. The cipher uses the public key to decrypt the
 * signature bytes into a DER structure. That structure names the digest algorithm and holds the
 * signed digest. The document is hashed with MD2 or MD5, as chosen by the algorithm identifier,
 * and the result is compared with that digest. Signing returns an empty array.
 */
package hit.as400crysec;

import hit.as400crysec.ASN1.ASN1Header;
import hit.as400crysec.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class RsaSignature extends SignatureBase {
	public RsaPublicKey publicKey;
	public RsaPrivateKey privateKey;

public RsaSignature() {
	super();
	}

public RsaSignature(RsaPublicKey in) {
	this();
	publicKey = in;
	try { cipher = new RsaPkcs1Cipher(); } catch (CryptoException e) {}
	// Only the decryption side is set here, so this instance can verify but has no private key for
	// encryption.
	cipher.setDecryptionKey(publicKey);
	}

public RsaSignature(RsaPublicKey pub, RsaPrivateKey priv) {
	this();
	publicKey = pub;
	privateKey = priv;
	try { cipher = new RsaPkcs1Cipher(); } catch (CryptoException e) {}
	cipher.setEncryptionKey(privateKey);
	cipher.setDecryptionKey(publicKey);
	}

public RsaSignature(RsaPublicKey pub, RsaPrivateKey priv, byte[] doc) throws CipherException {
	this(pub, priv);
	document = doc;
	sign();
	}

public RsaSignature(X509Certificate c, byte[] sig, byte[] doc) {
	// A certificate whose key is not an RsaPublicKey fails this cast with a ClassCastException.
	this((RsaPublicKey) c.key);
	signer = c.holder;
	bytes = sig;
	document = doc;
	}

public boolean verify() throws SignatureVerificationException, CipherException {
	try {
		byte[] res = cipher.decrypt(bytes);
		ByteArrayInputStream in = new ByteArrayInputStream(res);
		MessageDigestBase d;
		ASN1Header h = new ASN1Header();
		// The headers must be read in this exact order: outer sequence, algorithm sequence, object
		// identifier, null parameters, then the octet string whose body is the signed digest.
		h.input(in); //Sequence
		h.input(in); //DigestID sequence
		h.input(in); //object ID
		int[] oid = ASN1Utils.inputASN1ObjectID(h, in);
		h.input(in); //null sequence
		h.skipBody(in);
		h.input(in); //OCTET STRING
		byte[] signedDigest = h.readBody(in);
		// The identifier must extend rsaID by the arc 2 and then a digest number; for example
		// rsaID followed by 2, 5 selects MD5, and 2, 2 selects MD2.
		if (ASN1Utils.isPrefix(ASN1Utils.rsaID, oid)) {
			if (oid[ASN1Utils.rsaID.length] != 2) throw new CipherException("Unknown digest algorithm");
			switch (oid[ASN1Utils.rsaID.length + 1]) {
				case 2: d = new MD2Digest(); break;
				case 5: d = new MD5Digest(); break;
				default: throw new SignatureVerificationException("Unsupported MD"+oid[oid.length - 1]);
				}
			}
		else throw new CipherException("Unknown digest algorithm");
		d.update(document);
		d.computeCurrent();
		// The result is true only when the freshly computed digest of the document equals the
		// digest recovered from the signature.
		return d.isEqual(signedDigest);
		}
	catch (IOException e) {
		throw new CipherException(e.toString());
		}
	}

public byte[] sign() {
	//not supported yet
	return new byte[0];
	}

public String algName() {
	return "RSA_with_MD";
	}

}
