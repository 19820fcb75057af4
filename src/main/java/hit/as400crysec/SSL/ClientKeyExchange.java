/*
 * Builds or parses the client key exchange in one of two modes. In Diffie-Hellman mode the
 * client's public value gx is sent and a shared key k is derived; in RSA mode a 48-byte pre-master
 * secret is encrypted with the server key. Constructors given a SecureRandomBase build the sending
 * side, and the others leave the fields for input to fill. Every method branches on skx != null,
 * so that field decides the mode throughout.
 */
package hit.as400crysec.SSL;

import hit.as400crysec.DiffieHellman;
import hit.as400crysec.CryptoException;
import hit.as400crysec.SecureRandomBase;
import hit.as400crysec.ByteUtil;
import hit.as400crysec.RsaPkcs1Cipher;
import hit.as400crysec.RsaPrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class ClientKeyExchange extends HandshakeBody
{
	public DiffieHellman dh;
	public Bignum gx;
	public ServerKeyExchange skx;
	public BigInteger k;
	public byte[] encryptedPMS;
	public byte[] pms;
	public CertificateMessage serverCert;
	public SslConnectionState state;
	
	public ClientKeyExchange(ServerKeyExchange _skx, SslConnectionState _state)
	{
		this(_skx, null, _state);
	}

	public ClientKeyExchange(ServerKeyExchange _skx, SecureRandomBase sr, SslConnectionState _state)
	{
		state = _state;
		skx = _skx;
		if (sr != null)
		{
			dh = new DiffieHellman(skx.p.val, skx.g.val, sr); 
			gx = new Bignum(dh.myValue());
			// k comes from the server's public value skx.gx combined with this side's secret held
			// inside dh.
			k = dh.getKey(skx.gx.val);
		}
		else
			gx = new Bignum();
	}
	
	public ClientKeyExchange(CertificateMessage _cert, SslConnectionState _state)
	{
		this(_cert, null, _state);
	}
	
	public ClientKeyExchange(CertificateMessage _cert, SecureRandomBase sr, SslConnectionState _state)
	{
		// RSA key exchange: a random pre-master secret (version + 46 bytes),
		// encrypted with the server's public key
		state = _state;
		serverCert = _cert;
		if (sr != null)
		{
			// Two version bytes plus these 46 random bytes give the 48-byte secret that the
			// receiving side checks in input.
			byte[] sr_bits = new byte[46];
			sr.randomBytes(sr_bits);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			try
			{
				ProtocolVersion pv = new ProtocolVersion();
				pv.output(bout);
				bout.write(sr_bits);
			}
			catch(IOException e) {}
			pms = bout.toByteArray();
			try
			{
				RsaPkcs1Cipher rsa = new RsaPkcs1Cipher();
				rsa.initialize(sr, 0);
				// With no server key exchange stored in the connection state, the key comes from
				// the first certificate; otherwise it comes from that key exchange.
				if (serverCert.state.skx == null)
					rsa.setEncryptionKey(serverCert.getPublicKey());
				else
					rsa.setEncryptionKey(serverCert.state.skx.getPublicKey());
				encryptedPMS = rsa.encrypt(pms);
			}
			catch (CryptoException e) {}
		}
	}

	public void output(OutputStream out) throws IOException
	{
		ByteUtil.output24bit(length() - 3, out);
		if (skx != null)
		{
			gx.output(out);
		}
		else
		{
			out.write(encryptedPMS);
		}
	}
	
	public void input(InputStream in) throws IOException
	{
		int	length = ByteUtil.input24bit(in);
		if (skx != null)
		{
			gx.input(in);
			// The receiving side uses skx.dh, the object created with the server key exchange; the
			// dh field stays null on this path.
			k = skx.dh.getKey(gx.val);
		}
		else
		{
			encryptedPMS = new byte[length];
			ByteUtil.inputByteArray(encryptedPMS, in);
			try
			{
				RsaPkcs1Cipher rsa = new RsaPkcs1Cipher();
				// A temporary key in the state takes precedence over the certificate's private
				// key.
				if (state.tempKey != null)
					rsa.setDecryptionKey(state.tempKey);
				else
					rsa.setDecryptionKey((RsaPrivateKey)serverCert.getPrivateKey());
				pms = rsa.decrypt(encryptedPMS);
			}
			catch(CryptoException e)
			{
				pms = null;
			}
			// a bad padding, length or version takes a random secret, so it shows only as
			// the Finished messages failing, like any other wrong secret
			if (pms == null || pms.length != 48 || pms[0] != state.clientVersion.major
				|| pms[1] != state.clientVersion.minor)
			{
				pms = new byte[48];
				state.rng.randomBytes(pms);
			}
		}
	}
	
	public int length()
	{
		return 3 + (skx != null?gx.length():encryptedPMS.length);
	}

	public byte[] preMasterSecret()
	{
		if (skx != null)
		{
			return new Bignum(k).toByteArray();
		}
		else
		{
			// The RSA secret is handed out as a copy, so erasePMS zeroing pms does not clear what
			// callers hold.
			byte[]	pmscopy = new byte[pms.length];
			System.arraycopy(pms, 0, pmscopy, 0, pms.length);
			return pmscopy;
		}
	}

	public void erasePMS()
	{
		if (skx != null)
			k = BigInteger.valueOf(0);
		else
			ByteUtil.setArray(pms, (byte)0);
	}

	public String toString()
	{
		if (skx != null)
		{
			return "gx = " + gx +
					", dh = " + dh +
					", skx = {" + skx + "}" +
					", k = " + k;
		}
		else
		{
			return "pms = " + ByteUtil.toHexString(pms);
		}
	}
}
