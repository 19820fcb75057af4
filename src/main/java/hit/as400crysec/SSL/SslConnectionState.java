/*
 * Holds the SSL 3.0 state of one side of a connection and derives its key material.
 * computeMasterSecret turns the pre-master secret and the two hello randoms into the master
 * secret. computeSecrets then cuts MAC secrets, keys and IVs from it, and enableReadCipher and
 * enableWriteCipher install the peer's and this side's halves according to the client flag. The
 * running MD5 and SHA handshake digests feed finishHandshake, which builds the expected Finished
 * values for both sides. The session methods copy the master secret, suite and peer certificate
 * into and out of a cache keyed by session ID, and eraseSecrets zeroes the key material.
 */
package hit.as400crysec.SSL;

import hit.as400crysec.ByteUtil;
import hit.as400crysec.CbcMode;
import hit.as400crysec.CipherException;
import hit.as400crysec.HashRandom;
import hit.as400crysec.KeyedCipher;
import hit.as400crysec.MD5Digest;
import hit.as400crysec.RsaPrivateKey;
import hit.as400crysec.SHADigest;
import hit.as400crysec.SecureRandomBase;
import hit.as400crysec.SimpleKey;

import java.util.Hashtable;

public class SslConnectionState {

	public static boolean debug = false;

	// connection state
	public SSLSocket        socket;
	public SSLSettings      params; 
	public boolean          client,
	                        handshakeInProgress,
	                        finishedReceived,
	                        closed,
	                        closeSent,
	                        aborted,
	                        renegotiated;
	public long             inSeqNum, outSeqNum;
	public int              compressionMethod = 0;
	public CipherSuite      currentCS;
	public SessionID        sessionID;
	public Hashtable        sessionCache;
    // context variables
	public byte[]           masterSecret, 
	                        clientMACsecret,
	                        serverMACsecret, 
	                        clientKey, 
	                        serverKey, 
	                        clientIV, 
	                        serverIV;
	public KeyedCipher      readCipher, 
	                        writeCipher;
	public byte[]           readMACsecret, 
	                        writeMACsecret;
	public int              readMACalg, 
	                        writeMACalg;
	public HelloRandom      serverRandom,
	                        clientRandom;
	public ProtocolVersion  clientVersion;
	public ServerKeyExchange  skx;
	public CertificateMessage serverCert;
	public CertificateMessage clientCert;

	public RsaPrivateKey    tempKey;
	public byte[]           preMasterSecret;

	public SecureRandomBase rng;

	// Constructors
	
	public SslConnectionState(SSLSocket socket, boolean client) {
		this(socket, client, new SSLSettings());
	}

	public SslConnectionState(SSLSocket socket, boolean client, SSLSettings params) {

		// initialize connection state parameters
		this.socket = socket;
		this.client = client;
		renegotiated = false;
		aborted = false;
		closeSent = false;
		closed = false;
		finishedReceived = false;
		handshakeInProgress = false;
		outSeqNum = inSeqNum = 0;
		currentCS = new CipherSuite();

		// One shared empty array serves as every MAC secret and key until computeSecrets allocates
		// real ones, so the ciphers enabled just below are keyed with zero-length keys from the
		// default suite.
		byte[] empty = new byte[0];
		clientMACsecret = empty; 
		serverMACsecret =  empty; 
		clientKey =  empty; 
		serverKey =  empty; 

		// initialize symmetric ciphers
		enableReadCipher();
		enableWriteCipher();

		// set connection parameters
		setParams(params);
		
		// initialize handshake hash objects with concatenation of handshake messages
		md5Handshake = new MD5Digest();
		shaHandshake = new SHADigest();
	}

