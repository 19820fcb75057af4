/*
 * Keeps one key for both directions. setKey stores the key as both the PaddedCipher encryption and
 * decryption key, and each per-direction setter and getter routes through setKey or getKey.
 * generateKeys forwards to generateKey.
 */
package hit.as400crysec;

import java.security.Key;

abstract public class KeyedCipher extends PaddedCipher
{

	public KeyedCipher()
		throws CryptoException
    {}

    public void setKey( Key key )
    {
        // These calls go to the PaddedCipher setters explicitly; the overrides below call setKey,
        // so unqualified calls would recurse without end.
        super.setEncryptionKey( key );
        super.setDecryptionKey( key );
    }

    public Key getKey()
    { return super.getEncryptionKey(); }

    public void setEncryptionKey( Key encryptionKey )
    { setKey( encryptionKey ); }

    public void setDecryptionKey( Key decryptionKey )
    { setKey( decryptionKey ); }

    public Key getEncryptionKey()
    { return getKey(); }

    public Key getDecryptionKey()
    { return getKey(); }

    abstract public void generateKey( SecureRandomBase rand, int keySize );

    public void generateKeys( SecureRandomBase rand, int keySize )
    { generateKey( rand, keySize ); }

}
