/*
 * Holds a handshake Certificate message as a chain of X509Certificate objects, with the bottom
 * certificate at index 0 and the last entry treated as the root. input reads the nested 24-bit
 * lengths, parses each certificate from a bounded copy of the list bytes, then calls verify.
 * verify links each certificate to the next as its issuer and checks it; any failure sends a fatal
 * alert through the shared SslConnectionState, aborts the socket and throws IOException.
 * rootCAvalid compares the last certificate's fingerprint with a list of accepted fingerprints.
 */
package hit.as400crysec.SSL;

import hit.as400crysec.MessageDigestBase;
import hit.as400crysec.ByteUtil;
import hit.as400crysec.X509Certificate;
import hit.as400crysec.SignatureVerificationException;
import hit.as400crysec.CertificateParseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Vector;

public class CertificateMessage extends HandshakeBody
{
	public Vector certificateList;
	/**
	 * state must be set before input or verify, since every failure path uses state.socket and the
	 * no-argument constructor leaves it null.
	 */
	public SslConnectionState state = null;
	public PrivateKey privateKey;

	public CertificateMessage()
	{
		this(null);
	}

	public CertificateMessage(SslConnectionState _state)
	{
		state = _state;
		certificateList = new Vector();
	}

	public void output(OutputStream out) throws IOException
	{
		// There are two 24-bit lengths: the first covers everything after itself (length() minus
		// 3), and the second covers the certificate list after both headers (minus 6).
		ByteUtil.output24bit(length() - 3, out);
		ByteUtil.output24bit(length() - 6, out);
		Enumeration en = certificateList.elements();
		while (en.hasMoreElements())
		{
			X509Certificate cert = (X509Certificate)en.nextElement();
			ByteUtil.output24bit(cert.length(), out);
			cert.output(out);
		}
	}
	
	public void input(InputStream in) throws IOException
	{
		// The outer length is read and discarded; the list length that follows bounds how many
		// bytes are parsed as certificates.
		ByteUtil.input24bit(in);
		int	listLength = ByteUtil.input24bit(in);
		byte[] certList;
		ByteArrayInputStream sIn;
		X509Certificate cert;

		certList = new byte[listLength];
		ByteUtil.inputByteArray(certList, in);
		sIn = new ByteArrayInputStream(certList);
		while (sIn.available() > 0)
		{
			// The per-certificate length is skipped, so the loop relies on the X509Certificate
			// constructor consuming one whole certificate from sIn.
			ByteUtil.input24bit(sIn);
			try
			{
				cert = new X509Certificate(sIn);
			}
			catch (CertificateParseException e)
			{			
				// fatal alert, bad_certificate
				state.socket.sendAlert(AlertMessage.fatal, AlertMessage.bad_certificate);
				state.socket.abort();
				throw new IOException(e.toString());
			}
			certificateList.addElement(cert);
		}
		verify();
	}

	public void verify() throws IOException
	{
		for (int i = 0; i < certificateList.size(); i++)
		{
			X509Certificate	cert = (X509Certificate)certificateList.elementAt(i);
			// Entry i+1 becomes the issuer of entry i, and the last entry gets a null issuer.
			if (i != certificateList.size() - 1)
				cert.setIssuerCertificate((X509Certificate)certificateList.elementAt(i+1));
			else
				cert.setIssuerCertificate(null);
			try
			{
				if (!cert.verify())
				{
					// A failed check is reported as certificate_expired when the date check also
					// fails, and as bad_certificate otherwise.
					if (!cert.verifyCertDate())
					{
						// fatal alert, certificate_expired
						state.socket.sendAlert(AlertMessage.fatal, AlertMessage.certificate_expired);
						state.socket.abort();
						throw new IOException("Certificate " + cert + " is expired");
					}
					else
					{
						// fatal alert, bad_certificate
						state.socket.sendAlert(AlertMessage.fatal, AlertMessage.bad_certificate);
						state.socket.abort();
						throw new IOException("Certificate " + cert + " is invalid");
					}
				}
				else if (SslConnectionState.debug)
					SslConnectionState.println("Certificate " + cert + " is valid");
			}
			catch (SignatureVerificationException e)
			{
				state.socket.sendAlert(AlertMessage.fatal, AlertMessage.bad_certificate);
				state.socket.abort();
				throw new IOException(e.toString());
			}
			catch (CertificateParseException e)
			{
				state.socket.sendAlert(AlertMessage.fatal, AlertMessage.bad_certificate);
				state.socket.abort();
				throw new IOException(e.toString());
			}
		}
	}

	public int length()
	{
		int len = 6;
		X509Certificate	cert;

		Enumeration en = certificateList.elements();
		while (en.hasMoreElements())
		{
			cert = (X509Certificate)en.nextElement();
			// Each certificate adds its 3-byte length prefix; for example, certificates of 900 and
			// 1100 bytes give 6 + 903 + 1103 = 2012.
			len += 3 + cert.length();
		}
		return len;
	}

	public String toString()
	{
		StringBuffer	s = new StringBuffer(certificateList.size() + " certificate(s):\n");
		X509Certificate	cert;
		Enumeration	e = certificateList.elements();
		while (e.hasMoreElements())
		{
			cert = (X509Certificate)e.nextElement();
			s.append("  " + cert + "\n");
		}
		return s.toString();
	}

	public PublicKey getPublicKey()
	{
		return getBottomCert().getKey();
	}

	public X509Certificate getBottomCert()
	{
		return (X509Certificate)certificateList.elementAt(0);
	}

	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}
	
	public X509Certificate rootCA() {
		// On an empty list, elementAt(-1) throws ArrayIndexOutOfBoundsException, and getBottomCert
		// likewise throws there.
		return (X509Certificate)certificateList.elementAt(certificateList.size()-1);
	}
	
	public boolean rootCAvalid(byte[][] validRootFingerprints) {
		for(int i=0; i<validRootFingerprints.length; i++) {
			// Any single matching fingerprint is enough; an empty fingerprint array returns false.
			if (MessageDigestBase.isEqual(rootCA().getFingerprint(), validRootFingerprints[i])) {
				return true;
			}
		}
		return false;
	}

	public boolean rootCAvalid() {
		return rootCAvalid(state.params.rootCAFingerprints);
	}
	
}
