/*
 * Holds the parts of an X.500 distinguished name as strings and converts them to and from the
 * ASN.1 bytes cached in encoded. input keeps the exact bytes it read and fills the fields through
 * setAttribute; encode builds fresh bytes from the fields. Each setter clears encoded, so the next
 * output or length call rebuilds it, while bytes kept by input are written back unchanged until a
 * field is set.
 */
package hit.as400crysec;

import hit.as400crysec.ASN1.ASN1Header;
import hit.as400crysec.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DN class
 */
public class DistinguishedName extends NamedObject  implements StreamableData
{
	
	/**
	 * Maps to the common-name arc 6 of the attribute-type prefix; the common name itself lives in
	 * the inherited name field.
	 */
	public String countryName;
	public String stateName;
	public String localityName;
	public String organizationName;
	public String orgUnitName;
	public String email;

	/**
	 * Cached DER-style encoding; null means it must be rebuilt by encode before use.
	 */
	public byte[] encoded;

	public void input( InputStream in ) throws java.io.IOException
	{
		ASN1Header h = new ASN1Header();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		h.input( in );
		h.output( bo );
		bo.write( h.readBody( in ) );
		encoded = bo.toByteArray();
		// Walks a copy of the stored bytes so the caller's stream is read only once.
		ByteArrayInputStream b = new ByteArrayInputStream( encoded );
		while( b.available() > 0 )
		{
			h.input( b );
			// Only the header is consumed for a non-identifier element, so the next pass reads the
			// element's contents and the loop descends into nested sets and sequences.
			if( h.tag != ASN1Header.OBJECT_IDENTIFIER ) continue;
			int[] id = ASN1Utils.inputASN1ObjectID( h, b );
			h.input( b );
			if( h.tag != ASN1Header.PRINTABLE_STRING && h.tag != ASN1Header.IA5STRING && h.tag != ASN1Header.T61STRING )
			{
				// Values in an unsupported string type are skipped whole so the walk stays aligned
				// on the next element.
				h.skipBody( b );
				continue;
			}
			setAttribute( id, ASN1Utils.inputASN1String( h, b ) );
		}
	}

	public void setAttribute( int[] id, String value )
	{
		// The arc just after the prefix selects the field, so id = prefix + [10] sets
		// organizationName; unknown arcs are ignored.
		if( ASN1Utils.isPrefix( ASN1Utils.attrTypeID, id ) )
			switch( id[ASN1Utils.attrTypeID.length] )
			{
				case 3: super.name = value; break;
				case 6: countryName = value; break;
				case 7: localityName = value; break;
				case 8: stateName = value; break;
				case 10: organizationName = value; break;
				case 11: orgUnitName = value; break;
			}
		else if( ASN1Utils.isPrefix( ASN1Utils.pkcsID, id ) )
			if( id[ASN1Utils.pkcsID.length] == 9 )
				if( id[ASN1Utils.pkcsID.length + 1] == 1 ) email = value;
	}

	public void output( OutputStream out ) throws java.io.IOException
	{
		// Lazily builds the encoding so output after any setter reflects the current fields.
		if( encoded == null ) encode();
		out.write( encoded );
	}

	public void encode()
	{
		try
		{
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// Fields are written in this fixed order and null ones are left out, so an empty name
			// yields just an empty outer structure.
			encodeAttribute( super.name, 3, b );
			encodeAttribute( countryName, 6, b );
			encodeAttribute( localityName, 7, b );
			encodeAttribute( stateName, 8, b );
			encodeAttribute( organizationName, 10, b );
			encodeAttribute( orgUnitName, 11, b );
			encodePkcsAttribute( email, 1, b );
			byte[] d = b.toByteArray();
			ASN1Utils.structHeader( d.length ).output( bo );
			bo.write( d );
			encoded = bo.toByteArray();
		}
		catch( java.io.IOException e ){}
	}

	public void encodeAttribute( String value, int id, OutputStream out )
		throws java.io.IOException
	{
		if( value == null ) return;
		// Builds the full identifier by appending one arc, e.g. id 6 gives prefix + [6].
		int[] attrID = new int[ASN1Utils.attrTypeID.length + 1];
		System.arraycopy( ASN1Utils.attrTypeID, 0, attrID, 0, attrID.length - 1 );
		attrID[attrID.length - 1] = id;
		encodeAttributeValue( value, attrID, out );
	}

	public void encodePkcsAttribute( String value, int id, OutputStream out )
		throws java.io.IOException
	{
		if( value == null ) return;
		int[] attrID = new int[ASN1Utils.pkcsID.length + 2];
		System.arraycopy( ASN1Utils.pkcsID, 0, attrID, 0, attrID.length - 2 );
		attrID[attrID.length - 2] = 9;
		attrID[attrID.length - 1] = id;
		encodeAttributeValue( value, attrID, out );
	}

	public void encodeAttributeValue( String value, int[] attrID, OutputStream out )
		throws java.io.IOException
	{
		if( value == null ) return;
		ASN1Header ha = ASN1Utils.objectIDHeader( attrID );
		ASN1Header hb = ASN1Utils.IA5StringHeader( value );
		ASN1Header hc = ASN1Utils.structHeader( ha.totalLength() +
			hb.totalLength() );
		// Each attribute is a set holding one structure of identifier then string, so the set
		// header's length is the structure's total length.
		ASN1Utils.setHeader( hc.totalLength() ).output( out );
		hc.output( out );
		ha.output( out );
		ASN1Utils.outputASN1ObjectID( attrID, out );
		hb.output( out );
		ByteUtil.outputString( value, out );
	}

	public int length()
	{
		if( encoded == null ) encode();
		return encoded.length;
	}

	/**
	 * Parts appear in the order C, SP, L, O, OU, CN, Email, each with a trailing space; with no
	 * fields set the result is empty.
	 */
	public String toString()
	{
		StringBuffer b = new StringBuffer();
		if( countryName != null )
			b.append( "C=" + countryName + " " );
		if( stateName != null )
			b.append( "SP=" + stateName + " " );
		if( localityName != null )
			b.append( "L=" + localityName + " " );
		if( organizationName != null )
			b.append( "O=" + organizationName + " " );
		if( orgUnitName != null )
			b.append( "OU=" + orgUnitName + " " );
		if( super.name != null ) b.append( "CN=" + super.name + " " );
		if( email != null ) b.append( "Email=" + email + " " );
		return b.toString();
	}

	public void setName( String name )
	{
		super.setName( name );
		// The inherited name is part of the encoding, so the cache must be dropped here too.
		encoded = null;
	}

	public String getCountryName()
	{
		return countryName;
	}

	public void setCountryName( String countryName )
	{
		this.countryName = countryName;
		encoded = null;
	}



	public String getStateName()
	{
		return stateName;
	}

	public void setStateName( String stateName )
	{
		this.stateName = stateName;
		encoded = null;
	}

	public String getLocalityName()
	{
		return localityName;
	}

	public void setLocalityName( String localityName )
	{
		this.localityName = localityName;
		encoded = null;
	}


	public String getOrganizationName()
	{
		return organizationName;
	}

	public void setOrganizationName( String organizationName )
	{
		this.organizationName = organizationName;
		encoded = null;
	}

	public String getOrgUnitName()
	{
		return orgUnitName;
	}

	public void setOrgUnitName( String orgUnitName )
	{
		this.orgUnitName = orgUnitName;
		encoded = null;
	}


	public String getEmail()
	{
		return email;
	}

	public void setEmail( String email )
	{
		this.email = email;
		encoded = null;
	}

}
