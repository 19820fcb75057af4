/*
 * Describes one SSL cipher suite: given its two-byte code, initialize fills in the MAC hash, key
 * exchange and certificate type, key and IV sizes, export flag and a fresh cipher object for each
 * direction of traffic. Callers read these public fields directly, and matches checks a server
 * certificate's key algorithm against the certificate type the suite requires. The static
 * hashSize, pad1 and pad2 tables are indexed by the same NULL, MD5 and SHA constants that
 * MACalgorithm holds, so a suite's MAC settings can be looked up from that one field. The fields
 * keep their values until initialize is called again.
 */
package hit.as400crysec.SSL;

import hit.as400crysec.ByteUtil;
import hit.as400crysec.CbcMode;
import hit.as400crysec.CryptoException;
import hit.as400crysec.DesCipher;
import hit.as400crysec.KeyedCipher;
import hit.as400crysec.NullCipher;
import hit.as400crysec.Rc4Cipher;
import hit.as400crysec.TripleEdeCipher;

public class CipherSuite {

    /**
     * Two-byte suite codes as carried in SSL hello messages; every value lies in 0x0000..0x001B,
     * so the short cast keeps it positive and initialize can compare it with an int argument
     * directly.
     */
    public static final short SSL_NULL_WITH_NULL_NULL                = (short)0x0000;
    public static final short SSL_RSA_WITH_NULL_MD5                  = (short)0x0001;
    public static final short SSL_RSA_WITH_NULL_SHA                  = (short)0x0002;
    public static final short SSL_RSA_EXPORT_WITH_RC4_40_MD5         = (short)0x0003;
    public static final short SSL_RSA_WITH_RC4_128_MD5               = (short)0x0004;
    public static final short SSL_RSA_WITH_RC4_128_SHA               = (short)0x0005;
    public static final short SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA     = (short)0x0008;
    public static final short SSL_RSA_WITH_DES_CBC_SHA               = (short)0x0009;
    public static final short SSL_RSA_WITH_3DES_EDE_CBC_SHA          = (short)0x000A;
    public static final short SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA  = (short)0x0011;
    public static final short SSL_DHE_DSS_WITH_DES_CBC_SHA           = (short)0x0012;
    public static final short SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA      = (short)0x0013;
    public static final short SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA  = (short)0x0014;
    public static final short SSL_DHE_RSA_WITH_DES_CBC_SHA           = (short)0x0015;
    public static final short SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA      = (short)0x0016;
    public static final short SSL_DH_anon_EXPORT_WITH_RC4_40_MD5     = (short)0x0017;
    public static final short SSL_DH_anon_WITH_RC4_128_MD5           = (short)0x0018;
    public static final short SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA = (short)0x0019;
    public static final short SSL_DH_anon_WITH_DES_CBC_SHA           = (short)0x001A;
    public static final short SSL_DH_anon_WITH_3DES_EDE_CBC_SHA      = (short)0x001B;

    /**
     * MAC algorithm codes, stored in MACalgorithm and used as indexes into hashSize, pad1, pad2
     * and the names in toString.
     */
    public static final int NULL   = 0;
    public static final int MD5    = 1;
    public static final int SHA    = 2;

    /**
     * Codes shared by keyExchange and serverCertType; initialize assigns only ANON, RSA or DH to
     * keyExchange and only ANON, RSA or DSA to serverCertType.
     */
    public static final int ANON   = 0;
    public static final int RSA    = 1;
    public static final int DH     = 2;
    public static final int DSA    = 3;


    /**
     * MAC output length in bytes for each MAC code: none for NULL, 16 for MD5 and 20 for SHA.
     */
    public static final int[] hashSize = { 
            0, 16, 20
    };
    /**
     * Inner and outer padding for the SSL 3.0 MAC, filled in below; slot 0 (NULL) stays null, so
     * only the MD5 and SHA slots hold arrays.
     */
    public static byte[][] pad1 = new byte[3][];
    public static byte[][] pad2 = new byte[3][];
    static
    {
        // MD5 gets 48 bytes of each pad and SHA gets 40; within a slot both pads have the same
        // length and differ only in the repeated byte.
        pad1[MD5] = new byte[48]; pad2[MD5] = new byte[48];
        ByteUtil.setArray(pad1[MD5], (byte)0x36);
        ByteUtil.setArray(pad2[MD5], (byte)0x5C);

        pad1[SHA] = new byte[40]; pad2[SHA] = new byte[40];
        ByteUtil.setArray(pad1[SHA], (byte)0x36);
        ByteUtil.setArray(pad2[SHA], (byte)0x5C);
    }

