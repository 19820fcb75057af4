package hit.as400crysec.SSL;

import hit.as400crysec.SecureRandomBase;
import hit.as400crysec.RsaPrivateKey;
import hit.as400crysec.DistinguishedName;

import java.math.BigInteger;
import java.util.Hashtable;

/**
 * SSL settings.
 * <p>
 * This class contains all the parameters that can be set by users of
 * the SSL package.
 */

public class SSLSettings {
    // CipherSuite codes
    public final static short SSL_NULL_WITH_NULL_NULL = 0x00;
    public final static short SSL_RSA_WITH_NULL_MD5 = 0x01;
    public final static short SSL_RSA_WITH_NULL_SHA = 0x02;
    public final static short SSL_RSA_EXPORT_WITH_RC4_40_MD5 = 0x03;
    public final static short SSL_RSA_WITH_RC4_128_MD5 = 0x04;
    public final static short SSL_RSA_WITH_RC4_128_SHA = 0x05;
    public final static short SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA = 0x08;
    public final static short SSL_RSA_WITH_DES_CBC_SHA = 0x09;
    public final static short SSL_RSA_WITH_3DES_EDE_CBC_SHA = 0x0a;
    public final static short SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = 0x11;
    public final static short SSL_DHE_DSS_WITH_DES_CBC_SHA = 0x12;
    public final static short SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA = 0x13;
    public final static short SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = 0x14;
    public final static short SSL_DHE_RSA_WITH_DES_CBC_SHA = 0x15;
    public final static short SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA = 0x16;
    public final static short SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 = 0x17;
    public final static short SSL_DH_anon_WITH_RC4_128_MD5 = 0x18;
    public final static short SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA = 0x19;
    public final static short SSL_DH_anon_WITH_DES_CBC_SHA = 0x1a;
    public final static short SSL_DH_anon_WITH_3DES_EDE_CBC_SHA = 0x1b;
    
    // Client certificate types
    public final static int rsa_sign = 1;
    public final static int dss_sign = 2;
    public final static int rsa_fixed_dh = 3;
    public final static int dss_fixed_dh = 4;
    public final static int rsa_ephemeral_dh = 5; 
    public final static int dss_epehemeral_dh = 6;
    public final static int fortezza_dms = 20;

    public boolean debug = false;
    public boolean useV2Hello = true;
    public boolean requestClientCert = false;
    public short[] clientCipherSuites = {
        SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA
    };
    public short[] serverCipherSuites = {
        SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA
    };
    public CertificateMessage serverCert;
    public CertificateMessage clientCert;
    public byte[][] rootCAFingerprints = {{ (byte) 0x94,0x24, 0x01,
                                     (byte) 0x8a,(byte) 0x9a,
                                     0x41,0x56, (byte) 0xc8,
                                     (byte) 0xa2,(byte) 0xaa,
                                     0x4a, (byte) 0xe0,
                                     (byte) 0xd5,0x4a,0x74,
                                     (byte) 0x9e}};
    public DistinguishedName[] clientRootCAs;
    public byte[] clientCertTypes = { rsa_sign, dss_sign }; 
    public BigInteger dhModulus = new BigInteger(
        "120643146720241146742674304125842117998143805514448411061865" +
        "279761243058990649481072105630130828388727635875191903594522" +
        "667236243814198374174583764874551505977117158828808948871254" +
        "284977481256982921449561013872693509294426425418748315498252" +
        "459326106907106292694972398318898182271154478282562159489207828934059");
    public BigInteger dhGenerator = BigInteger.valueOf(4);
    public Hashtable sessionCache;
    public boolean resumableSessions;
    public SessionInfo sessionParams;
    public SecureRandomBase rng;
    public RsaPrivateKey tempKey;
    public boolean clientHttp = false;
    
    public SSLSettings() {}
    
    /** Sets the debug flag (default false). */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    
    /** Returns the debug flag.  @see setDebug */
    public boolean getDebug() {
        return this.debug;
    }
    
    /** Sets the server's certificate. */
    public void setServerCert(CertificateMessage serverCert) {
        this.serverCert = serverCert;
        // Delete all cipher suites that are not compatible with this
        // certificate
        short[] tmpSuites = serverCipherSuites;
        int validSuites = 0;
        for (int i = 0; i < tmpSuites.length; ++i) {
            CipherSuite suite = new CipherSuite(tmpSuites[i]);
            if (suite.matches(serverCert)) {
                ++validSuites;
            }
        }
        serverCipherSuites = new short[validSuites];
        int nextValid = 0;
        for (int i = 0; i < tmpSuites.length; ++i) {
            CipherSuite suite = new CipherSuite(tmpSuites[i]);
            if (suite.matches(serverCert)) {
                serverCipherSuites[nextValid++] = tmpSuites[i];
            }
        }
    }
    
    /** Returns the server's certificate.  @see setServerCert */
    public CertificateMessage getServerCert() {
        return this.serverCert;
    }
    
    /** Sets the client's certificate. */
    public void setClientCert(CertificateMessage clientCert) {
        this.clientCert = clientCert;
    }
    
    /** Returns the client's certificate.  @see setClientCert */
    public CertificateMessage getClientCert() {
        return this.clientCert;
    }
    
    /** Sets the acceptable cipher suites for clients. */
    public void setClientCipherSuites(short[] clientCipherSuites) {
        this.clientCipherSuites = clientCipherSuites;
    }
    