	public void setParams(SSLSettings params) {

		this.params = params;

		// initialize PRNG
		if (this.params.rng != null) {
			this.rng = this.params.rng;
		}
		// A generator from the settings replaces any held one. A new HashRandom is created and
		// seeded only when neither the settings nor this object supply one.
		if (this.rng == null) {
			this.rng = new HashRandom();
			((HashRandom) this.rng).seed();
		}
		// Only this side's own certificate comes from the settings; the peer's is set by
		// setSessionParams.
		if (client) {
			clientCert = this.params.clientCert;
		} else {
			serverCert = this.params.serverCert;
		}

		if (this.params.tempKey != null) {
			tempKey = this.params.tempKey;
		}
		// Resumption data is applied only on a client and a session cache is taken only on a
		// server, so the other field is ignored for each side.
		if (this.params.sessionParams != null && client) {
			setSessionParams(this.params.sessionParams);
		}
		if (this.params.sessionCache != null && !client) {
			this.sessionCache = this.params.sessionCache;
		}
	}
	
	/**
	 * Fills 48 bytes from three 16-byte outputs, each MD5(preMasterSecret + SHA(label +
	 * preMasterSecret + clientRandom + serverRandom)). preMasterSecret and both randoms must be
	 * set before the call.
	 */
	public void computeMasterSecret() {

		masterSecret = new byte[48];
		for (int i = 0; i < 3; i++) {
			MD5Digest md5 = new MD5Digest();
			SHADigest sha = new SHADigest();
			// use different constants 'A' (65), 'BB' (66, 66), 'CCC' (67, 67, 67) for each iteration
			for (int j = 0; j < i+1; j++) {
				sha.update((byte) (65+i));
			}
			sha.update(preMasterSecret);
			sha.update(ByteUtil.toBytes(clientRandom));
			sha.update(ByteUtil.toBytes(serverRandom));
			sha.computeCurrent();
			md5.update(preMasterSecret);
			md5.update(sha.digestBits);
			md5.computeCurrent();
			// concatenate partial MD5 hashes to produce entire master secret
			System.arraycopy(md5.digestBits, 0, masterSecret, i*16, 16);
		}
		// The pre-master secret is zeroed in place, so each pre-master secret can be turned into a
		// master secret only once.
		ByteUtil.setArray(preMasterSecret, (byte)0); // erase pre master secret once it is no longer needed
	}

