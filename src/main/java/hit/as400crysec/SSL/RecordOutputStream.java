/*
 * Sends application data through the socket as SSL records, splitting each write into chunks of at
 * most maxFragmentSize bytes. A failure aborts the socket and rethrows.
 */
package hit.as400crysec.SSL;

import java.io.IOException;
import java.io.OutputStream;

public class RecordOutputStream extends OutputStream {

	public SSLSocket socket;
	public final int maxFragmentSize = 16384;

	public RecordOutputStream(SSLSocket socket) {
		this.socket = socket;
	}
	
	@Override
	public synchronized void write(int data) throws IOException {
            byte b[] = new byte[1];
            b[0] = (byte) data;
            write(b, 0, 1);
	}

	@Override
	public synchronized void write(byte[] data, int offset, int length) throws IOException {

		try {
			int sendLength, pos = offset;
			// Subtracting the full fragment size ends the loop after the last short chunk: 40000
			// bytes go out as 16384, 16384 and 7232.
			while (length > 0) { // split overly long data into fragments
				sendLength = (length < maxFragmentSize) ? length : maxFragmentSize;
				socket.writeAppData(data, pos, sendLength);
				length -= maxFragmentSize;
				pos += maxFragmentSize;
			}
		} catch (IOException e) {
			socket.abort();
			throw e;
		}
	}
}