    /** Returns the acceptable cipher suites for clients.
     *  @see setClientCipherSuites
     */
    public short[] getClientCipherSuites() {
        return this.clientCipherSuites;
    }
    
    /** Sets the acceptable cipher suites for servers. */
    public void setServerCipherSuites(short[] serverCipherSuites) {
        this.serverCipherSuites = serverCipherSuites;
    }
    
    /** Returns the acceptable cipher suites for servers.
     *  @see setServerCipherSuites
     */
    public short[] getServerCipherSuites() {
        return this.serverCipherSuites;
    }
    
    /** Sets whether or not to use the V2 hello message (default true).
     */
    public void setUseV2Hello(boolean useV2Hello) {
        this.useV2Hello = useV2Hello;
    }
    
    /** Returns whether or not to use the V2 hello message.
     *  @see setUseV2Hello
     */
    public boolean getUseV2Hello() {
        return this.useV2Hello;
    }
    
    /** Sets whether or not to request a certificate from clients
     *  (default false).
     */
    public void setRequestClientCert(boolean requestClientCert) {
        this.requestClientCert = requestClientCert;
    }
    
    /** Returns whether or not to request a certificate from clients.
     *  @see setRequestClientCert
     */
    public boolean getRequestClientCert() {
        return this.requestClientCert;
    }
    
    /** Sets the root CA fingerprints (message digests). */
    public void setRootCAFingerprints(byte[][] rootCAFingerprints) {
        this.rootCAFingerprints = rootCAFingerprints;
    }
    
    /** Returns the root CA fingerprints.
     *  @see setRootCAFingerprints
     */
    public byte[][] getRootCAFingerprints() {
        return this.rootCAFingerprints;
    }
    
    /** Sets the client root CA distinguished names. */
    public void setClientRootCAs(DistinguishedName[] clientRootCAs) {
        this.clientRootCAs = clientRootCAs;
    }
    
    /** Returns the client root CA distinguished names.
     *  @see setClientRootCAs
     */
    public DistinguishedName[] getClientRootCAs() {
        return this.clientRootCAs;
    }
    
    /** Sets the client certificate types.  Use the constants
     *  (rsa_sign, etc.) defined in this class to set this array.
     */
    public void setClientCertTypes(byte[] clientCertTypes) {
        this.clientCertTypes = clientCertTypes;
    }
    
    /** Returns the client certificate types.  @see setClientCertTypes
     */
    public byte[] getClientCertTypes() {
        return this.clientCertTypes;
    }
    
    /** Sets the prime modulus to be sent in a Diffie-Hellman key
     *  exchange. */
    public void setDHModulus(BigInteger dhModulus) {
        this.dhModulus = dhModulus;
    }
    
    /** Returns the prime modulus to be sent in a Diffie-Hellman key
     *  exchange.
     */
    public BigInteger getDHModulus() {
        return this.dhModulus;
    }
    
    /** Sets the generator to be sent in a Diffie-Hellman key
     *  exchange.
     */
    public void setDHGenerator(BigInteger dhGenerator) {
        this.dhGenerator = dhGenerator;
    }

    /** Returns the generator to be sent in a Diffie-Hellman key
     *  exchange.
     */
    public BigInteger getDHGenerator() {
        return this.dhGenerator;
    }

    /** Sets the session cache. */
    public void setSessionCache(Hashtable sessionCache) {
        this.sessionCache = sessionCache;
    }
    
    /** Returns the session cache.
     * @see setSessionCache
     */
    public Hashtable getSessionCache() {
        return this.sessionCache;
    }
    
    /** Sets whether or not sessions are resumable. */
    public void setResumableSessions(boolean resumableSessions) {
        this.resumableSessions = resumableSessions;
    }
    
    /** Returns whether or not sessions should be resumable. */
    public boolean getResumableSessions() {
        return this.resumableSessions;
    }
    
    /** Sets the parameters of a session to be resumed; the client
     *  cipher suites are reduced to the session's cipher suite.
     */
    public void setSessionParams(SessionInfo sessionParams) {
        this.sessionParams = sessionParams;
        clientCipherSuites = new short[1];
        clientCipherSuites[0] = sessionParams.cipherSuite;
    }
    
    /** The parameters of a session to be resumed.
     *  @see setSessionParams
     */
    public SessionInfo getSessionParams() {
        return this.sessionParams;
    }

    /** The random-number generator to be used by the SSL objects. */
    public void setRNG(SecureRandomBase rng) {
        this.rng = rng;
    }

    /** Returns the random-number generator to be used by the SSL
     *  objects.  @see setRNG */
    public SecureRandomBase getRNG() {
        return this.rng;
    }

    /** Sets the temporary key used for export cipher suites. */
    public void setTempKey(RsaPrivateKey tempKey) {
        this.tempKey = tempKey;
    }

    /** Returns the temporary key used for export cipher suites.
     *  @see setTempKey
     */
    public RsaPrivateKey getTempKey() {
        return this.tempKey;
    }

    /** Sets the client HTTP flag. */
    public void setClientHttp(boolean clientHttp) {
        this.clientHttp = clientHttp;
    }

    /** Returns the client HTTP flag.
     *  @see setClientHttp
     */
    public boolean getClientHttp() {
        return this.clientHttp;
    }
}
