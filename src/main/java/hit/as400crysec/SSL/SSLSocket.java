package hit.as400crysec.SSL;

import hit.as400crysec.ByteUtil;
import hit.as400crysec.PushbackInput;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
* Extended <code>java.net.Socket</code> which performs SSL3 handshake.
* After SSL3 handshake socket can be used as usual <code>Socket</code>.
* All communication via socket is encrypted and integrity protected,
* according to parameters specified during handshake.
* SSLSocket supports SSL3 session resumption.<p>
*
* This is a sample client code usage:
* <table border="1"><tr><td><pre>
* SSLSocket socket = null;
* <i>// Create socket and perform handshake</i>
* socket = new SSLSocket(host, port);
*
* <i>// Use socket like usual socket</i>
* OutputStream os = socket.getOutputStream();
* DataOutputStream out = new DataOutputStream(os);
* out.writeByte(123);
* InputStream is = socket.getInputStream();
* DataInputStream in = new DataInputStream(is);
* int i = in.readByte();
*
* <i>// Close SSL connection</i>
* socket.close();
* </pre></td></tr></table>
*/
public class SSLSocket extends Socket {
	/** Current state of SSL connection. Contains socket parameters
	 * (ciphersuite, keys etc) and various temporary variables
	 * needed to process messages during SSL3 handshake.
	 * @see SslConnectionState */
	public SslConnectionState state;
	/** Parameters of SSL connection. Contains parameters neccessary to
	 * perform handshake - socket type, accepted ciphersuites,
	 * resumable session parameters etc.
	 * @see SSLSettings */
	public SSLSettings params;
	/** Stream to read from socket */
	public PushbackInput pushbackInput;
	/** Stream to write to socket */
	public OutputStream bufferedOut;
	/** Stream to read incoming ChangeCipherSpec records from socket */
	public RecordInputStream ccsStream;
	/** Stream to read incoming Alert records from socket */
	public RecordInputStream alertStream;
	/** Stream to read incoming Handshake records from socket */
	public RecordInputStream handshakeStream;
	/** Stream to read incoming Data records from socket */
	public RecordInputStream dataStream;
	
