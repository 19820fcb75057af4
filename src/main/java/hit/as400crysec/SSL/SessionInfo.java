/*
 * Groups what identifies an SSL session: its ID, the peer's certificate message, the negotiated
 * cipher suite code and the master secret, along with a printable summary.
 */
package hit.as400crysec.SSL;

import hit.as400crysec.ByteUtil;

/**
 * Information about an SSL session.
 */

public class SessionInfo {
    public SessionID sessionID;
    public CertificateMessage peerCertificate;
    public short cipherSuite;
    public byte[] masterSecret;
    
    public String toString() {
        // The cipher suite is printed in hex, so code 0x13 shows as "13".
        return "sessionID = " + this.sessionID +
            ", peerCertificate = " + this.peerCertificate +
            ", cipherSuite = " + Integer.toString(this.cipherSuite, 16) +
            ", masterSecret = " + ByteUtil.toHexString(this.masterSecret);
    }
}
