package hit.as400crysec;

import java.security.SecureRandom;

/**
 * Seed bytes for HashRandom, taken from the JDK's SecureRandom.
 */
public class EntropySource
{
    public static final SecureRandom source = new SecureRandom();

    public byte randomByte()
    {
        byte[] b = new byte[1];
        source.nextBytes( b );
        return b[0];
    }
}
