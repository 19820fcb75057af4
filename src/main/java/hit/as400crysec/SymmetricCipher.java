/*
 * Stream-style keyed cipher: a block size of one lets any length pass the block checks, and
 * setting a new key re-runs initialize.
 */
package hit.as400crysec;

import java.security.Key;

abstract public class SymmetricCipher extends KeyedCipher
{

	public SymmetricCipher()
		throws CryptoException
    {}

    public int blockSize()
    { return 1; }

    public void setKey( Key key )
    {
        // The same key instance skips re-initialization.
        if( key == getKey() ) return;
        super.setKey( key );
		// CipherException is rethrown as IllegalArgumentException.
		try { initialize(); } catch( CipherException e ) { throw new IllegalArgumentException( e.toString() ); }
    }

}
