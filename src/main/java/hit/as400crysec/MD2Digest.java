package hit.as400crysec;

public class MD2Digest extends MessageDigestBase {

	public MD2Context state;

public void init() {
	state = new MD2Context();
	digestBits = new byte[16];
	}

public void update(byte b) {
	//MD2 is not implemented, input is ignored
	}

public void computeCurrent() {
	MD2Context copy = (MD2Context) state.clone();
	System.err.println("\u0007MD2 not implemented");
	state = copy;
	}

public boolean isEqual(byte[] in) {
	System.err.println("\u0007WARNING: MD2 not implemented. The digest cannot be verified.");
	return false;
	}

public String algName() {
	return "MD2";
	}

public Object clone() {
	MD2Digest d = new MD2Digest();
	d.state = (MD2Context) state.clone();
	d.digestBits = new byte[16];
	System.arraycopy(digestBits, 0, d.digestBits, 0, 16);
	return d;
	}

}