	/**
	 * Expands masterSecret the same way computeMasterSecret expands the pre-master secret, but
	 * with the server random hashed before the client random. The block is sliced in order into
	 * client MAC secret, server MAC secret, client key, server key and, only for non-exportable
	 * suites, client IV and server IV. Needs masterSecret, both randoms and currentCS.
	 */
	public void computeSecrets() {

        // these variables are for convenience...
		int macHashSize  = CipherSuite.hashSize[currentCS.MACalgorithm];
		int keyMaterial  = currentCS.keyMaterial;
		int expKeyMaterial = currentCS.expKeyMaterial;
		int ivSize       = currentCS.IVsize;
		boolean isExportable = currentCS.isExportable;
	
        byte[] clientRandomBytes = ByteUtil.toBytes(clientRandom);
        byte[] serverRandomBytes = ByteUtil.toBytes(serverRandom);
	
        clientMACsecret = new byte[macHashSize];
		serverMACsecret = new byte[macHashSize];
		clientKey =       new byte[keyMaterial];
		serverKey =       new byte[keyMaterial];
		clientIV =        new byte[ivSize];
		serverIV =        new byte[ivSize];
	
        // compute keying material according to SSL 3.0
	int numRequiredBytesForKeys       = 2*(macHashSize + keyMaterial);
	int numRequiredBytesForIVs        = isExportable ? 0 : 2*ivSize;
	int numRequiredBytes              = numRequiredBytesForKeys + numRequiredBytesForIVs;

	// The count rounds up to whole 16-byte MD5 outputs. With a MAC size of 20, key material 16 and
	// IV size 8, 2*(20+16)+2*8 = 88 bytes are needed, giving (87/16)+1 = 6 sub-blocks; the 96-byte
	// block leaves its last 8 bytes unused.
	int numberOfSubBlocks = ((numRequiredBytes-1)/16) + 1;
	byte[] keyBlock = new byte[numberOfSubBlocks * 16];

	for (int i = 0; i < numberOfSubBlocks; i++) {

        MD5Digest md5 = new MD5Digest();
		SHADigest   sha = new SHADigest();

		// use different constants 'A' (65), 'BB' (66, 66), 'CCC' (67, 67, 67) for each iteration
		for (int j = 0; j < i+1; j++) {
			sha.update((byte) (65+i));
			if (debug) 
				print(""+(char)(65+i));
		}
		if (debug) 
			println();

		sha.update(masterSecret);
		sha.update(serverRandomBytes);
		sha.update(clientRandomBytes);
		sha.computeCurrent();
		md5.update(masterSecret);
		md5.update(sha.digestBits);
		md5.computeCurrent();
		// concatenate partial MD5 hashes to produce entire key block
		System.arraycopy(md5.digestBits, 0, keyBlock, i*16, 16);
	}
	if (debug) println("key block = "+ByteUtil.toHexString(keyBlock));

	// split continuous key block into secrets keys and IV's
	int pos = 0;
	System.arraycopy(keyBlock, pos, clientMACsecret, 0, macHashSize); pos += macHashSize;
	System.arraycopy(keyBlock, pos, serverMACsecret, 0, macHashSize); pos += macHashSize;
	System.arraycopy(keyBlock, pos, clientKey,             0, keyMaterial); pos += keyMaterial;
	System.arraycopy(keyBlock, pos, serverKey,             0, keyMaterial);
	if (!isExportable) { // for exportable ciphers, IVs are computed below
		pos += keyMaterial;
		System.arraycopy(keyBlock, pos, clientIV,              0, ivSize); pos += ivSize;
		System.arraycopy(keyBlock, pos, serverIV,              0, ivSize);
	}

	// compute final keys for exportable ciphers
	if (isExportable) {

		// compute IVs for exportable ciphers from the hello randoms
		MD5Digest md5Client = new MD5Digest();
		md5Client.update(clientRandomBytes);
		md5Client.update(serverRandomBytes);
		md5Client.computeCurrent();
		// Each IV is the first ivSize bytes of a 16-byte digest, so ivSize must not exceed 16. The
		// client IV hashes the client random first, and the server IV the server random first.
		System.arraycopy(md5Client.digestBits, 0, clientIV, 0, ivSize);
		MD5Digest md5Server = new MD5Digest();
		md5Server.update(serverRandomBytes);
		md5Server.update(clientRandomBytes);
		md5Server.computeCurrent();
		System.arraycopy(md5Server.digestBits, 0, serverIV, 0, ivSize);
	}
		
	// Each raw key from the block is hashed with both randoms, its own side's random first, and
	// only the first expKeyMaterial bytes of the MD5 output are kept. clientKey and serverKey are
	// replaced by new arrays of that length, which must not exceed 16.
	if (isExportable) {
			MD5Digest md5Client = new MD5Digest();
			md5Client.update(clientKey); 
			md5Client.update(ByteUtil.toBytes(clientRandom));
			md5Client.update(ByteUtil.toBytes(serverRandom));
			md5Client.computeCurrent();
	
			clientKey = new byte[expKeyMaterial];
			System.arraycopy(md5Client.digestBits, 0, clientKey, 0, expKeyMaterial);
		
			MD5Digest md5Server = new MD5Digest();
			md5Server.update(serverKey); 
			md5Server.update(ByteUtil.toBytes(serverRandom));
			md5Server.update(ByteUtil.toBytes(clientRandom));
			md5Server.computeCurrent();
	
			serverKey = new byte[expKeyMaterial];
			System.arraycopy(md5Server.digestBits, 0, serverKey, 0, expKeyMaterial);
		}

		if (debug) {
			println("Client MAC secret = "+ByteUtil.toHexString(clientMACsecret));
			println("Server MAC secret = "+ByteUtil.toHexString(serverMACsecret));
			println("Client key = "+ByteUtil.toHexString(clientKey));
			println("Server key = "+ByteUtil.toHexString(serverKey));
			println("Client IV = "+ByteUtil.toHexString(clientIV));
			println("Server IV = "+ByteUtil.toHexString(serverIV));
		}
	}

