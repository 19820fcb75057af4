/*
 * Holds an RsaKey; performOp prints a warning to standard error and returns zero for any input.
 */
package hit.as400crysec;

import java.math.BigInteger;

public class RsaOperation {

	public RsaKey key;

public RsaOperation(RsaKey k) {
	key = k;
	}

public BigInteger performOp(BigInteger in) {
	System.err.println("\nWarning: RSA not implemented.\n");
	return new BigInteger("0"); 
	}

}
