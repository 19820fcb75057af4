package hit.as400crysec.SSL;

import hit.as400crysec.ByteUtil;
import hit.as400crysec.CryptoException;
import hit.as400crysec.DiffieHellman;
import hit.as400crysec.MD5Digest;
import hit.as400crysec.RsaKey;
import hit.as400crysec.RsaPkcs1Cipher;
import hit.as400crysec.RsaPublicKey;
import hit.as400crysec.SHADigest;
import hit.as400crysec.SecureRandomBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

/**
 * ServerKeyExchange: the server's Diffie-Hellman parameters p, g and Ys (or a temporary RSA
 * key: modulus and exponent), then, unless the suite is anonymous, the signature over the two
 * hello randoms and the parameters: DSA over their SHA-1, or RSA over their MD5 and SHA-1.
 * The client checks a received signature with the public key of the server certificate.
 */
public class ServerKeyExchange extends HandshakeBody
{
	public Bignum p, g, gx;
	public Bignum modulus, exponent;
	public byte[] signature = new byte[0];
	/** The server's own DH key set; null on the client. */
	public DiffieHellman dh;
	public SslConnectionState state;

	public ServerKeyExchange(SslConnectionState state)
	{
		this.state = state;
	}

	/** DH: a new server value in the group (prime, generator). */
	public ServerKeyExchange(SecureRandomBase rng, BigInteger prime, BigInteger generator,
		SslConnectionState state) throws IOException
	{
		this(state);
		dh = new DiffieHellman(prime, generator, rng);
		p = new Bignum(prime);
		g = new Bignum(generator);
		gx = new Bignum(dh.myValue());
		sign();
	}

	/** RSA: a temporary public key. */
	public ServerKeyExchange(PublicKey key, SslConnectionState state) throws IOException
	{
		this(state);
		modulus = new Bignum(((RsaKey)key).getModulus());
		exponent = new Bignum(((RsaKey)key).getExponent());
		sign();
	}

	public boolean isDH()
	{
		return state.currentCS.keyExchange == CipherSuite.DH;
	}

	public boolean isSigned()
	{
		return state.currentCS.serverCertType != CipherSuite.ANON;
	}

	public void outputParams(OutputStream out) throws IOException
	{
		if (isDH()) {
			p.output(out);
			g.output(out);
			gx.output(out);
		} else {
			modulus.output(out);
			exponent.output(out);
		}
	}

	/** Signs the randoms and the parameters with the private key of the server certificate. */
	public void sign() throws IOException
	{
		if (!isSigned()) return;
		PrivateKey key = state.serverCert.getPrivateKey();
		try {
			if (key.getAlgorithm().equals("DSA")) {
				Signature s = Signature.getInstance("DSA");
				s.initSign(key);
				s.update(signed(key));
				signature = s.sign();
			} else {
				RsaPkcs1Cipher rsa = new RsaPkcs1Cipher();
				rsa.setEncryptionKey(key);
				signature = rsa.encrypt(signed(key));
			}
		} catch (GeneralSecurityException e) {
			throw new IOException(e.toString());
		} catch (CryptoException e) {
			throw new IOException(e.toString());
		}
	}

	/** Checks the signature with the public key of the server certificate. */
	public boolean verify() throws IOException
	{
		PublicKey key = state.serverCert.getPublicKey();
		try {
			if (key.getAlgorithm().equals("DSA")) {
				Signature s = Signature.getInstance("DSA");
				s.initVerify(key);
				s.update(signed(key));
				return s.verify(signature);
			}
			RsaPkcs1Cipher rsa = new RsaPkcs1Cipher();
			rsa.setDecryptionKey(key);
			return Arrays.equals(rsa.decrypt(signature), signed(key));
		} catch (GeneralSecurityException e) {
			throw new IOException(e.toString());
		} catch (CryptoException e) {
			throw new IOException(e.toString());
		}
	}

	/** What the key signs: the randoms and the parameters (DSA), or their MD5 and SHA-1 hashes (RSA). */
	private byte[] signed(Key key) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		state.clientRandom.output(data);
		state.serverRandom.output(data);
		outputParams(data);
		if (key.getAlgorithm().equals("DSA"))
			return data.toByteArray();
		MD5Digest md5 = new MD5Digest();
		SHADigest sha = new SHADigest();
		md5.update(data.toByteArray());
		sha.update(data.toByteArray());
		md5.computeCurrent();
		sha.computeCurrent();
		byte[] hashes = new byte[36];
		System.arraycopy(md5.digestBits, 0, hashes, 0, 16);
		System.arraycopy(sha.digestBits, 0, hashes, 16, 20);
		return hashes;
	}

	/** The temporary RSA key sent by the server. */
	public PublicKey getPublicKey()
	{
		return new RsaPublicKey(modulus.val, exponent.val);
	}

	public void output(OutputStream out) throws IOException
	{
		ByteUtil.output24bit(length() - 3, out);
		outputParams(out);
		if (isSigned()) {
			ByteUtil.outputShort((short)signature.length, out);
			out.write(signature);
		}
	}

	public void input(InputStream in) throws IOException
	{
		ByteUtil.input24bit(in);
		if (isDH()) {
			(p = new Bignum()).input(in);
			(g = new Bignum()).input(in);
			(gx = new Bignum()).input(in);
		} else {
			(modulus = new Bignum()).input(in);
			(exponent = new Bignum()).input(in);
		}
		if (isSigned()) {
			signature = new byte[ByteUtil.inputShort(in) & 0xFFFF];
			ByteUtil.inputByteArray(signature, in);
			if (state.serverCert != null && !verify())
				throw new IOException("ServerKeyExchange signature does not verify");
		}
	}

	public int length()
	{
		int n = 3 + (isDH() ? p.length() + g.length() + gx.length()
			: modulus.length() + exponent.length());
		return isSigned() ? n + 2 + signature.length : n;
	}

	public String toString()
	{
		return isDH() ? "p = " + p + ", g = " + g + ", Ys = " + gx
			: "modulus = " + modulus + ", exponent = " + exponent;
	}
}
