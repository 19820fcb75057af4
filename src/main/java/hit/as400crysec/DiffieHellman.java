package hit.as400crysec;

import hit.as400crysec.math.PrimeGenerator;

import java.math.BigInteger;

public class DiffieHellman
{
    public BigInteger prime;
    public BigInteger generator;
    public BigInteger publicValue;
    public BigInteger privateKey;
    private static BigInteger one = BigInteger.valueOf(1);

    /**
    * Constructs a new DH key set, using a given random number generator
    * @param rng random number generator
    * @param bits maximum value bit count
    */
    public DiffieHellman(SecureRandomBase rng, int bits)
	throws IllegalArgumentException
    {
	// Repeats until p = 2q + 1 passes the primality test, with q taken from generatePrime.
	do {
	    prime = PrimeGenerator.generatePrime(bits, rng);
	    prime = prime.shiftLeft(1).add(one); // 2q + 1
	} while (!prime.isProbablePrime(100));

	// 4 is a square mod p, so when q is prime it generates the subgroup of order q.
	generator = BigInteger.valueOf(4);

	// Draws x until 1 < x < p and g^x mod p is not 1.
	while (true)
	{
	    // Generate a pseudo-random private value 
	    privateKey = new BigInteger(bits, rng);
	    // Check for value's range
	    if (privateKey.compareTo(one) <= 0 ||
		privateKey.compareTo(prime) >= 0)

		// Keep generating...
		continue;

	    // Okay, we can compute the public value, (g^x) mod p
	    publicValue = generator.modPow(privateKey, prime);

	    // Sanity check
	    if (!publicValue.equals(one))
		break;
	}
    }

    /**
     * Uses the given p and g. x is drawn with as many bits as p and retried until it is in range.
     */
    public DiffieHellman(BigInteger prime, BigInteger generator,
	SecureRandomBase rnd)
    {
	this.prime = prime;
	this.generator = generator;
	while (true)
	{
	    // Generate a pseudo-random private value
	    privateKey = new BigInteger(prime.bitLength(), rnd);

	    // Check for value's range
	    if (privateKey.compareTo(one) <= 0 ||
		privateKey.compareTo(prime) >= 0)
		
		// Keep generating...
		continue;

	    // Okay, we can compute the public value, (g^x) mod p
	    publicValue = generator.modPow(privateKey, prime);

	    // Sanity check
	    if (!publicValue.equals(one))
		break;
	}
    }

    public BigInteger getPrime()
    {
	return prime;
    }

    public BigInteger getGen()
    {
	return generator;
    }

    public BigInteger myValue()
    {
	return publicValue;
    }

    public BigInteger getKey(BigInteger otherValue)
    {
	// Shared secret: both sides arrive at g^(xy) mod p.
	return otherValue.modPow(privateKey, prime);

    }

    public String toString()
    {
	return "p = " + prime + ", g = " + generator + ", x = " + privateKey +
	    ", gx = " + publicValue;
    }
}
