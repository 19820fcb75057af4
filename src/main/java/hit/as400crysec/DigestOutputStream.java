/*
 * Output filter that passes each written byte to a MessageDigestBase and then to the wrapped
 * stream, so the digest of everything written so far can be read at any time through
 * computeCurrent.
 */
package hit.as400crysec;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DigestOutputStream extends FilterOutputStream {
	public MessageDigestBase messageDigest;

public DigestOutputStream(OutputStream out, MessageDigestBase digest) {
	super(out);
	//every byte written to the underlying stream is also fed to the digest
	messageDigest = digest;
	return;
	}

public synchronized void write(int in) throws IOException {
	messageDigest.update((byte) in);
	out.write(in);
	return;
	}

/**
 * Sends each byte through write(int) in order, so array writes also reach the digest.
 */
public void write(byte[] in, int offset, int length) throws IOException {
	for (
		int i = offset;
		i < offset + length;
		write (in[i++]));
	}

public byte[] computeCurrent() {
	messageDigest.computeCurrent();
	return messageDigest.digestBits;
	}

public MessageDigestBase getMessageDigest() {
	return messageDigest;
	}

public void setMessageDigest(MessageDigestBase in) {
	messageDigest = in;
	}

}
