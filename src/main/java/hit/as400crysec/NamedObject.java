/*
 * Holds a single string name and converts it to and from bytes using the platform default charset.
 */
package hit.as400crysec;

public class NamedObject
{
    public String name = null;

    public String getName()
    { return name; }

    public void setName(String name)
    { this.name = name; }

    /**
     * Compares names only; a null name here throws NullPointerException.
     */
    public boolean equals( NamedObject o )
    {
    	return name.equals(o.getName());
    }

    public void initialize(byte[] buffer)
        throws CertificateParseException
    {
        name = new String(buffer);
    }

    public byte[] save()
        throws CertificateParseException
    {
        return name.getBytes();
    }
}
