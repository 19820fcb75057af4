/*
 * A checked exception for SSL protocol errors, with an optional reason message.
 */
package hit.as400crysec.SSL;

/**
 * An SSL protocol error.
 */

public class SSLProtocolException extends Exception {
    public SSLProtocolException() {}
    public SSLProtocolException(String reason) {
        super(reason);
    }
}
