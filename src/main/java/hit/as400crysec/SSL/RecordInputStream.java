/*
 * Buffers the fragments of SSL records for one content type and hands them to callers as an
 * InputStream. The socket keeps one instance for each of the change_cipher_spec, alert, handshake
 * and application data types. A read on any of them pulls records through getData, which appends
 * each fragment to the stream for its type and then has the socket react to alerts, handshake
 * messages or records that arrive out of order. Each stream's unread bytes lie in buffer from
 * readOffset onward, and available counts them.
 */
package hit.as400crysec.SSL;

import java.io.IOException;
import java.io.InputStream;

public class RecordInputStream extends InputStream {

	public SSLSocket        socket;
	public int              available;
    public byte[]           buffer;
    public int              readOffset;
	public int              contentType;
    
    public RecordInputStream(SSLSocket socket, int contentType) {
        this.socket = socket;
        available = 0;
        readOffset = 0;
        buffer = new byte[0];
		this.contentType = contentType;
    }
    
	@Override
	public int read(byte data[], int off, int len) throws IOException {
	
		try {
			// A fetched record may belong to another content type's stream, so fetching repeats
			// until this stream holds bytes or the connection closes.
			while (available == 0 && !socket.state.closed) {
				getData();
				// Once no handshake is running, everything the socket already holds is also
				// drained, so every stream is filled before this one is checked again.
				if (!socket.state.handshakeInProgress) {
					// keep reading while records are still pending
					while (socket.pendingBytes() > 0) {
						getData();
					}
				}
			} 
			// connection closed and no buffered data left
			if (available == 0 && socket.state.closed) {
				return -1;
			}
	
			// The read returns at most what is buffered and never waits for more: with 5 bytes
			// available and len 10, 5 bytes are copied and returned.
			if (len > available) {
				len = available;
			}
			System.arraycopy(buffer, readOffset, data, off, len);
	
			readOffset += len;
			available -= len;
			return len;
		} catch (IOException e) {
			socket.abort();
			throw e;
		}
	}

	@Override
	public int read() throws IOException {
		byte data[] = new byte[1];
		int ret = read(data, 0, 1);
		if (ret == -1) {
			return -1;
		}
		// Masking gives 0 to 255, so a byte 0xFF returns 255 and is not mistaken for the -1
		// end-of-stream value.
		return (data[0] & 0xFF);
	}

    public void getData() throws IOException {
	
		try {
			PlainRecord r = socket.readRecord();
	
			// append fragment data to the stream for its content type
			RecordInputStream stream;
			switch (r.type.type) { 
			case 20: // change_cipher_spec
				stream = socket.ccsStream;
				break;
			case 21: // alert
				stream = socket.alertStream;
				break;
			case 22: // handshake
				stream = socket.handshakeStream;
				break;
			case 23: // application data
				stream = socket.dataStream;
				break;
			default:
				socket.sendAlert(AlertMessage.fatal, AlertMessage.unexpected_message);
				socket.abort();
				throw new IOException("Invalid content type "+r.type.type);
			}
	
			stream.append(r.fragment);
	
			// handle data based on content type
			if (r.type.type == 21) {
				socket.processAlerts();
			} else if (r.type.type == 22 && !socket.state.handshakeInProgress) {
				socket.processHandshakeMessages();
			} else if (r.type.type == 20 && !socket.state.handshakeInProgress) {
				socket.sendAlert(AlertMessage.fatal, AlertMessage.unexpected_message);
				socket.abort();
				throw new IOException("Unexpected change_cipher_spec received");
			} else if (r.type.type == 23 && !socket.state.finishedReceived) {
				socket.sendAlert(AlertMessage.fatal, AlertMessage.unexpected_message);
				socket.abort();
				throw new IOException("Application data received before finished");
			}
		} catch (IOException e) {
			socket.abort();
			throw e;
		}
	}

	@Override
	public int available() throws IOException {
	
		if (!socket.state.handshakeInProgress) {
			// keep reading while records are still pending
			while (socket.pendingBytes() > 0) {
				getData();
			}
		}
		return available;
	}

	/**
	 * The unread tail and the new fragment are copied into one fresh array that starts at offset
	 * 0: 3 unread bytes at offset 5 plus a 4-byte fragment give a 7-byte buffer with available 7.
	 */
	public void append(byte[] b) {
		byte nb[] = new byte[available+b.length];
		System.arraycopy(buffer, readOffset, nb, 0, available);
		System.arraycopy(b, 0, nb, available, b.length);
		buffer = nb;
		readOffset = 0;
		available = buffer.length;
	}
}