    /**
     * The code last passed to initialize, narrowed to a short.
     */
    public short cipherSuite;
    /**
     * Each direction gets its own cipher object, so encrypting one way never advances the state
     * used for the other.
     */
    public KeyedCipher clientCipher;
    public KeyedCipher serverCipher;
    /**
     * One of NULL, MD5 or SHA; toString uses it as an array index.
     */
    public int MACalgorithm;
    /**
     * Byte counts that are equal in every non-export suite and differ only in the 40-bit export
     * suites, e.g. 5 against 16 for RC4 and 5 against 8 for DES.
     */
    public int keyMaterial;
    public int expKeyMaterial;
    /**
     * 8 for every suite whose ciphers are wrapped in CbcMode, and 0 for the RC4 and null-cipher
     * suites.
     */
    public int IVsize;
    public int keyExchange;
    public int serverCertType;
    /**
     * True for the three null-cipher suites and for every suite with 5 bytes of key material.
     */
    public boolean isExportable;


    /**
     * Starts as the null suite: no MAC, no key exchange and pass-through ciphers.
     */
    public CipherSuite() { this(CipherSuite.SSL_NULL_WITH_NULL_NULL); }

    public CipherSuite(int cipherSuite) {
        initialize(cipherSuite);
    }

    /**
     * Compares the code with each known suite in turn and, on the first match, sets the seven
     * descriptive fields and both ciphers. An unrecognised code updates only cipherSuite and
     * leaves every other field as it was; on a new object those fields stay at Java defaults
     * (zero, false, null).
     */
    public void initialize(int cipherSuite) {
        this.cipherSuite = (short)cipherSuite;
        // A CryptoException thrown while a cipher is built is caught and discarded, so fields
        // assigned before it keep their new values and initialize returns normally.
        try {
            if ( cipherSuite == CipherSuite.SSL_NULL_WITH_NULL_NULL) {
                isExportable = true;
                MACalgorithm = NULL;
                keyExchange = ANON;
                serverCertType = ANON;
                IVsize = 0;
                keyMaterial = 0;
                expKeyMaterial = 0; 
                clientCipher = new NullCipher();
                serverCipher = new NullCipher();
            }
            else if ( cipherSuite == CipherSuite.SSL_RSA_WITH_NULL_MD5) {
                // The two null-cipher suites that carry a MAC differ only in the hash they use.
                isExportable = true;
                serverCertType = RSA;
                keyExchange = RSA;
                MACalgorithm = MD5;
                IVsize = 0;
                keyMaterial = 0;
                expKeyMaterial = 0;
                clientCipher = new NullCipher();
                serverCipher = new NullCipher();
            }
            else if ( cipherSuite == CipherSuite.SSL_RSA_WITH_NULL_SHA) {
                isExportable = true;
                serverCertType = RSA;
                keyExchange = RSA;
                MACalgorithm = SHA;
                IVsize = 0;
                keyMaterial = 0;
                expKeyMaterial = 0;
                clientCipher = new NullCipher();
                serverCipher = new NullCipher();
            }
            else if ( cipherSuite == CipherSuite.SSL_RSA_EXPORT_WITH_RC4_40_MD5) {
                // Export RC4 pairs keyMaterial 5 with expKeyMaterial 16 and uses no IV, because
                // RC4 is a stream cipher.
                isExportable = true;
                serverCertType = RSA;
                keyExchange = RSA;
                MACalgorithm = MD5;
                keyMaterial = 5;
                expKeyMaterial = 16;
                IVsize = 0;
                clientCipher = new Rc4Cipher();
                serverCipher = new Rc4Cipher();
            }
            else if ( cipherSuite == CipherSuite.SSL_RSA_WITH_RC4_128_MD5) {
                isExportable = false;
                serverCertType = RSA;
                keyExchange = RSA;
                MACalgorithm = MD5;
                keyMaterial = 16;
                expKeyMaterial = 16;
                IVsize = 0;
                clientCipher = new Rc4Cipher();
                serverCipher = new Rc4Cipher();
            }
            else if ( cipherSuite == CipherSuite.SSL_RSA_WITH_RC4_128_SHA) {
                isExportable = false;
                serverCertType = RSA;
                keyExchange = RSA;
                MACalgorithm = SHA;
                keyMaterial = 16;
                expKeyMaterial = 16;
                IVsize = 0;
                clientCipher = new Rc4Cipher();
                serverCipher = new Rc4Cipher();
            }
            else if ( cipherSuite == CipherSuite.SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA) {
                // Export DES in CBC mode: 5 bytes of key material, an expKeyMaterial of 8 and an
                // 8-byte IV.
                isExportable = true;
                serverCertType = RSA;
                keyExchange = RSA;
                MACalgorithm = SHA;
                keyMaterial = 5;
                expKeyMaterial = 8;
                IVsize = 8;
                clientCipher = new CbcMode(new DesCipher());
                serverCipher = new CbcMode(new DesCipher());
            }
            else if ( cipherSuite == CipherSuite.SSL_RSA_WITH_DES_CBC_SHA) {
                isExportable = false;
                serverCertType = RSA;
                keyExchange = RSA;
                MACalgorithm = SHA;
                keyMaterial = 8;
                expKeyMaterial = 8;
                IVsize = 8;
                clientCipher = new CbcMode(new DesCipher()); 
                serverCipher = new CbcMode(new DesCipher());
            }
            else if ( cipherSuite == CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA) {
                // Triple DES chains three separate DES instances, and its 24 bytes of key material
                // are three 8-byte DES keys.
                isExportable = false;
                serverCertType = RSA;
                keyExchange = RSA;
                MACalgorithm = SHA; 
                keyMaterial = 24; 
                expKeyMaterial = 24; 
                IVsize = 8;
                clientCipher = new CbcMode(new TripleEdeCipher(new DesCipher(), new DesCipher(), new DesCipher()));
                serverCipher = new CbcMode(new TripleEdeCipher(new DesCipher(), new DesCipher(), new DesCipher()));
            }
            else if ( cipherSuite == CipherSuite.SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA) {
                // The DHE suites use DH key exchange, and serverCertType follows the signing
                // algorithm: RSA here and DSA for the DHE_DSS suites below.
                isExportable = true;
                keyExchange = DH;
                serverCertType = RSA;
                MACalgorithm = SHA;
                keyMaterial = 5; 
                expKeyMaterial = 8; 
                IVsize = 8;
                clientCipher = new CbcMode(new DesCipher());
                serverCipher = new CbcMode(new DesCipher());
            }
            else if ( cipherSuite == CipherSuite.SSL_DHE_RSA_WITH_DES_CBC_SHA) {
                isExportable = false;
                keyExchange = DH;
                serverCertType = RSA;
                MACalgorithm = SHA;
                keyMaterial = 8; 
                expKeyMaterial = 8; 
                IVsize = 8;
                clientCipher = new CbcMode(new DesCipher());
                serverCipher = new CbcMode(new DesCipher());
            }
            else if ( cipherSuite == CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA) {
                isExportable = false;
                keyExchange = DH;
                serverCertType = RSA;
                MACalgorithm = SHA;
                keyMaterial = 24; 
                expKeyMaterial = 24; 
                IVsize = 8;
                clientCipher = new CbcMode(new TripleEdeCipher(new DesCipher(), new DesCipher(), new DesCipher()));
                serverCipher = new CbcMode(new TripleEdeCipher(new DesCipher(), new DesCipher(), new DesCipher()));
            }
            else if ( cipherSuite == CipherSuite.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA) {
                isExportable = true;
                keyExchange = DH;
                serverCertType = DSA;
                MACalgorithm = SHA;
                keyMaterial = 5; 
                expKeyMaterial = 8; 
                IVsize = 8;
                clientCipher = new CbcMode(new DesCipher());
                serverCipher = new CbcMode(new DesCipher());
            }
            else if ( cipherSuite == CipherSuite.SSL_DHE_DSS_WITH_DES_CBC_SHA) {
                isExportable = false;
                keyExchange = DH;
                serverCertType = DSA;
                MACalgorithm = SHA;
                keyMaterial = 8; 
                expKeyMaterial = 8; 
                IVsize = 8;
                clientCipher = new CbcMode(new DesCipher());
                serverCipher = new CbcMode(new DesCipher());
            }
            else if ( cipherSuite == CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA) {
                isExportable = false;
                keyExchange = DH;
                serverCertType = DSA;
                MACalgorithm = SHA;
                keyMaterial = 24; 
                expKeyMaterial = 24; 
                IVsize = 8;
                clientCipher = new CbcMode(new TripleEdeCipher(new DesCipher(), new DesCipher(), new DesCipher()));
                serverCipher = new CbcMode(new TripleEdeCipher(new DesCipher(), new DesCipher(), new DesCipher()));
            }
            else if ( cipherSuite == CipherSuite.SSL_DH_anon_EXPORT_WITH_RC4_40_MD5) {
                // The anonymous DH suites set the certificate type to ANON, so matches accepts any
                // certificate for them.
                isExportable = true;
                keyExchange = DH;
                serverCertType = ANON;
                MACalgorithm = MD5;
                keyMaterial = 5; 
                expKeyMaterial = 16; 
                IVsize = 0;
                clientCipher = new Rc4Cipher();
                serverCipher = new Rc4Cipher();
            }
            else if ( cipherSuite == CipherSuite.SSL_DH_anon_WITH_RC4_128_MD5) {
                isExportable = false;
                keyExchange = DH;
                serverCertType = ANON;
                MACalgorithm = MD5;
                keyMaterial = 16;
                expKeyMaterial = 16; 
                IVsize = 0;
                clientCipher = new Rc4Cipher();
                serverCipher = new Rc4Cipher();
            }
            else if ( cipherSuite == CipherSuite.SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA) {
                isExportable = true;
                keyExchange = DH;
                serverCertType = ANON;
                MACalgorithm = SHA;
                keyMaterial = 5; 
                expKeyMaterial = 8; 
                IVsize = 8;
                clientCipher = new CbcMode(new DesCipher());
                serverCipher = new CbcMode(new DesCipher());
            }
            else if ( cipherSuite == CipherSuite.SSL_DH_anon_WITH_DES_CBC_SHA) {
                isExportable = false;
                keyExchange = DH;
                serverCertType = ANON;
                MACalgorithm = SHA;
                keyMaterial = 8; 
                expKeyMaterial = 8; 
                IVsize = 8;
                clientCipher = new CbcMode(new DesCipher());
                serverCipher = new CbcMode(new DesCipher());
            }
            else if ( cipherSuite == CipherSuite.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA) {
                isExportable = false;
                keyExchange = DH;
                serverCertType = ANON;
                MACalgorithm = SHA;
                keyMaterial = 24; 
                expKeyMaterial = 24; 
                IVsize = 8;
                clientCipher = new CbcMode(new TripleEdeCipher(new DesCipher(), new DesCipher(), new DesCipher()));
                serverCipher = new CbcMode(new TripleEdeCipher(new DesCipher(), new DesCipher(), new DesCipher()));
            }
        } catch (CryptoException ce) {}
    }