	/**
	 * Reading uses the peer's material: a client decrypts with the server cipher, key and IV and
	 * checks MACs with the server MAC secret, and a server does the reverse. The fields are read
	 * at call time, so this must be called again after computeSecrets before the derived keys take
	 * effect.
	 */
	public void enableReadCipher() {
		readCipher = client ? currentCS.serverCipher : currentCS.clientCipher;
		readCipher.setKey(new SimpleKey(client ? serverKey : clientKey));
		if (readCipher instanceof CbcMode) {
            try {
    			((CbcMode)readCipher).setIV(client ? serverIV : clientIV);
	    	} catch (CipherException e) {
            }
        }
		readMACalg = currentCS.MACalgorithm;
		readMACsecret = client ? serverMACsecret : clientMACsecret;
	}

	/**
	 * Mirrors enableReadCipher for outgoing records: a client encrypts and computes MACs with the
	 * client-side cipher, key, IV and MAC secret.
	 */
	public void enableWriteCipher() {
		writeCipher = client ? currentCS.clientCipher : currentCS.serverCipher;
		writeCipher.setKey(new SimpleKey(client ? clientKey : serverKey));
		if (writeCipher instanceof CbcMode) {
            try {
    			((CbcMode)writeCipher).setIV(client ? clientIV : serverIV);
	    	} catch (CipherException e) {
            }
        }
		writeMACalg = currentCS.MACalgorithm;
		writeMACsecret = client ? clientMACsecret : serverMACsecret;
	}
	
	// Debug output methods
	
	public static void println(String s) {
		if (debug) System.out.println(s);  
	}

	public static void println(Object obj) {
		println(obj.toString());  
	}

	public static void print(String s) {
		if (debug) System.out.print(s);  
	}
	
	public static void println() {
		if (debug) System.out.println();  
	}
	// hash objects containing (concatenated) handshake messages
	public MD5Digest md5Handshake;
	public SHADigest shaHandshake;
	// finished message hashes for handshake verification
	public byte[] 
	       md5HashClient, shaHashClient, 
	       md5HashServer, shaHashServer;

	/**
	 * Computes the Finished values for both senders at once as hash(masterSecret + pad2 +
	 * hash(handshake messages + sender + masterSecret + pad1)), once with MD5 using 48-byte pads
	 * and once with SHA using 40-byte pads. The results go into md5HashClient, md5HashServer,
	 * shaHashClient and shaHashServer. masterSecret must be set, and the handshake digests must
	 * already hold every message the Finished covers.
	 */
	public void finishHandshake() {

		// compute finished messages used for handshake verification

		byte[] pad1 = new byte[48];
		ByteUtil.setArray(pad1, (byte)0x36);

		byte[] pad2 = new byte[48];
		ByteUtil.setArray(pad2, (byte)0x5C);

		// compute client hash = MAC(MD5, master_secret, pad2, MAC(MD5, master_secret, pad1, handshake_messages))
		MD5Digest md5MACouter = new MD5Digest();
		// Cloning leaves the running digest unchanged, so it can keep absorbing messages after
		// this call.
		MD5Digest md5MACinner = (MD5Digest) (this.md5Handshake.clone());
		md5MACinner.update(FinishedMessage.client);
		md5MACinner.update(masterSecret);
		md5MACinner.update(pad1);
		md5MACinner.computeCurrent();
		md5MACouter.update(masterSecret);
		md5MACouter.update(pad2);
		md5MACouter.update(md5MACinner.digestBits);
		md5MACouter.computeCurrent();
		md5HashClient = md5MACouter.digestBits;

		// compute server hash = MAC(MD5, master_secret, pad2, MAC(MD5, master_secret, pad1, handshake_messages))
		MD5Digest md5MACouter2 = new MD5Digest();
		MD5Digest md5MACinner2 = (MD5Digest) (this.md5Handshake.clone());
		md5MACinner2.update(FinishedMessage.server);
		md5MACinner2.update(masterSecret);
		md5MACinner2.update(pad1);
		md5MACinner2.computeCurrent();
		md5MACouter2.update(masterSecret);
		md5MACouter2.update(pad2);
		md5MACouter2.update(md5MACinner2.digestBits);
		md5MACouter2.computeCurrent();
		md5HashServer = md5MACouter2.digestBits;

		pad1 = new byte[40];
		ByteUtil.setArray(pad1, (byte)0x36);

		pad2 = new byte[40];
		ByteUtil.setArray(pad2, (byte)0x5C);

		// compute client hash = MAC(SHA, master_secret, pad2, MAC(SHA, master_secret, pad1, handshake_messages))
		SHADigest shaMACouter = new SHADigest();
		SHADigest shaMACinner = (SHADigest) (this.shaHandshake.clone());
		shaMACinner.update(FinishedMessage.client);
		shaMACinner.update(masterSecret);
		shaMACinner.update(pad1);
		shaMACinner.computeCurrent();
		shaMACouter.update(masterSecret);
		shaMACouter.update(pad2);
		shaMACouter.update(shaMACinner.digestBits);
		shaMACouter.computeCurrent();
		shaHashClient = shaMACouter.digestBits;

		// compute server hash = MAC(SHA, master_secret, pad2, MAC(SHA, master_secret, pad1, handshake_messages))
		SHADigest shaMACouter2 = new SHADigest();
		SHADigest shaMACinner2 = (SHADigest) (this.shaHandshake.clone());
		shaMACinner2.update(FinishedMessage.server);
		shaMACinner2.update(masterSecret);
		shaMACinner2.update(pad1);
		shaMACinner2.computeCurrent();
		shaMACouter2.update(masterSecret);
		shaMACouter2.update(pad2);
		shaMACouter2.update(shaMACinner2.digestBits);
		shaMACouter2.computeCurrent();
		shaHashServer = shaMACouter2.digestBits;
	}

