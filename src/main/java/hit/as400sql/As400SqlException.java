/*
 * Builds the driver's SQLExceptions: plain-message forms, forms with an SQLState and optional
 * vendor code, and wrappers that map IOException to SQLState 58030 and NumberFormatException to
 * 07006. Vendor code -99999 is used wherever no code is passed.
 */
package hit.as400sql;

import java.io.IOException;
import java.sql.SQLException;

/**
 * error handling class, that has a constructor for SQLException
 * and a constructor for custom error code/message.
 *
 */
public class As400SqlException extends SQLException
{

  public As400SqlException()
  {
  	super( "Error" );
  }

  public As400SqlException( String errorText)
  {
  	// A null text becomes UNKNOWN, so the message is never null.
  	super ( (errorText == null)
  	            ? "UNKNOWN"
  	            : errorText );
  }

  public As400SqlException( String desc, String sqlState)
  {
  	super( desc, sqlState, -99999 );
  }

  public As400SqlException( String desc, String sqlState, int errorCode)
  {
  	super( desc, sqlState, errorCode );
  }

  public As400SqlException( IOException e)
  {
  	super( "I/O exception while talking to the server, " + e.toString(),
  	            "58030",
  	            -99999 );
  }

  public As400SqlException( NumberFormatException e)
  {
  	super( "Data conversion exception, " + e.toString(),
  	            "07006",
  	            -99999 );
  }
}
