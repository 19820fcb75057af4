/*
 * Holds MD2 working data: a 16-byte state, checksum and buffer plus a count, all zero at
 * construction; clone copies the arrays into new ones instead of sharing them.
 */
package hit.as400crysec;

public class MD2Context {
	public byte[] state;
	public byte[] checksum;
	public int count;
	public byte[] buffer;

public MD2Context() {
	state = new byte[16];
	checksum = new byte[16];
	ByteUtil.setArray(state, (byte) 0);
	ByteUtil.setArray(checksum, (byte) 0);
	count = 0;
	buffer = new byte[16];
	return;
	}

public Object clone() {
	MD2Context c = new MD2Context();
	c.count = count;
	System.arraycopy(state, 0, c.state, 0, 16);
	System.arraycopy(checksum, 0, c.checksum, 0, 16);
	System.arraycopy(buffer, 0, c.buffer, 0, 16);
	return c;
	}

}