    /**
     * Returns true for ANON suites without touching the certificate, so it may be null in that
     * case. Otherwise the certificate's public key algorithm name must be exactly "RSA" or "DSA"
     * to match the suite's type, and any other serverCertType value never matches.
     */
    public boolean matches(CertificateMessage certificate) {
        return ( serverCertType == ANON ||
                (serverCertType == RSA && certificate.getPublicKey().getAlgorithm().equals("RSA")) || 
                (serverCertType == DSA && certificate.getPublicKey().getAlgorithm().equals("DSA")) );
    }


    /**
     * Names are found by indexing with the code fields, so each field must stay within its array:
     * MACalgorithm and keyExchange in 0..2 and serverCertType in 0..3. The code prints as unpadded
     * lowercase hex, e.g. 0x000A gives "cipherSuite = 0xa".
     */
    public String toString() {
        String[] hashNames = { "NULL", "MD5", "SHA" };
        String[] kexNames = { "NULL", "RSA", "DH" };
        String[] certNames = { "ANON", "RSA", "DH", "DSA" };
        return "cipherSuite = 0x" + Integer.toString(cipherSuite, 16) +
                ", clientCipher = " + clientCipher + ", serverCipher = " + serverCipher +
                ", MACalgorithm = " + hashNames[MACalgorithm] +
                ", keyMaterial = " + keyMaterial + ", expKeyMaterial = " + expKeyMaterial +
                ", IVsize = " + IVsize + ", keyExchange = " + kexNames[keyExchange] +
                ", serverCertType = " + certNames[serverCertType] +
                ", isExportable = " + isExportable;
    }
}
