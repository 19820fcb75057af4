package hit.as400crysec.math;

import hit.as400crysec.SecureRandomBase;

import java.math.BigInteger;

/**
 * Random primes for DiffieHellman.
 */
public class PrimeGenerator
{
    /**
     * @return a probable prime of exactly the given number of bits, drawn from rng
     */
    public static BigInteger generatePrime( int bits, SecureRandomBase rng )
    {
        return BigInteger.probablePrime( bits, rng );
    }
}
