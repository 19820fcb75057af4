/*
 * Generates pseudo-random bytes from a 16-byte state, which each seed call replaces with the MD5
 * digest of the old state and the seed material. Output comes from MD5 digests of the state plus
 * an incrementing counter that seeding never resets.
 */
package hit.as400crysec;

import java.util.Date;

public class HashRandom
    extends hit.as400crysec.SecureRandomBase
{
    public byte[] state = new byte[16];
    public byte[] output;
    public int counter = 0;
    public int outputPos = 0;

    public HashRandom()
    {
	output = new byte[0];
    }

    public synchronized void seed(byte[] seed)
    {
	MD5Digest hash = new MD5Digest();
	hash.update(state);
	hash.update(seed);
	hash.computeCurrent();
	state = hash.digestBits;
	// Buffered output from the old state is dropped, so the next byte comes from the new state.
	outputPos = 0;
	output = new byte[0];
    }

    public synchronized void seed(Object seed)
    {
	MD5Digest hash = new MD5Digest();
	hash.update(state);
	hash.update(seed.hashCode());
	hash.update(seed.toString());
	hash.computeCurrent();
	state = hash.digestBits;
	outputPos = 0;
	output = new byte[0];
    }

    public synchronized void seed()
    {
	seed(new Date());
	EntropySource entropy = new EntropySource();
	byte[] seed = new byte[1];
	for (int i = 0; i < 64; i++)
	{
	    seed[0] = entropy.randomByte();
	    seed(seed);
	}
	outputPos = 0;
	output = new byte[0];
    }

    public synchronized byte randomByte()
    {
	// An empty buffer, as after construction or seeding, forces a refill here.
	if (outputPos == output.length)
	{
	    // Refill the output from the hash of the state and the counter
	    MD5Digest hash = new MD5Digest();
	    hash.update(state);
	    hash.update(counter++);
	    hash.computeCurrent();
	    output = hash.digestBits;
	    outputPos = 0;
	}

	return output[outputPos++];
    }

    public synchronized byte[] randomBytes(byte[] bytes)
    {
	for (int i = 0; i < bytes.length; i++)
	{
	    MD5Digest hash = new MD5Digest();
	    hash.update(state);
	    hash.update(counter++);
	    hash.computeCurrent();
	    // Only the first digest byte is used, so n bytes cost n hashes.
	    bytes[i] = hash.digestBits[0];
	}
	return bytes;
    }
}
