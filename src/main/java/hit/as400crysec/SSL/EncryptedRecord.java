/*
 * Represents one protected record: the content, its SSLv3-style MAC and any block padding, all
 * encrypted together with the connection's current cipher. The sending constructor computes the
 * MAC from the outbound sequence number and pads at once; output then writes a two-byte length and
 * the ciphertext. input decrypts the record, splits off padding and MAC using the read cipher and
 * MAC algorithm, and calls checkMAC with the inbound sequence number. A mismatch sends a fatal
 * bad_record_mac alert and aborts.
 */
package hit.as400crysec.SSL;

import hit.as400crysec.CipherException;
import hit.as400crysec.MD5Digest;
import hit.as400crysec.MessageDigestBase;
import hit.as400crysec.ByteUtil;
import hit.as400crysec.SHADigest;
import hit.as400crysec.StreamableData;
import hit.as400crysec.SymmetricCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EncryptedRecord implements StreamableData
{
	public ContentType type;
	// .content, .MAC, and .padding make up the fragment
	public byte[] content;
	public byte[] MAC;
	public byte[] padding;
	public SslConnectionState state;
	
	public EncryptedRecord(ContentType _type, SslConnectionState _state)
	{
		state = _state;
		type = _type;
	}
	
	public EncryptedRecord(ContentType _type, byte[] cont, SslConnectionState _state)
	{
		this(_type, _state);
		content = cont;
		// The MAC must exist before pad runs, because the padding length depends on the content
		// length plus the MAC length.
		MAC = generateMAC(state.outSeqNum, state.writeMACalg, state.writeMACsecret);
		pad();
	}
		
	public byte[] generateMAC(long seqNum, int macalg, byte[] macSecret)
	{
		// MAC algorithm 0: no MAC
		if (macalg == CipherSuite.NULL)
			return new byte[0];
    	long t0 = 0;
    	if (state.debug) {
    		state.println("Computing MAC of "+content.length+" bytes...");
    		t0 = System.currentTimeMillis();
    	}
		
		MessageDigestBase	outer, inner;
		switch (macalg)
		{
		case CipherSuite.MD5:
			outer = new MD5Digest();
			inner = new MD5Digest();
			break;
		default: // SHA
			outer = new SHADigest();
			inner = new SHADigest();
		}
		// SSLv3 MAC:
		//  hash(MAC_write_secret + pad_2 +
		//       hash(MAC_write_secret + pad_1 + seq_num +
		//            type + length + content))
		outer.update(macSecret);
		outer.update(CipherSuite.pad2[macalg]);
		inner.update(macSecret);
		inner.update(CipherSuite.pad1[macalg]);
		// The sequence number, type byte and 16-bit content length follow the SSLv3 layout above;
		// any change in order makes the MAC disagree with the peer's.
		inner.update(seqNum);
		inner.update((byte)type.type);
		inner.update((short) content.length);
		inner.update(content);
		inner.computeCurrent();
		outer.update(inner.digestBits);
		outer.computeCurrent();
		
    	long t1 = 0;
    	if (state.debug) {
        	t1 = System.currentTimeMillis();
    		double deltaT = ((t1 - t0)/1000.0);
    		double through = content.length/deltaT;
    		state.println("MAC of "+content.length+" bytes: throughput = "+through+" bytes/sec");
    	}
		return outer.digestBits;			
	}
		
	public void pad()
	{
		int blockLength = state.writeCipher.blockSize();
		// The +1 accounts for the padding-length byte. For example, block size 8, 20 content bytes
		// and a 16-byte MAC give 8 - (37 % 8) = 3 padding bytes, 40 in total.
		int paddingLength = blockLength - ((content.length + MAC.length + 1) % blockLength);
		// When the data already fills whole blocks, the formula yields a full block of padding;
		// this resets it to none.
		if (paddingLength == blockLength) paddingLength = 0;
		padding = new byte[paddingLength];
		ByteUtil.setArray(padding, (byte)0);
	}
			
	public void output(OutputStream out) throws IOException
	{
		ByteUtil.outputShort((short)(length() - 2), out);
		byte[] crypted;
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

		long t0 = 0;
		if (state.debug) {
			state.println("Encrypting "+(length()-2)+" bytes...");
			t0 = System.currentTimeMillis();
		}

		byteOut.write(content);
		byteOut.write(MAC);
		// Padding and its length byte are written only for ciphers that are not SymmetricCipher
		// instances; otherwise the plaintext is content plus MAC alone.
		if (!(state.writeCipher instanceof SymmetricCipher)) 
		{
			byteOut.write(padding);
			byteOut.write(padding.length);
		}
		try
		{
			crypted = state.writeCipher.encrypt(byteOut.toByteArray());
		}
		catch (CipherException e)
		{
			throw new IOException(e.toString());
		}
		out.write(crypted);

		long t1 = 0;
		if (state.debug) {
			t1 = System.currentTimeMillis();
			double deltaT = ((t1 - t0)/1000.0);
			state.println("Finished encrypting "+(length()-2)+" bytes");
			state.println("Write throughput = "+((length()-2)/deltaT)+" bytes/sec");
		}
	}
	
	public void input(InputStream in) throws IOException
	{
		// Masking keeps lengths above 32767 positive.
		int	length = ByteUtil.inputShort(in) & 0xFFFF;
		byte[]	crypted = new byte[length];
		ByteUtil.inputByteArray(crypted, in);

		long t0 = 0;
		if (state.debug) {
			state.println("Decrypting "+length+" bytes...");
			t0 = System.currentTimeMillis();
		}		
		
		byte[] decrypted;
		try
		{
			decrypted = state.readCipher.decrypt(crypted);
		}
		catch (CipherException e)
		{
			throw new IOException(e.toString());
		}
	
		long t1 = 0;
		if (state.debug) {
			t1 = System.currentTimeMillis();
			double deltaT = ((t1 - t0)/1000.0);
			state.println("Finished decrypting "+length+" bytes");
			state.println("Read throughput = "+(length/deltaT)+" bytes/sec");
		}
		

		if (!(state.readCipher instanceof SymmetricCipher))
			padding = new byte[decrypted.length > 0 ? decrypted[decrypted.length - 1] & 0xff : 0];
		else
			padding = new byte[0];
		MAC = new byte[CipherSuite.hashSize[state.readMACalg]];
		// For example, 48 ciphertext bytes with a 20-byte MAC and 3 padding bytes leave 48 - 23 -
		// 1 = 24 content bytes.
		length -= MAC.length + padding.length;
		if (!(state.readCipher instanceof SymmetricCipher)) length --;
		// A padding count or MAC size larger than the record gives a negative or oversized length,
		// which is rejected before any copy.
		if (length < 0 || length + MAC.length > decrypted.length)
		{
			// fatal alert, bad_record_mac
			state.socket.sendAlert(AlertMessage.fatal, AlertMessage.bad_record_mac);
			state.socket.abort();
			throw new IOException("Bad record length");
		}
		content = new byte[length];
		System.arraycopy(decrypted, 0, content, 0, content.length);
		System.arraycopy(decrypted, content.length, MAC, 0, MAC.length);

		try
		{
			checkMAC();
		}
		catch (SSLProtocolException e)
		{
			// fatal alert, bad_record_mac
			state.socket.sendAlert(AlertMessage.fatal, AlertMessage.bad_record_mac);
			state.socket.abort();
			throw new IOException(e.toString());
		}
	}
	
	public int length()
	{
		// This uses writeCipher, so it describes the outgoing form; the trailing 1 is the
		// padding-length byte.
		return 2 + content.length + MAC.length + padding.length + 
				((state.writeCipher instanceof SymmetricCipher)?0:1);
	}
	
	public void	checkMAC() throws SSLProtocolException
	{
		byte[] computedMAC = generateMAC(state.inSeqNum, state.readMACalg, state.readMACsecret);
		if (!MessageDigestBase.isEqual(MAC, computedMAC))
		{
			throw new SSLProtocolException("Bad MAC on type " + type + ", content " +
					ByteUtil.toHexString(content) + " (should be " + 
					ByteUtil.toHexString(computedMAC) + ", is " + 
					ByteUtil.toHexString(MAC) + ")");
		}
		return;
	}
}
