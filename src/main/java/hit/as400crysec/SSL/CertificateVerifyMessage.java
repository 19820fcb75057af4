/*
 * Builds and checks the signature a client sends to prove it holds the private key of its
 * certificate. The constructor derives MD5 and SHA hashes from copies of the connection's running
 * handshake digests and the master secret. When sending, computeSignature signs these with the
 * client key; when receiving, input verifies the signature against them with the certificate's
 * public key. RSA signs the 16-byte MD5 and 20-byte SHA results together, while DSA signs the
 * input to the outer SHA step. Any verification failure sends a fatal alert and aborts the
 * connection.
 */
package hit.as400crysec.SSL;

import hit.as400crysec.CipherException;
import hit.as400crysec.MD5Digest;
import hit.as400crysec.ByteUtil;
import hit.as400crysec.SHADigest;
import hit.as400crysec.RsaPkcs1Cipher;
import hit.as400crysec.RsaPublicKey;
import hit.as400crysec.RsaPrivateKey;
import hit.as400crysec.SignatureVerificationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * An SSL certificate verify message.
 */

public class CertificateVerifyMessage extends HandshakeBody {
    public SslConnectionState state;
    public byte[] signature;
    public SHADigest shaInner;
    public SHADigest shaOuter;
    public MD5Digest md5Inner;
    public MD5Digest md5Outer;
    
    public CertificateVerifyMessage(SslConnectionState s) {
        this.state = s;
        // MD5 uses 48-byte pads and SHA below uses 40-byte pads; 0x36 fills the inner pad and 0x5c
        // the outer one.
        byte[] pad1 = new byte[48];
        byte[] pad2 = new byte[48];
        ByteUtil.setArray(pad1, (byte) 0x36);
        ByteUtil.setArray(pad2, (byte) 0x5c);
        // Cloning leaves the connection's own handshake digest untouched, so later handshake
        // messages can still be added to it.
        this.md5Inner = (MD5Digest) s.md5Handshake.clone();
        this.md5Outer = new MD5Digest();
        this.md5Inner.update(s.masterSecret);
        this.md5Inner.update(pad1);
        this.md5Inner.computeCurrent();
        this.md5Outer.update(s.masterSecret);
        this.md5Outer.update(pad2);
        // The outer hash covers the master secret, the outer pad and the finished inner digest, so
        // computeCurrent must run on the inner digest before its digestBits is read.
        this.md5Outer.update(this.md5Inner.digestBits);
        this.md5Outer.computeCurrent();
        pad1 = new byte[40];
        pad2 = new byte[40];
        ByteUtil.setArray(pad1, (byte) 0x36);
        ByteUtil.setArray(pad2, (byte) 0x5c);
        this.shaInner = (SHADigest) s.shaHandshake.clone();
        this.shaOuter = new SHADigest();
        this.shaInner.update(s.masterSecret);
        this.shaInner.update(pad1);
        this.shaInner.computeCurrent();
        this.shaOuter.update(s.masterSecret);
        this.shaOuter.update(pad2);
        this.shaOuter.update(this.shaInner.digestBits);
        this.shaOuter.computeCurrent();
    }
    
    public void output(OutputStream out) throws IOException {
        // The signature is made on demand, so a message built for sending needs no separate call
        // beforehand.
        if (signature == null) {
            computeSignature();
        }
        // Writes the 24-bit body length, then the two-byte signature length, then the signature;
        // length() counts all five header bytes.
        ByteUtil.output24bit(length() - 3, out);
        ByteUtil.outputShort((short) signature.length, out);
        out.write(signature);
    }
    
    public void input(InputStream in) throws IOException {
        ByteUtil.input24bit(in); // length field
        this.signature = new byte[ByteUtil.inputShort(in)];
        ByteUtil.inputByteArray(signature, in);
        try {
            PublicKey clientKey = state.clientCert.getPublicKey();
            String sigAlg = clientKey.getAlgorithm();
            if (sigAlg.equals("RSA")) {
                RsaPkcs1Cipher cipher = new RsaPkcs1Cipher();
                cipher.setDecryptionKey((RsaPublicKey) clientKey);
                // Decrypting with the public key recovers the signed bytes, read as 16 MD5 bytes
                // followed by 20 SHA bytes. Both must match the locally computed outer hashes.
                byte[] hash = cipher.decrypt(signature);
                ByteArrayInputStream in2 = new ByteArrayInputStream(hash);
                byte[] md5hash = new byte[16];
                byte[] shahash = new byte[20];
                ByteUtil.inputByteArray(md5hash, in2);
                ByteUtil.inputByteArray(shahash, in2);
                if (!this.md5Outer.isEqual(md5hash) ||
                    !this.shaOuter.isEqual(shahash)) {
                    throw new CipherException("Invalid signature");
                }
                if (SslConnectionState.debug) {
                    SslConnectionState.println("Valid client signature");
                }
            } else if (sigAlg.equals("DSA")) {
                byte[] pad2 = new byte[40];
                ByteUtil.setArray(pad2, (byte) 0x5c);
                Signature sig = Signature.getInstance("DSA");
                sig.initVerify(clientKey);
                // The JDK "DSA" signature hashes its input with SHA-1, so feeding it the master
                // secret, the outer pad and the inner SHA digest checks the same value that
                // shaOuter holds.
                sig.update(state.masterSecret);
                sig.update(pad2);
                sig.update(this.shaInner.digestBits);
                if (!sig.verify(signature)) {
                    throw new CipherException("Invalid signature");
                }
                if (SslConnectionState.debug) {
                    SslConnectionState.println("Valid client signature");
                }
            }
            else {
                throw new SignatureVerificationException
                    ("Unknown signature algorithm " +
                     clientKey.getAlgorithm());
            }
        } catch (Exception e) {
            state.socket.sendAlert(AlertMessage.fatal,
                                   AlertMessage.handshake_failure);
            state.socket.abort();
            throw new IOException(e.toString());
        }
    }
    
    public int length() {
        if (signature == null) {
            try {
                computeSignature();
            } catch (IOException e) {
                e.printStackTrace();
                // If signing fails, the size counts only the five header bytes.
                return 5;
            }
        }
        // For example, a 128-byte RSA signature gives a length of 133.
        return 5 + this.signature.length;
    }
    
    /**
     * Needs the private key of the connection's client certificate. Any failure, including an
     * unsupported key algorithm, comes back as an IOException.
     */
    public void computeSignature() throws IOException {
        try {
            PrivateKey clientKey = state.clientCert.getPrivateKey();
            String sigAlg = clientKey.getAlgorithm();
            if (sigAlg.equals("RSA")) {
                RsaPkcs1Cipher cipher = new RsaPkcs1Cipher();
                cipher.setEncryptionKey((RsaPrivateKey) clientKey);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // MD5 comes first and SHA second, the same order in which input reads them back.
                out.write(this.md5Outer.digestBits);
                out.write(this.shaOuter.digestBits);
                this.signature = cipher.encrypt(out.toByteArray());
            } else if (sigAlg.equals("DSA")) {
                byte[] pad2 = new byte[40];
                ByteUtil.setArray(pad2, (byte) 0x5c);
                Signature sig = Signature.getInstance("DSA");
                sig.initSign(clientKey);
                sig.update(state.masterSecret);
                sig.update(pad2);
                sig.update(this.shaInner.digestBits);
                this.signature = sig.sign();
            }
            else {
                throw new SignatureVerificationException
                    ("Unknown signature algorithm " +
                     clientKey.getAlgorithm());
            }
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }
    
    public String toString() {
        return "MD5 = " + this.md5Outer + ", SHA = " + this.shaOuter;
    }
}