	/** Create a stream socket and connects it to the specified port number
	* on the named host. All session parameters allowed by SSLSettings will
	* be used during SSL handshake.
	* @param host		Host name to connect to
	* @param port		Host port to connect to
	* @exception IOException When connection error occurs
	*/
	public SSLSocket(String host, int port) throws UnknownHostException, IOException {
		this(host, port, new SSLSettings());
	}
	/** Create a stream socket and connects it to the specified port number
	* on the named host. Session parameters allowed by passed instance of
	* SSLSettings will be used during SSL3 handshake.
	* @param host		Host name to connect to
	* @param port		Host port to connect to
	* @param params		Parameters for this connection
	* @exception IOException When connection error occurs
	*/
	public SSLSocket(String host, int port, SSLSettings params) throws UnknownHostException, IOException {
		super(host, port);
	if (SslConnectionState.debug) SslConnectionState.println("Connected to " + host + " " + port);
		if (params.getClientHttp()) {
			// the HTTP preamble goes over the plain socket, before SSL is set up
			DataOutputStream os = new DataOutputStream(super.getOutputStream());
			String request = "GET / HTTP/1.0\r\nAccept: */*\r\nConnection: Keep-Alive";
			os.writeBytes(request);
			os.writeByte(13); os.writeByte(10);
			os.writeByte(13); os.writeByte(10);

			DataInputStream istream = new DataInputStream(super.getInputStream());
			int count = 2;
			while (count > 0 ) {
				// two line breaks in a row: the empty line that ends the reply's headers
				if (istream.readByte() == 13 && istream.readByte() == 10) count--;
				else count = 2;
			}
		}
		initialize(true, params);
	}
	/** This constructor is used for server SSL sockets. The handshake is performed
	* later by {@link #performAcceptHandshake()}.
	* @param params		Parameters for this connection
	* @exception IOException When connection error occurs 
	*/
	public SSLSocket(SSLSettings params) throws IOException {
		this.params = params;
	}
	/** Perform the server side SSL3 handshake on a socket created with {@link #SSLSocket(SSLSettings)}.
	 * @exception IOException When connection error occurs or socket is already initialized
	 */
	public void performAcceptHandshake() throws IOException {
	if (SslConnectionState.debug) SslConnectionState.println("SSLSocket.performAcceptHandshake()...");
		if (params == null || state != null)
			throw new IOException("performAcceptHandshake() must be invoked on uninitialized sockets");
		initialize(false, params);
	}
	/** Perform additional initialization of socket - create streams
	* @param client	Is socket used as a client socket or server socket
	* @throws IOException When connection error occurs. 
	*/
	public void initialize(boolean client, SSLSettings params) throws IOException {
	if (SslConnectionState.debug) SslConnectionState.println("SSLSocket.initialize() ccsStream = RecordInputStream()...");
		ccsStream = new RecordInputStream(this, 0x14);
	if (SslConnectionState.debug) SslConnectionState.println("SSLSocket.initialize() alertStream = RecordInputStream()...");
		alertStream = new RecordInputStream(this, 0x15);
	if (SslConnectionState.debug) SslConnectionState.println("SSLSocket.initialize() handshakeStream = RecordInputStream()...");
		handshakeStream = new RecordInputStream(this, 0x16);
	if (SslConnectionState.debug) SslConnectionState.println("SSLSocket.initialize() dataStream = RecordInputStream()...");
		dataStream = new RecordInputStream(this, 0x17);
	if (SslConnectionState.debug) SslConnectionState.println("SSLSocket.initialize() is = MyPushbackInputStream()...");
		pushbackInput = new PushbackInput(super.getInputStream());
	if (SslConnectionState.debug) SslConnectionState.println("SSLSocket.initialize() os = BufferedOutputStream()...");
		bufferedOut = new BufferedOutputStream(super.getOutputStream(), 20*1024);
	if (SslConnectionState.debug) SslConnectionState.println("SSLSocket.initialize() state = SSLState()...");
		state = new SslConnectionState(this, client, params);
		
		if (client) {
	if (SslConnectionState.debug) SslConnectionState.println("SSLSocket.initialize() clientInit()...");
			clientInit();
		} else {
	if (SslConnectionState.debug) SslConnectionState.println("SSLSocket.initialize() serverInit()...");
			serverInit();
		}
	}
	/** Perform SSL3 handshake from client side.
	 * @throws IOException  When connection error occurs.
	 */
	public void clientInit() throws IOException {
		try {

			// enable handshake state
			state.handshakeInProgress = true;
			state.finishedReceived = false;
			// reset handshake hash
			state.md5Handshake.init(); state.shaHandshake.init();

			// send ClientHello
			if (state.params.useV2Hello && state.sessionID == null) {
				// create V2ClientHello, set client random and send it
				V2ClientHello ch = new V2ClientHello(state.params.clientCipherSuites, state.rng, state.sessionID, state);
				state.clientRandom = ch.getRandom();
				ch.output(bufferedOut);
				bufferedOut.flush();
	if (SslConnectionState.debug) SslConnectionState.println("V2 client hello sent: "+ch);
			} else {
				// create ClientHello, set client random and send it
				ClientHello ch = new ClientHello(state.params.clientCipherSuites, state.rng, state.sessionID);
				state.clientRandom = ch.random;
				sendHandshake(1, ch);
	if (SslConnectionState.debug) SslConnectionState.println("V3 client hello sent: "+ch);
			}

			// receive ServerHello
			Handshake m = readHandshake();
	if (SslConnectionState.debug) SslConnectionState.println("Received "+m);
			if (m.header.type != 2) {
				sendAlert(AlertMessage.fatal, AlertMessage.unexpected_message);
				abort();
				throw new IOException("Unexpected message");
			}
			HelloMessage sh = (HelloMessage)m.body;
			state.serverRandom = sh.random;

	if (SslConnectionState.debug) SslConnectionState.println("state.sessionID = "+state.sessionID+", sh.sessionID = "+sh.sessionID+", state.currentCS.cipherSuite = "+state.currentCS.cipherSuite+", sh.cipherSuite = "+sh.cipherSuite);

			// if not resuming session, perform full handshake
			if (state.sessionID == null ||
			sh.sessionID.id.length == 0 ||
			!state.sessionID.equals(sh.sessionID) ||
			sh.cipherSuite != state.currentCS.cipherSuite) {

				// use received sessionID
				state.sessionID = sh.sessionID;

				if (!isSupportedCipherSuite(sh.cipherSuite)) {
					// reject handshake
					sendAlert(AlertMessage.fatal, AlertMessage.handshake_failure);
					abort();
					throw new IOException("Unsupported ciphersuite requested");
				}
	if(SslConnectionState.debug) SslConnectionState.println("Using ciphersuite "+Integer.toString(sh.cipherSuite,16));
				// create appropriate CipherSuite object
				state.currentCS = new CipherSuite(sh.cipherSuite);

				// set when the server requests a client certificate
				boolean req_cert = false;

				while (true) {
					if (m.header.type == 14) {
						break;
					}
					m = readHandshake();
	if (SslConnectionState.debug) SslConnectionState.println("Received "+m);
					switch (m.header.type) {
					case 11:
						state.serverCert = (CertificateMessage)m.body;
						// check certificate type
						switch (state.currentCS.serverCertType) {
						case CipherSuite.ANON:
							// anonymous server cannot have a valid certificate
							sendAlert(AlertMessage.fatal, AlertMessage.unexpected_message);
							abort();
							throw new IOException("An anonymous server sent a certificate");
						case CipherSuite.RSA:
							// check certificate algorithm
							if (!state.serverCert.getPublicKey().getAlgorithm().equals("RSA")) {
								sendAlert(AlertMessage.fatal, AlertMessage.unsupported_certificate);
								abort();
								throw new IOException("Certificate of type " +
									state.serverCert.getPublicKey().getAlgorithm() +
									" was received instead of RSA");
							}
							break;
						case CipherSuite.DSA:
							// check certificate algorithm
							if (!state.serverCert.getPublicKey().getAlgorithm().equals("DSA")) {
								sendAlert(AlertMessage.fatal, AlertMessage.unsupported_certificate);
								abort();
								throw new IOException("Certificate of type " +
									state.serverCert.getPublicKey().getAlgorithm() +
									" was received instead of DSA");
							}
							break;
						}
						break;
					case 12:
						if (state.currentCS.serverCertType != CipherSuite.ANON &&
							state.serverCert == null) {
							sendAlert(AlertMessage.fatal, AlertMessage.handshake_failure);
							abort();
							throw new IOException("ServerKeyExchange received before certificate");
						}
						// receive ServerKeyExchange
						state.skx = (ServerKeyExchange)m.body;
						break;
					case 13:
						if (state.currentCS.serverCertType == CipherSuite.ANON) {
							// anonymous server cannot request client certificate
							sendAlert(AlertMessage.fatal, AlertMessage.handshake_failure);
							abort();
							throw new IOException("An anonymous server requesting client certificate");
						}
						req_cert = true;
						break;
					case 14:
						break;
					default:
						sendAlert(AlertMessage.fatal, AlertMessage.unexpected_message);
						abort();
						throw new IOException("Unexpected message");
					}
				} // while

				if (state.currentCS.serverCertType != CipherSuite.ANON && state.serverCert == null) {
					sendAlert(AlertMessage.fatal, AlertMessage.handshake_failure);
					abort();
					throw new IOException("No certificate was received");
				}

				// if a certificate was requested, send it,
				// or a no_certificate warning when none is set
				if (req_cert) {
					if (state.clientCert == null) {
						sendAlert(AlertMessage.warning, AlertMessage.no_certificate);
					} else {
						sendHandshake(11, state.clientCert);
					}
				}

				if (state.currentCS.keyExchange == CipherSuite.DH &&
				state.skx == null) {
					sendAlert(AlertMessage.fatal, AlertMessage.handshake_failure);
					abort();
					throw new IOException("No serverKeyExchange was received for DH");
				}
				ClientKeyExchange cke;
				if (state.currentCS.keyExchange == CipherSuite.DH) {
					cke = new ClientKeyExchange(state.skx, state.rng, state);
				} else {
					cke = new ClientKeyExchange(state.serverCert, state.rng, state);
				}
				// send ClientKeyExchange
				sendHandshake(16, cke);
	if (SslConnectionState.debug) SslConnectionState.println("ClientKeyExchange sent: "+cke);
				// store PMS to state
				state.preMasterSecret = cke.preMasterSecret();
				cke.erasePMS();

				// compute master secret
				state.computeMasterSecret();

				if (req_cert && state.clientCert != null) {
					// send CertificateVerify
					CertificateVerifyMessage cv = new CertificateVerifyMessage(state);
					sendHandshake(15, cv);
				}

				// compute secrets
				// send ChangeCipherSpec
				// send Finished
				state.computeSecrets();
				sendChangeCipherSpec();
	if (SslConnectionState.debug) SslConnectionState.println("ChangeCipherSpec sent");
				state.finishHandshake();
				FinishedMessage fh = new FinishedMessage(state, true);
				sendHandshake(20, fh);
	if (SslConnectionState.debug) SslConnectionState.println("Finished sent");
				// receive ChangeCipherSpec
				// receive Finished
				receiveChangeCipherSpec();
	if (SslConnectionState.debug) SslConnectionState.println("ChangeCipherSpec received");
	if (SslConnectionState.debug) SslConnectionState.println("cipherSpec = "+state.currentCS);

				state.finishHandshake();
				m = readHandshake();
	if (SslConnectionState.debug) SslConnectionState.println("Received "+m);
				if (m.header.type != 20) {
					sendAlert(AlertMessage.fatal, AlertMessage.unexpected_message);
					abort();
					throw new IOException("Unexpected message");
				}
				state.finishedReceived = true;
			} else {
				// resume session
	if (SslConnectionState.debug) SslConnectionState.println("Resuming session "+state.sessionID);
	if (SslConnectionState.debug) SslConnectionState.println("Using session params "+state.getSessionParams());

				// create appropriate CipherSuite object
				state.currentCS = new CipherSuite(sh.cipherSuite);

				// compute secrets
				state.computeSecrets();
				// receive ChangeCipherSpec
				// receive Finished
				receiveChangeCipherSpec();
	if (SslConnectionState.debug) SslConnectionState.println("ChangeCipherSpec received");

				state.finishHandshake();
				m = readHandshake();
	if (SslConnectionState.debug) SslConnectionState.println("Received "+m);
				if (m.header.type != 20) {
					// reject connection if unexpected message
					sendAlert(AlertMessage.fatal, AlertMessage.unexpected_message);
					abort();
					throw new IOException("Unexpected message");
				}
				state.finishedReceived = true;
				// send ChangeCipherSpec
				// send Finished
				sendChangeCipherSpec();
	if (SslConnectionState.debug) SslConnectionState.println("ChangeCipherSpec sent");
	if (SslConnectionState.debug) SslConnectionState.println("cipherSpec = "+state.currentCS);
				state.finishHandshake();
				FinishedMessage f = new FinishedMessage(state, true);
				sendHandshake(20, f);
	if (SslConnectionState.debug) SslConnectionState.println("Finished sent");
			}
			state.handshakeInProgress = false;
			state.md5Handshake.init();
			state.shaHandshake.init();
		} catch (IOException e) {
			abort();
			throw e;
		}

	}
	/** Perform SSL3 handshake from server side.
	 * @throws IOException  When connection error occurs.
	 */
	public void serverInit() throws IOException {
		try {

			// enable handshake state
			state.handshakeInProgress = true;
			state.finishedReceived = false;
			// reset handshake hash
			state.md5Handshake.init(); state.shaHandshake.init();
			// read data from client
			// if data do not resemble SSL v3 record,
			// we shall try v2 hello
			if (isV2ClientHello()) {
	if (SslConnectionState.debug) SslConnectionState.println("Client is not using V3 hello");
				// create and input V2 hello
				V2ClientHello ch = new V2ClientHello(state);
				ch.input(pushbackInput);
	if (SslConnectionState.debug) SslConnectionState.println("Received "+ch);
				// if client does not support SSLv3, then we loose
				if (ch.version.major != 3) {
					abort();
					throw new IOException("Client does not support SSL3");
				}

				state.clientRandom = ch.getRandom();
				state.clientVersion = ch.version;
				serverHandshake(ch.getCipherSuites(), ch.getSessionID());

			} else {
	if (SslConnectionState.debug) SslConnectionState.println("Client is using V3 hello");
				// receive V3 hello
				Handshake m = readHandshake();
	if (SslConnectionState.debug) SslConnectionState.println("Received "+m);
				if (m.header.type != 1) {
					sendAlert(AlertMessage.fatal, AlertMessage.unexpected_message);
					abort();
					throw new IOException("Unexpected message");
				}

				ClientHello ch = (ClientHello)m.body;
				state.clientRandom = ch.random;
				state.clientVersion = ch.version;
				serverHandshake(ch.cipherSuites, ch.sessionID);
			}
		} catch (IOException e) {
			abort();
			throw e;
		}
	}
	/** Helper procedure of SSL3 handshake from server side which
	 * does not depend on the version of ClientHello.
	 * @param clientCipherSuites	Cipher suites proposed by client
	 * @param clientSessionID		Session identifier proposed by client
	 * @throws IOException  When connection error occurs.
	 */
	public void serverHandshake(short[] clientCipherSuites, SessionID clientSessionID) throws IOException {
		try {
			// enable handshake state
			state.handshakeInProgress = true;
			state.finishedReceived = false;

			boolean resume = false;
			if (state.params.resumableSessions && state.sessionCache != null) {
				if (SslConnectionState.debug) SslConnectionState.println("Checking whether "+clientSessionID+" is in cache");
				if (state.sessionCache.containsKey(clientSessionID)) {
					if (SslConnectionState.debug) SslConnectionState.println("Session in cache");
					// check whether parameters of cached session match client request
					SessionInfo sessionParams = (SessionInfo)state.sessionCache.get(clientSessionID);
					if (containsShort(clientCipherSuites, sessionParams.cipherSuite)) {
						resume = true;
						if (SslConnectionState.debug) SslConnectionState.println("Using session params "+sessionParams);
						state.setSessionParams(sessionParams);
					}
				}
			}
			// unless resuming, create a new session ID
			if (state.params.resumableSessions && !resume) state.sessionID = new SessionID(state.rng); else
			if (!resume) state.sessionID = new SessionID();

			if (!resume) {
				// choose negotiated ciphersuite from client ciphersuites
				int nego = negotiateCipherSuite(clientCipherSuites);
				if (nego == -1) {
					sendAlert(AlertMessage.fatal, AlertMessage.handshake_failure);
					abort();
					throw new IOException("Unsupported ciphersuites requested");
				}
	if(SslConnectionState.debug) SslConnectionState.println("Using ciphersuite "+Integer.toString(nego,16));

				// create and send Hello
				// create appropriate CipherSuite object
				HelloMessage h = new HelloMessage((short)nego, state.sessionID, state.rng);
				state.serverRandom = h.random;
				state.currentCS = new CipherSuite(h.cipherSuite);
				sendHandshake(2, h);
	if (SslConnectionState.debug) SslConnectionState.println("Server hello sent");

				// if certificate, then send certificate
				if (state.currentCS.serverCertType != CipherSuite.ANON) {
					// ensure server certificate set
					if (state.serverCert == null) {
						abort();
						throw new IOException("No server certificate set");
					}
					// assert certificate type match
					if (state.currentCS.serverCertType == CipherSuite.RSA &&
					!state.serverCert.getPublicKey().getAlgorithm().equals("RSA")) {
						abort();
						throw new IOException("RSA server certificate expected, " +
							state.serverCert.getPublicKey().getAlgorithm() + " present");
					}
					if (state.currentCS.serverCertType == CipherSuite.DSA &&
					!state.serverCert.getPublicKey().getAlgorithm().equals("DSA")) {
						abort();
						throw new IOException("DSA server certificate expected, " +
							state.serverCert.getPublicKey().getAlgorithm() + " present");
					}

	if (SslConnectionState.debug) SslConnectionState.println("serverCert = "+state.serverCert);
					sendHandshake(11, state.serverCert);
	if (SslConnectionState.debug) SslConnectionState.println("Server certificate sent");
				}

				// if DH key exchange, then send server_key_exchange
				if (state.currentCS.keyExchange == CipherSuite.DH) {
					// send serverKeyExchange
					ServerKeyExchange sk = new ServerKeyExchange(state.rng, state.params.dhModulus, state.params.dhGenerator, state);
					state.skx = sk;
					sendHandshake(12, sk);
	if (SslConnectionState.debug) SslConnectionState.println("Server key exchange sent");
				}

				// if RSA key exchange with a temporary key, send its public key
				if (state.currentCS.keyExchange == CipherSuite.RSA &&
				state.tempKey != null) {
					ServerKeyExchange sk = new ServerKeyExchange(state.tempKey.getPublicKey(), state);
					state.skx = sk;
					sendHandshake(12, sk);
	if (SslConnectionState.debug) SslConnectionState.println("Server key exchange sent");
				}

				// if client certificate requested, then send certificate request
				if (state.params.requestClientCert &&
				state.currentCS.serverCertType != CipherSuite.ANON) {
					sendHandshake(13,
						new CertificateRequestMessage(state.params.clientCertTypes, state.params.clientRootCAs));
				}

				// terminate hello
				// send serverHelloDone
				sendHandshake(14, new HelloDone());
	if (SslConnectionState.debug) SslConnectionState.println("ServerHelloDone sent");

				// read client certificate if asked or client key exchange
				Handshake m = readHandshake();
	if (SslConnectionState.debug) SslConnectionState.println("Received "+m);
				if (m.header.type == 11 && state.params.requestClientCert && state.currentCS.serverCertType != CipherSuite.ANON) {
					// receive Certificate
					state.clientCert = (CertificateMessage)m.body;
					if (!state.clientCert.getPublicKey().getAlgorithm().equals("RSA") &&
					!state.clientCert.getPublicKey().getAlgorithm().equals("DSA")) {
						sendAlert(AlertMessage.fatal, AlertMessage.unsupported_certificate);
						abort();
						throw new IOException("Certificate of type " +
							state.clientCert.getPublicKey().getAlgorithm() +
							" was received instead of RSA or DSA");
					}
					// receive client_key_exchange
					Handshake keyExch = readHandshake();
	if (SslConnectionState.debug) SslConnectionState.println("Received "+keyExch);
					if (keyExch.header.type != 16) {
						sendAlert(AlertMessage.fatal, AlertMessage.unexpected_message);
						abort();
						throw new IOException("Unexpected message");
					}
					ClientKeyExchange cke = (ClientKeyExchange)keyExch.body;
					// store PMS
					state.preMasterSecret = cke.preMasterSecret();
					cke.erasePMS();

					// compute master secret
					state.computeMasterSecret();

					// receive certificate_verify
					Handshake keyVerify = readHandshake();
	if (SslConnectionState.debug) SslConnectionState.println("Received "+keyVerify);
					if (keyVerify.header.type != 15) {
						sendAlert(AlertMessage.fatal, AlertMessage.unexpected_message);
						abort();
						throw new IOException("Unexpected message");
					}
				} else {
					if (m.header.type != 16) {
						sendAlert(AlertMessage.fatal, AlertMessage.unexpected_message);
						abort();
						throw new IOException("Unexpected message");
					}
					// receive client_key_exchange
					ClientKeyExchange cke = (ClientKeyExchange)m.body;
					// store PMS
					state.preMasterSecret = cke.preMasterSecret();
					cke.erasePMS();
					// compute master secret
					state.computeMasterSecret();
				}

				// compute secrets
				// receive ChangeCipherSpec
				// receive Finished
				state.computeSecrets();
				receiveChangeCipherSpec();
	if (SslConnectionState.debug) SslConnectionState.println("ChangeCipherSpec received");
				state.finishHandshake();
				m = readHandshake();
	if (SslConnectionState.debug) SslConnectionState.println("Received "+m);
				if (m.header.type != 20) {
					sendAlert(AlertMessage.fatal, AlertMessage.unexpected_message);
					abort();
					throw new IOException("Unexpected message");
				}
				state.finishedReceived = true;
				// send ChangeCipherSpec
				// send Finished
				sendChangeCipherSpec();
	if (SslConnectionState.debug) SslConnectionState.println("ChangeCipherSpec sent");
	if (SslConnectionState.debug) SslConnectionState.println("cipherSpec = "+state.currentCS);
				state.finishHandshake();
				FinishedMessage f = new FinishedMessage(state, false);
				sendHandshake(20, f);
	if (SslConnectionState.debug) SslConnectionState.println("Finished sent");
			} else {
	if (SslConnectionState.debug) SslConnectionState.println("Resuming session "+state.sessionID);
				// create and send Hello
				HelloMessage h = new HelloMessage(state.currentCS.cipherSuite, state.sessionID, state.rng);
				state.serverRandom = h.random;
				sendHandshake(2, h);
	if (SslConnectionState.debug) SslConnectionState.println("Server hello sent");

				// compute secrets
				state.computeSecrets();
				// send ChangeCipherSpec
				// send Finished
				sendChangeCipherSpec();
	if (SslConnectionState.debug) SslConnectionState.println("ChangeCipherSpec sent");
				state.finishHandshake();
				FinishedMessage f = new FinishedMessage(state, false);
				sendHandshake(20, f);
	if (SslConnectionState.debug) SslConnectionState.println("Finished sent");
				// receive ChangeCipherSpec
				// receive Finished
				receiveChangeCipherSpec();
	if (SslConnectionState.debug) SslConnectionState.println("ChangeCipherSpec received");
	if (SslConnectionState.debug) SslConnectionState.println("cipherSpec = "+state.currentCS);
				state.finishHandshake();
				Handshake m = readHandshake();
	if (SslConnectionState.debug) SslConnectionState.println("Received "+m);
				if (m.header.type != 20) {
					// reject connection if unexpected message
					sendAlert(AlertMessage.fatal, AlertMessage.unexpected_message);
					abort();
					throw new IOException("Unexpected message");
				}
				state.finishedReceived = true;
			}

			if (state.params.resumableSessions && !resume) {
				// insert session into cache
				state.cacheSession();
			}

			state.handshakeInProgress = false;
			state.md5Handshake.init();
			state.shaHandshake.init();
		} catch (IOException e) {
			abort();
			throw e;
		}
	}

