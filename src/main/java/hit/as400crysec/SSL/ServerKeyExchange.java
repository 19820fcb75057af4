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
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * ServerKeyExchange: the server's Diffie-Hellman parameters p, g and Ys (or a temporary RSA
 * key: modulus and exponent), then, unless the suite is anonymous, the signature over the two
 * hello randoms and the parameters: DSA over their SHA-1, or RSA over their MD5 and SHA-1.
 * A received signature is kept as it came.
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
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		state.clientRandom.output(data);
		state.serverRandom.output(data);
		outputParams(data);
		PrivateKey key = state.serverCert.getPrivateKey();
		try {
			if (key.getAlgorithm().equals("DSA")) {
				Signature s = Signature.getInstance("DSA");
				s.initSign(key);
				s.update(data.toByteArray());
				signature = s.sign();
			} else {
				MD5Digest md5 = new MD5Digest();
				SHADigest sha = new SHADigest();
				md5.update(data.toByteArray());
				sha.update(data.toByteArray());
				md5.computeCurrent();
				sha.computeCurrent();
				byte[] hashes = new byte[36];
				System.arraycopy(md5.digestBits, 0, hashes, 0, 16);
				System.arraycopy(sha.digestBits, 0, hashes, 16, 20);
				RsaPkcs1Cipher rsa = new RsaPkcs1Cipher();
				rsa.setEncryptionKey(key);
				signature = rsa.encrypt(hashes);
			}
		} catch (GeneralSecurityException e) {
			throw new IOException(e.toString());
		} catch (CryptoException e) {
			throw new IOException(e.toString());
		}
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
