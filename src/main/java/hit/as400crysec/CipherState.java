/*
 * Holds a cipher's mutable working data: offset, round count, state words, byte buffer and
 * expanded key.
 */
package hit.as400crysec;

public class CipherState

{
	public int offset;
	public int rounds;
	public int[] state;
	public byte[] buffer;
	public int[] expandedKey;

	public CipherState()
	{
	}

	/**
	 * Copies every array into a fresh one, so the clone shares nothing with this object; all three
	 * arrays must be non-null.
	 */
	@Override
  	public Object clone()
	{
		CipherState o = new CipherState();
		o.offset = offset;
		o.rounds = rounds;
		o.state = new int[state.length];
		o.buffer = new byte[buffer.length];
		o.expandedKey = new int[expandedKey.length];
		System.arraycopy(state, 0, o.state, 0, state.length);
		System.arraycopy(buffer, 0, o.buffer, 0, buffer.length);
		System.arraycopy(expandedKey, 0, o.expandedKey, 0, expandedKey.length);
		return o;
	}
}