	// I/O PROCEDURES

	/** Send SSL3 handshake record.
	* @param type Handshake message type
	* @param body Hello/KeyExchange/etc message
	* @throws IOException When write error occurs
	*/
	public void sendHandshake(int type, HandshakeBody body) throws IOException {
		byte[] b = ByteUtil.toBytes(new Handshake(type, body, state));
		state.md5Handshake.update(b);
		state.shaHandshake.update(b);
		state.md5Handshake.computeCurrent();
		state.shaHandshake.computeCurrent();
		sendRecord(new PlainRecord(22, b));
	}
	/** Send SSL3 alert record.
	* Sends new alert with specified severity and description
	* @param level Alert level, 1 for warning or 2 for fatal
	* @param description Description of alert condition
	* @throws IOException When write error occurs 
	*/
	public void sendAlert(int level, int description) throws IOException {
		AlertMessage m = new AlertMessage(level, description);
		sendRecord(new PlainRecord(21, ByteUtil.toBytes(m)));
	}
	/** Send SSL3 change cipher spec record. */
	public void sendChangeCipherSpec() throws IOException {
		sendRecord(new PlainRecord(20,
			ByteUtil.toBytes(new ChangeCipherSpecMessage())));
		// reset seqNum
		state.outSeqNum = 0;
		// write cipher must be enabled after ChangeCipherSpec has been sent
	if (SslConnectionState.debug) SslConnectionState.println("Enabling write cipher");
		state.enableWriteCipher();
	}
	/** Write application data to socket.
	* @param b Buffer to hold data
	* @param offset Data start offset
	* @param length Number of bytes to write
	* @throws IOException When write error occurs 
	*/
	public void writeAppData(byte[] b, int offset, int length) throws IOException {
		if (length == 0) return;
		sendRecord(new PlainRecord(23, b, offset, length));
	if (SslConnectionState.debug) SslConnectionState.println("Sent application data "+ByteUtil.toHexString(b,offset,length)+" \""+new String(b)+"\"");
	}
	/** Send SSL3 record.
	* Writes the protected record to the stream, increments sequence number
	* @param r The record to send 
	* @throws IOException When write error occurs
	*/
	public void sendRecord(PlainRecord r) throws IOException {
		new SecureRecord(r, state).output(bufferedOut);
		bufferedOut.flush();
		state.outSeqNum++;
	}
	/** Read SSL3 record.
	* Reads protected record from the stream, increments sequence number
	* @return The received record 
	* @throws IOException When read error occurs */
	public PlainRecord readRecord() throws IOException {
		SecureRecord sr = new SecureRecord(state);
		sr.input(pushbackInput);
		state.inSeqNum++;
		PlainRecord r = new PlainRecord(sr);
	if (SslConnectionState.debug) SslConnectionState.println("Received record "+r);
		return r;
	}
	/** Read SSL3 handshake message.
	* Outside a handshake, HELLO_REQUEST messages are skipped.
	* @return The received handshake message
	* @throws IOException When read error occurs 
	*/
	public Handshake readHandshake() throws IOException {
		Handshake m = new Handshake(state);
		while (true) {
			m.input(handshakeStream);
			byte[] b = ByteUtil.toBytes(m);
			state.md5Handshake.update(b);
			state.shaHandshake.update(b);
			state.md5Handshake.computeCurrent();
			state.shaHandshake.computeCurrent();
			if (state.handshakeInProgress) return m;
			if (m.header.type != 0) return m;
		}
	}
	/** Read SSL3 ChangeCipherSpec record. Resets sequence number.
	 * @throws IOException When read error occurs  */
	public void receiveChangeCipherSpec() throws IOException {
		new ChangeCipherSpecMessage().input(ccsStream);
		// reset seqNum
		state.inSeqNum = 0;
		// read cipher must be enabled after ChangeCipherSpec has been received
	if (SslConnectionState.debug) SslConnectionState.println("Enabling read cipher");
		state.enableReadCipher();
	}
	/** Close socket with waiting for close_notify set to false.
	 @throws IOException When read or write error occurs */
	public void close() throws IOException {
		close(false);
	}
	/** Close socket.
	* Sends warning close_notify alert (if not already sent) and
	* closes the underlying socket. Waits for close_notify if {@code wait} is true.
	* Secrets of the connection are erased afterwards.
	* @param wait If true, then waits for other side to send close_notify
	* @throws IOException When read or write error occurs */
	public void close(boolean wait) throws IOException {
		if (state == null) return;
		try {
			if (!state.closeSent) {
				state.closeSent = true;
				// close session. Warning, according to spec,
				// other party may resume session.
				try { sendAlert(AlertMessage.warning, AlertMessage.close_notify); } catch (IOException e) {
				}
			}
			if (wait) awaitClose();
			super.close();
		} finally {
			// erase temporary keys - cannot guarantee GC will clear them
			state.eraseSecrets();
		}
	}
	/** Returns {@code RecordInputStream} for reading decrypted data from socket 
	* @return dataStream 
	*/
	public InputStream getInputStream() {
		return dataStream;
	}
	/** Returns {@code RecordOutputStream} for writing application data to socket
	* @return RecordOutputStream 
	*/
	public OutputStream getOutputStream() {
		return new RecordOutputStream(this);
	}
	/** Process all pending (received) alerts. */
	public void processAlerts() throws IOException {
		AlertMessage alert = new AlertMessage();
		// check for alerts in buffer or in read stream
		if (alertStream.available() == 0 && pendingBytes() > 0) alertStream.getData();
		while (alertStream.available() > 0) {
	if (SslConnectionState.debug) SslConnectionState.println("Available on alertStream: "+alertStream.available());
			alert.input(alertStream);
			handleAlert(alert);
		}
	}
	public void handleAlert(AlertMessage alert) throws IOException {
		if (alert.level == AlertMessage.fatal) {
			throw new IOException("Alert: "+alert);
		} else {
	if (SslConnectionState.debug) SslConnectionState.println("Received alert "+alert);
			switch (alert.description) {
			case AlertMessage.close_notify:
				state.closed = true;
				// send close_notify back
				if (!state.closeSent) {
					try { sendAlert(AlertMessage.warning, AlertMessage.close_notify); } catch (IOException e) { };
					state.closeSent = true;
				}
				break;
			default:
				break;
			}
		}
	}
	public void processHandshakeMessages() throws IOException {
		Handshake m = new Handshake(state);
		while (handshakeStream.available() > 0) {
			m.input(handshakeStream);
			handleHandshakeMessage(m);
		}
	}
	public void handleHandshakeMessage(Handshake m) throws IOException {
		if (state.client && m.header.type == 0) {
			// server side started renegotiating
			clientInit();
		} else
		if (!state.client && m.header.type == 1) {
			// client wants to do renegotiation
			byte[] b = ByteUtil.toBytes(m);
			state.md5Handshake.update(b);
			state.shaHandshake.update(b);
			state.md5Handshake.computeCurrent();
			state.shaHandshake.computeCurrent();

			// enable handshake state
			state.handshakeInProgress = true;
			state.finishedReceived = false;

			ClientHello clientHello = (ClientHello)m.body;
			state.clientRandom = clientHello.random;
			state.clientVersion = clientHello.version;

			serverHandshake(clientHello.cipherSuites, clientHello.sessionID);
			state.renegotiated = true;
		} else {
			sendAlert(AlertMessage.fatal, AlertMessage.unexpected_message);
			abort();
			throw new IOException("Unexpected handshake message received: "+m);
		}
	}
	/** Read records until the other side has sent close_notify, processing alerts on the way. */
	public void awaitClose() throws IOException {
		PlainRecord r;
		while (true) {
			if (state.closed) return;
			r = readRecord();
			if (r.type.type == 21) {
				alertStream.append(r.fragment);
				processAlerts();
			}
		}
	}
	/** Abort the socket connection and erase all session data.
	* The session is removed, so it cannot be resumed.
	* @throws IOException When read or write error occurs
	*/
	public void abort() throws IOException {
		if (state.aborted) return;
	if (SslConnectionState.debug) SslConnectionState.println("Aborting session");
		// invalidate session
		state.removeSession();
		// erase temporary keys - cannot guarantee GC will clear them
		state.eraseSecrets();

		// close underlying socket
		super.close();
		state.aborted = true;
	}
	/** Return number of bytes available in socket's input stream, without blocking.
	* @return Number of bytes that can be read without blocking, 0 when closed or on error
	*/
	public int pendingBytes() {
		if (state.closed) return 0;
		int avail = 0;
		try {
			avail = pushbackInput.available();
		} catch (IOException e) { };
		return avail;
	}
	/** Returns server certificate
	* @return Server certificate message
	*/
	public CertificateMessage getServerCert() {
		return state.serverCert;
	}
	/** Returns client certificate
	* @return Client certificate message received or null
	*/
	public CertificateMessage getClientCert() {
		return state.clientCert;
	}
	/**
	* Returns parameters of this session. Can be used for session
	* resumption on further connects.
	* @return SessionInfo Current session parameters
	* @see SessionInfo
	*/
	public SessionInfo getSessionParams() {
		return state.getSessionParams();
	}
	/**
	* Get parameters of current ssl connection.
	* @return parameters of this ssl connection
	*/
	public SSLSettings getParams() {
		return state.params;
	}
	// HELPER PROCEDURES
	/** Helper procedure for picking up one of the client ciphersuites.
	* Choose negotiated ciphersuite from client ciphersuites.
	* @param suites Cipher suites proposed by client.
	* @return Negotiated cipher suite code. -1 if no shared ciphersuite found.
	* @throws IOException  When connection error occurs
	*/
	public int negotiateCipherSuite(short[] suites) throws IOException {
		for (int i = 0; i < suites.length; i++) {
			// for each ciphersuite client presented
			for (int j=0; j < state.params.serverCipherSuites.length; j++) {
				// try to find from supported ciphersuites
				if (suites[i] == state.params.serverCipherSuites[j]) return (suites[i]&0xFFFF);
			}
		}
		return -1;
	}
	/** Is cipher suite among supported cipher suites
	* @param suite the cipher suite to check
	* @return boolean	True if the requested cipher suite is found 
	*/
	public boolean isSupportedCipherSuite(short suite) {
		for (int j=0; j < state.params.clientCipherSuites.length; j++) {
			if (state.params.clientCipherSuites[j] == suite) return true;
		}
		return false;
	}
	/** Does the short array contain the value?
	* @param values The array to search
	* @param suite Value to search for
	* @return the result 
	*/
	public boolean containsShort(short[] values, short suite) {
		for (int i = 0; i < values.length; i++) if (values[i] == suite) return true;
		return false;
	}
	/** Check whether V2ClientHello is first data in input stream.
	* A V3 handshake record starts with 0x16; anything else is treated
	* as V2ClientHello.
	* @return boolean	True: we are reading ClientHello in version 2 format.
	* @throws IOException	When read error occurs
	*/
	public boolean isV2ClientHello() throws IOException {
		int b = pushbackInput.read();
		if (b == -1) {
			abort(); throw new IOException("End of input");
		}
		pushbackInput.unread(b);
		if (b != 0x16) return true;
		return false;
	}

	////////////////////////////////////////////////////////////////////////////////
	// Additional methods
	////////////////////////////////////////////////////////////////////////////////

	/**
	* Renegotiate the symmetric keys and change parameters of this connection.
	* @param params Parameters for this connection
	* @throws IOException When read or write error occurs
	 */
	public void renegotiate(SSLSettings params) throws IOException {
		try {
			state.setParams(params);

			// disable session id
			state.sessionID = null;
			// disable SSL2 handshake
			state.params.useV2Hello = false;

			if (!state.client) {
				// send hello request
				HelloRequest h = new HelloRequest();
				sendHandshake(0, h);
				// reset handshake hash
				state.md5Handshake.init(); state.shaHandshake.init();
				if (SslConnectionState.debug) SslConnectionState.println("Hello request sent");

				state.renegotiated = false;
				while (!state.renegotiated) {
					// input data from client to perform I/O but ignore them
					handshakeStream.getData();
				}
			} else {
				clientInit();
			}
		} catch (IOException e) {
			abort();
			throw e;
		}
	}
}
