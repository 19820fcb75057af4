package hit.as400sql;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * sends datagram packages to a remote server
 * package layout (big endian):
 *     int length;
 *     long time;
 *     long sequenceNumber;
 *     int type;
 *     ...
 */
public class RemoteMonitor {
    public static int TYPE_NEW_CONNECTION = 1;
    public static int TYPE_CLOSE_CONNECTION = 2;
    public static int TYPE_EXECUTED_SQL = 3;
    public static long sequenceNumber = 0;
    public static long startTime = new java.util.Date().getTime();
    public static java.net.DatagramSocket socket = null;
    public static java.net.DatagramPacket packet = null;
    public static synchronized boolean connected () {
        return socket != null;
    }
    /**
     * Returns false without change when already connected or when the address is empty. The
     * address is split at the first colon into host and port. Any failure resets socket to null
     * before rethrowing, so connect can be tried again.
     */
    public static synchronized boolean connect (java.lang.String address) throws java.lang.Exception {
        if (socket != null || address == null || address.length() == 0)
            return false;
        try {
            int pos = address.indexOf(":");
            if (pos < 0)
                throw new java.lang.Exception("invalid remote monitor adress (valid format <address>:<port>)");
            int port = java.lang.Integer.parseInt(address.substring(pos + 1));
            if (port < 0)
                throw new java.lang.Exception("invalid port number: " + port);
            java.lang.String ad = address.substring(0, pos);
            socket = new java.net.DatagramSocket();
            java.net.InetAddress ia = java.net.InetAddress.getByName(ad);
            socket.connect(ia, port);
            // Placeholder only. send replaces its data before each packet.
            packet = new java.net.DatagramPacket(new byte[1], 1, ia, port); // dummy packet change for each time send
            return true;
        } catch (java.lang.Exception ex) { socket = null; throw ex; }
    }

    /**
     * send the message packet
     * @param connection hit.as400sql.As400Connection
     * @param type TYPE_NEW_CONNECTION, TYPE_CLOSE_CONNECTION or TYPE_EXECUTED_SQL
     */
    public static synchronized void send (hit.as400sql.As400Connection connection, int type) {
        if (socket == null)
            return;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The fixed part is 4+8+8+4+4+8+8+8 = 52 bytes, the length field included. TYPE_NEW_CONNECTION
            // adds a 4-byte length and the library bytes, so libraries "A B" give 52 + 4 + 3 = 59.
            int size = 4 + 8 + 8 + 4 + 4 + 8 + 8 + 8; // common 52
            byte[] libs = null;
            if (type == TYPE_NEW_CONNECTION) {
                // Trimmed, then encoded in the platform default charset.
                libs = connection.libraries.trim().getBytes();
                size += 4 + libs.length;
            }
            dos.writeInt(size); // 00: length
            dos.writeLong(startTime); // 04(00): java.util.Date long number
            // Shared across connections. The post-increment means the first packet carries 0.
            dos.writeLong(sequenceNumber++); // 12(08): sequence number (as long)
            dos.writeInt(type); // 20(16): type (int)

            dos.writeInt(AS400Connection.getOpenCount()); // 24(20): number of concurrently open AS400Connections (static variable)
            dos.writeLong(connection.connectionId); // 28(24): unique connection id (long)
            // 36(32): statement sequence of all connections (long)
            dos.writeLong(AS400Connection.getSequence());
            // 44(40): operation count of this connection (long). For TYPE_NEW_CONNECTION the library length
            // follows at 52 and the bytes at 56.
            dos.writeLong(connection.getOperationCount());
            if (type == TYPE_NEW_CONNECTION) {
                dos.writeInt(libs.length);
                dos.write(libs, 0, libs.length);
            }
            dos.flush();
            byte[] buffer = baos.toByteArray();
            packet.setData(buffer, 0, buffer.length);
            socket.send(packet); // UDP, delivery is not guaranteed
        } catch (java.lang.Exception ex) {
            // Failures are only logged and the packet is dropped. A failure after the header was
            // written leaves the sequence number advanced.
            java.sql.DriverManager.println("[hitas400] send() exception: " + ex);
        }
    }
}
