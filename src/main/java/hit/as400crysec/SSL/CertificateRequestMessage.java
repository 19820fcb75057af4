/*
 * Reads and writes a certificate request handshake body: a 24-bit length, a one-byte count of
 * certificate type codes followed by the codes, then a two-byte list length and distinguished
 * names, each with its own two-byte length prefix. output takes both length fields from length()
 * and caListLength(), which measure each name by encoding it through caEncodedLength. readCA and
 * writeCA handle each name's prefix when reading and writing.
 */
package hit.as400crysec.SSL;

import hit.as400crysec.ByteUtil;
import hit.as400crysec.DistinguishedName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class CertificateRequestMessage extends HandshakeBody {
    public byte[] certTypes;
    public DistinguishedName[] CAs;
    
    public CertificateRequestMessage() {
    }

    /**
     * Asks only for RSA signing certificates when the caller names just the accepted authorities.
     */
    public CertificateRequestMessage(DistinguishedName[] CAs) {
        this.certTypes = new byte[] { rsa_sign };
        this.CAs = CAs;
    }

    public CertificateRequestMessage(byte[] certTypes, DistinguishedName[] CAs) {
        this.certTypes = certTypes;
        this.CAs = CAs;
    }
    
    public void input(InputStream in) throws IOException {
        ByteUtil.input24bit(in); // length field
        this.certTypes = new byte[ByteUtil.inputByte(in) & 0xff];
        ByteUtil.inputByteArray(this.certTypes, in);
        Vector caVec = new Vector();
        int caBytes = ByteUtil.inputShort(in) & 0xffff;
        // Subtracts each entry's prefix plus body from the declared list size, so the loop ends
        // once those bytes are used up; for a 30-byte list holding names of 10 and 16 bytes, 30
        // becomes 18 and then 0.
        while (caBytes > 0) {
            int caLength = ByteUtil.inputShort(in) & 0xffff;
            caBytes -= 2 + caLength;
            caVec.addElement(readCA(in, caLength));
        }
        CAs = new DistinguishedName[caVec.size()];
        caVec.copyInto(CAs);
    }
    
    public void output(OutputStream out) throws IOException {
        // length() includes the three length bytes themselves, so they are subtracted here; one
        // type code and one 10-byte name give length() 4+1+2+12 = 19 and a written field of 16.
        ByteUtil.output24bit(length() - 3, out);
        out.write(this.certTypes.length);
        out.write(this.certTypes);
        ByteUtil.outputShort((short) caListLength(), out);
        for (int i = 0; i < CAs.length; ++i) {
            writeCA(CAs[i], out);
        }
    }
    
    public int caListLength() {
        int length = 0;
        for (int i = 0; i < CAs.length; ++i) {
            length += caEncodedLength(CAs[i]);
        }
        return length;
    }
    
    /**
     * Encodes the name into a scratch buffer only to measure it, adding 2 for the prefix that
     * writeCA writes in front; an encoding failure counts as 0.
     */
    public int caEncodedLength(DistinguishedName ca) {
        try {
            ByteArrayOutputStream tmp = new ByteArrayOutputStream();
            ca.output(tmp);
            return 2 + tmp.size();
        } catch (IOException e) {
            return 0;
        }
    }
    
    public int length() {
        return 4 + this.certTypes.length + 2 + caListLength();
    }
    
    public String toString() {
        // Indexed directly by the type code, so positions 7 to 19 are empty and index 20 is
        // fortezza_dms.
        final String[] types = {
            "", "rsa_sign", "dss_sign", "rsa_fixed_dh", "dss_fixed_dh",
            "rsa_ephemeral_dh", "dss_ephemeral_dh",
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "fortezza_dms" };
        StringBuffer buf = new StringBuffer();
        buf.append("certTypes = {" + types[certTypes[0]]);
        for (int i = 1; i < certTypes.length; ++i) {
            buf.append(", " + types[certTypes[i]]);
        }
        buf.append("}, CAs = \n");
        for (int i = 0; i < CAs.length; ++i) {
            buf.append(CAs[i] + ";\n");
        }
        return buf.toString();
    }
    
    public DistinguishedName readCA(InputStream in, int length) throws IOException {
        // Reading exactly the prefixed number of bytes into a separate buffer keeps the name
        // parser from reading into the next entry.
        byte[] caData = new byte[length];
        ByteUtil.inputByteArray(caData, in);
        DistinguishedName ca = new DistinguishedName();
        ca.input(new ByteArrayInputStream(caData));
        return ca;
    }
    
    public void writeCA(DistinguishedName ca, OutputStream out) throws IOException {
        // The encoding is buffered first because its size has to be written ahead of it as the
        // two-byte prefix.
        ByteArrayOutputStream tmp = new ByteArrayOutputStream();
        ca.output(tmp);
        ByteUtil.outputShort((short) tmp.size(), out);
        tmp.writeTo(out);
    }

    public static final int rsa_sign         = 1;
    public static final int dss_sign         = 2;
    public static final int rsa_fixed_dh     = 3;
    public static final int dss_fixed_dh     = 4;
    public static final int rsa_ephemeral_dh = 5;
    public static final int dss_ephemeral_dh = 6; 
    public static final int fortezza_dms     = 20;
}