	// Session resumption methods
	
	public SessionInfo getSessionParams() {
		SessionInfo si = new SessionInfo();
		si.sessionID = sessionID;
		si.peerCertificate = client ? serverCert : clientCert;
		si.cipherSuite = currentCS.cipherSuite;
		// Copying the master secret means a later eraseSecrets on this connection does not zero
		// the cached session's copy.
		si.masterSecret = new byte[masterSecret.length];
		System.arraycopy(masterSecret, 0, si.masterSecret, 0, masterSecret.length);
		return si;
	}

	public void setSessionParams(SessionInfo si) {
		sessionID = si.sessionID;
		if (client) {
			serverCert = si.peerCertificate;
		} else {
			clientCert = si.peerCertificate;
		}
		// The suite is rebuilt from its identifier, and the master secret is copied so the
		// caller's SessionInfo stays separate from this state's array.
		currentCS = new CipherSuite(si.cipherSuite);
		masterSecret = new byte[si.masterSecret.length];
		System.arraycopy(si.masterSecret, 0, masterSecret, 0, si.masterSecret.length);
	}

	/**
	 * The cache is created on demand when the settings gave none. An entry for the same session ID
	 * is replaced, and sessionID must not be null because Hashtable rejects null keys.
	 */
	public void cacheSession() {
		if (sessionCache == null) {
			sessionCache = new Hashtable();
		}
		sessionCache.put(sessionID, getSessionParams());
	}
	
	public void removeSession() {
		if (sessionCache != null && sessionID != null) {
			sessionCache.remove(sessionID);
		}
	}

	/**
	 * Zeroes the byte arrays in place, which also clears the read and write MAC secrets because
	 * they share arrays with the client and server fields. Both ciphers then erase their keys and
	 * are dropped. SessionInfo copies already taken by getSessionParams keep their bytes.
	 */
	public void eraseSecrets() {

		// erase secrets
		ByteUtil.setArray(preMasterSecret,    (byte)0);
		ByteUtil.setArray(masterSecret,       (byte)0);
		
		ByteUtil.setArray(clientMACsecret,    (byte)0);
		ByteUtil.setArray(serverMACsecret,    (byte)0);
		
		ByteUtil.setArray(clientKey,          (byte)0);
		ByteUtil.setArray(serverKey,          (byte)0);
		
		ByteUtil.setArray(clientIV,           (byte)0);
		ByteUtil.setArray(serverIV,           (byte)0);
		
		ByteUtil.setArray(readMACsecret,      (byte)0);
		ByteUtil.setArray(writeMACsecret,     (byte)0);
		
		if (readCipher != null) {
			readCipher.eraseKeys();
		}
		if (writeCipher != null) {
			writeCipher.eraseKeys();
		}
		readCipher = null;
		writeCipher = null;
		if (debug) println("Secrets erased");
	}
	
}
