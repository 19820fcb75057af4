/*
 * RSA public key that uses RsaKey's two-INTEGER encoding unchanged and only reports itself as
 * public.
 */
package hit.as400crysec;

import java.math.BigInteger;
import java.security.PublicKey;

public class RsaPublicKey extends RsaKey implements PublicKey {

public RsaPublicKey(byte[] in) {
	super(in);
	}

public RsaPublicKey(BigInteger m, BigInteger e) {
	super(m, e);
	}

public RsaPublicKey() {
	super();
	}

public boolean isPublic() {
	return true;
	}

}
