/*
 * Turns a 14-character key of the form XXXX-XXXX-XXXX into twelve base-36 digits, undoes a fixed
 * position shuffle and a chained substitution, then checks a mode-dependent sum and a check digit
 * before reading an expiry date, a product code and a connection limit from fixed positions.
 * getLicenseInfo reports those fields in a Hashtable, while verifyLicense compares them with a
 * requested product and connection count and returns a reason string on failure. hasLicense runs
 * verifyLicense over a list of keys. Both decoding paths call Normalizza, then DeCript (which
 * calls DeCripChar), and change the char array they are given in place.
 */
package hit.license;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/**
	Decodes and validates license keys; used by LicenseManager.
 */
public class LicenseValidator {
  /**
   * One entry per base-36 digit value 0..35; the static block fills it so that
   * decodeTable[encodeTable[i]] == i for each i.
   */
  public static final char[] encodeTable= new char[36];
  public static final char[] decodeTable= new char[36];
  /**
   * A permutation of the twelve digit positions; unshuffleTable is filled as its inverse, so
   * unshuffleTable[shuffleTable[i]] == i.
   */
  public static final char[] shuffleTable= new char[12];
  public static final char[] unshuffleTable= new char[12];

  /**
   * Runs once at class load, before any method can read the tables. Every encode entry is written
   * together with the matching decode entry, so each pair of tables stays mutually inverse;
   * changing one value means changing its partner too.
   */
  static
  {
		//These are the char tables used to encrypt/decrypt the digits
		//0-9A-Z
    encodeTable[0]= 27;
    decodeTable[27]= 0;
    encodeTable[1]= 5;
    decodeTable[5]= 1;
    encodeTable[2]= 20;
    decodeTable[20]= 2;
    encodeTable[3]= 3;
    decodeTable[3]= 3;
    encodeTable[4]= 4;
    decodeTable[4]= 4;
    encodeTable[5]= 10;
    decodeTable[10]= 5;
    encodeTable[6]= 22;
    decodeTable[22]= 6;
    encodeTable[7]= 18;
    decodeTable[18]= 7;
    encodeTable[8]= 15;
    decodeTable[15]= 8;
    encodeTable[9]= 26;
    decodeTable[26]= 9;
    encodeTable[10]= 16;
    decodeTable[16]= 10;
    encodeTable[11]= 11;
    decodeTable[11]= 11;
    encodeTable[12]= 28;
    decodeTable[28]= 12;
    encodeTable[13]= 24;
    decodeTable[24]= 13;
    encodeTable[14]= 6;
    decodeTable[6]= 14;
    encodeTable[15]= 21;
    decodeTable[21]= 15;
    encodeTable[16]= 1;
    decodeTable[1]= 16;
    encodeTable[17]= 25;
    decodeTable[25]= 17;
    encodeTable[18]= 19;
    decodeTable[19]= 18;
    encodeTable[19]= 13;
    decodeTable[13]= 19;
    encodeTable[20]= 31;
    decodeTable[31]= 20;
    encodeTable[21]= 9;
    decodeTable[9]= 21;
    encodeTable[22]= 33;
    decodeTable[33]= 22;
    encodeTable[23]= 35;
    decodeTable[35]= 23;
    encodeTable[24]= 34;
    decodeTable[34]= 24;
    encodeTable[25]= 0;
    decodeTable[0]= 25;
    encodeTable[26]= 14;
    decodeTable[14]= 26;
    encodeTable[27]= 23;
    decodeTable[23]= 27;
    encodeTable[28]= 7;
    decodeTable[7]= 28;
    encodeTable[29]= 8;
    decodeTable[8]= 29;
    encodeTable[30]= 30;
    decodeTable[30]= 30;
    encodeTable[31]= 2;
    decodeTable[2]= 31;
    encodeTable[32]= 32;
    decodeTable[32]= 32;
    encodeTable[33]= 29;
    decodeTable[29]= 33;
    encodeTable[34]= 12;
    decodeTable[12]= 34;
    encodeTable[35]= 17;
    decodeTable[17]= 35;

		//Table used to shuffle the 12 digits
    shuffleTable[0]= 3;
    unshuffleTable[3]= 0;
    shuffleTable[1]= 5;
    unshuffleTable[5]= 1;
    shuffleTable[2]= 11;
    unshuffleTable[11]= 2;
    shuffleTable[3]= 9;
    unshuffleTable[9]= 3;
    shuffleTable[4]= 6;
    unshuffleTable[6]= 4;
    shuffleTable[5]= 1;
    unshuffleTable[1]= 5;
    shuffleTable[6]= 10;
    unshuffleTable[10]= 6;
    shuffleTable[7]= 7;
    unshuffleTable[7]= 7;
    shuffleTable[8]= 0;
    unshuffleTable[0]= 8;
    shuffleTable[9]= 4;
    unshuffleTable[4]= 9;
    shuffleTable[10]= 2;
    unshuffleTable[2]= 10;
    shuffleTable[11]= 8;
    unshuffleTable[8]= 11;
  }

  /**
		Deciphers a digit against the digit it was chained to.
		@return A digit
	 */
  public static synchronized char DeCripChar(char c, char primo) {
    // Takes the difference of the two digit values modulo 36 and uses it as a decodeTable index.
    // For example, c=5 and primo=10 give (36+5-10)%36 = 31. With inputs in 0..35 the sum is at
    // least 1, so the index stays within 0..35.
    int epa= (36+c-primo) % 36;
    if (epa < 0) {
      epa=-epa;
    }
    return decodeTable[epa];
  }

  /**
   * Reverses the encoding of a 12-digit array in place and returns that same array: it first
   * restores positions through unshuffleTable, then deciphers groups 3, 2 and 1 (three digits
   * each) against the group before them. Group 0, positions 0..2, is unshuffled but never
   * deciphered.
   */
  public static char[] DeCript(char []epa) {
    int hRhi =4;
    char aEpe[] =new char[epa.length];
    // A snapshot is needed because the unshuffle loop overwrites epa while it still reads from
    // other positions of the original order.
    System.arraycopy(epa, 0, aEpe, 0, epa.length);

    /* unshuffle */
    for (int i= 0; i <epa.length; i++) {
      epa[i]=aEpe[unshuffleTable[i]];
    }

    // Goes from the last group down to group 1 so that each group is deciphered against the
    // still-enciphered digits of the previous group. Going upward would decode group hx-1 first
    // and feed the wrong key into group hx.
    for (int hx= hRhi - 1; hx > 0; hx--) {
      for (int hi= 0; hi < 3; hi++) {
        // For hx=2 and hi=1, digit 7 is deciphered against digit 4; hx=1 pairs positions 3..5 with
        // 0..2.
        int len= hx * 3 + hi;
        int l= (hx - 1) * 3 + hi;
        epa[len]= DeCripChar(epa[len], epa[l]);
      }
    }
  return epa;
  }

  /**
   * Converts ASCII digit characters in place to values 0..35 and returns the same array, so the
   * caller's array and the result are one object.
   */
  public static synchronized char[] Normalizza(char[] epc) {
    for (int i=0; i < epc.length; i++) {
      if (i < epc.length) {
        // '0'..'9' become 0..9 and 'A'..'Z' become 10..35. Any character above '9' goes through
        // the letter formula, so input is expected to use uppercase letters.
        if (epc[i] <= '9') {
          epc[i]= (char) (epc[i] - '0');

        } else {
          epc[i]= (char) (epc[i] - 'A' + 10);
        }
      } else {
        epc[i] = '\0';
      }
    }
    return epc;
  }

  /**
   * Returns info about a license.
   * @return Hashtable with EXPIRED_DAY = Expiration day (ex: 2001-11-10) PRODUCT =
   * Licensed product, NUM_CONN = Number of concurrent connections, or null if
   * the license is not valid
   * @param s_license License
   */
  public static synchronized Hashtable getLicenseInfo(String s_license) {
    // Returns null when the format, the sum check or the check digit fails; otherwise the table
    // holds PRODUCT and NUM_CONN, and EXPIRED_DAY unless the encoded date is out of range.
    Hashtable ret=new Hashtable ();
    String cr=s_license;
    int l=cr.length();
    // Twelve key characters plus two dashes give length 14, with the dashes at indexes 4 and 9. A
    // null argument throws at cr.length().
    if ((l !=12 + 2) || (cr.charAt(4) !='-') || (cr.charAt(9) !='-')) {
      return null;
    }
    // Drops the two dashes, leaving the twelve key characters in order.
    cr=cr.substring(0, 4) + cr.substring(5, 9) + cr.substring(10, 14);
    char [] epc=new char[cr.length()];
    cr.getChars(0, epc.length, epc, 0);

    char [] efa=Normalizza(epc);
    {
      char [] epa=epc;
      epc=efa;
      efa=epa;
    }
    char []hpa=DeCript(efa);
    {
      char []epa=efa;
      efa=hpa;
      hpa=epa;
    }

    /* check */
    int iF=0;
    for (int i= 0; i < 1; i++) {
      // The loop runs once, so iF is just digit 6; only its lowest bit is used below to pick the
      // mode.
      iF= iF * 36 + efa[6 + i];
    }

    int ic =iF;
    // An even digit 6 selects the mode without an expiry date; an odd one selects the dated mode.
    ic &=1;

    if (ic== 0) {
      // the other digits must add up to the two-digit value at positions 4 and 5
      int hpc= 0;
      for (int i= 0; i < 6 + 6; i++) {
        hpc += efa[i];
      }

      int hix= 5 - 1;
      // Example: if digit 4 is 0 and digit 5 is 20, the other ten digits must add up to 0*36+20 =
      // 20.
      if (hpc - efa[hix] - efa[hix + 1] != efa[hix] * 36 + efa[hix + 1]) {
        return null;
      }
      // Digits 3..5 carried the sum in this mode, so they are cleared before the check digit is
      // computed; they therefore drop out of the check-digit sum.
      for (int i= 0; i < 3; i++) {
        efa[3 + i]= 0;
      }
    }

    // check digit at position 11: sum of the digits 3 to 10
    int hic= 0;
    // Adding all twelve digits and then subtracting digits 0..2 and 11 leaves the sum of digits
    // 3..10. Example: a sum of 40 gives 40 % 36 = 4, so digit 11 must be 4.
    for (int i= 0; i < 6 + 6; i++) {
      hic += efa[i];
    }

    for (int i= 0; i < 3; i++) {
      hic -= efa[i];
    }

    int hiF= 0;
    for (int i= 0; i < 1; i++) {
      hiF += efa[6 + 5 + i] + 1 - 1;
    }

    hic -= hiF;

    for (int i= 1; i > 0; i--) {
      int DIV;
      DIV=hic % 36;
      hic /= 36;
      // With i fixed at 1, this compares digit 11 with the remainder; hic is never negative, so
      // the remainder is in 0..35.
      if (efa[6 + 5 + i - 1] !=DIV) {
        return null;
      }
    }

    /* expiry date: (year - 1990) * 372 + month * 31 + day */
    long if8= 0;
    if (ic != 0) {
      for (int i= 0; i < 3; i++) {
        if8= if8 * 36 + efa[3 + i];
      }
      // The three digits read in base 36 (digit3*1296 + digit4*36 + digit5) range from 0 to 46655;
      // the top value 46655 (all three digits 35) leaves the date unset and skips EXPIRED_DAY.
      if (if8 < 46655) {
        // Example: if8 = 4000 gives year offset 4000/372 = 10 and remainder 280, so month index
        // 280/31 = 9 and day index 280%31 = 1, which becomes day 2.
        int ix= (int) (if8 / (12 * 31));
        long op= (int) (if8 % (12 * 31));
        int ia= (int) (op / 31) /* monthD */;
        int iL= (int) ((op) % 31) /* dayd */;
        ix += 1990;
        GregorianCalendar h =new GregorianCalendar ();
        // The month stays 0-based as GregorianCalendar expects, and the stored day is 0-based,
        // hence the +1. Because the calendar is lenient by default, day 31 in a shorter month
        // rolls over into the next month.
        h= new GregorianCalendar (ix, ia, iL + 1);
        // MONTH is 0-based, so 1 is added back for display; the resulting year, month and day are
        // not zero-padded.
        ret.put("EXPIRED_DAY", h.get (h.YEAR)+"-"+(h.get (h.MONTH)+1)+"-"+h.get (h.DATE));
      }
    }else{
      // The even mode carries no date at all, so a fixed text is stored in place of a date.
      ret.put("EXPIRED_DAY", "Unlimited days");
    }
    
    /* product code */
    iF= 0;
    for (int i= 0; i < 2; i++) {
      // Digits 7 and 8 form a two-digit base-36 product code from 0 to 1295; getProductName knows
      // only codes 0..95.
      iF= iF * 36 + efa[7 + i];
    }
    ret.put("PRODUCT", ""+getProductName(iF));
    iF= 0;
    for (int i= 0; i < 2; i++) {
      iF= iF * 36 + efa[7 + 2 + i];
    }
    // 1295 is 36*36-1, the largest two-digit base-36 value, and is reserved to mean no connection
    // limit.
    if (iF==1295){
      ret.put("NUM_CONN", "Unlimited Connections");
    }else{
      ret.put("NUM_CONN", iF+"");
    }

    return ret;
  }

  /**
	 * Get Product Name from code
	 */
  private static String getProductName(int i) {
    // Maps a numeric product code to its display name; codes outside 0..95 fall to the default
    // text.
    switch(i) {
      case 0:
				return"400 R/W       V5.0";
      case 1:
				return"400 R/W           V4.0";
      case 2:
				return"NetManage R/O V4.0";
      case 3:
				return"BOS R/O               V4.0";
      case 4:
				return"DB2 R/W               V1.2";
      case 5:
				return"Server/400    V1.2";
      case 6:
				return"Server/DB2    V1.2";
      case 7:
				return"400 LITE              V4.0";
      case 8:
				return"BOS R/W               V4.0";
      case 9:
				return"NetManage R/W V4.0";
      case 10:
				return"Symbiator     V4.0";
      case 11:
				return"DB2 LITE      V1.2";
      case 12:
				return"TOOLKIT_VB_V10";
      case 13:
				return"TOOLKIT_ASP_V10";
      case 14:
				return"DB2 R/W               V2.0";
      case 15:
				return"DB2 LITE      V2.0";
      case 16:
				return"OLEDB/400            V1.0";
      case 17:
				return"OLEDB/400 SERVER     V1.0";
      case 18:
				return"OLEDB/DB2            V1.0";
      case 19:
				return"OLEDB/DB2 SERVER     V1.0";
      case 20:
				return"400 LITE             V5.0";
      case 21:
				return"Server/400   V5.0";
      case 22:
				return"Server/DB2   V3.0";
      case 23:
				return"400 R/W WEAK   V5.1";
      case 24:
				return"400 R/W STRONG V5.1";
      case 25:
				return"OLEDB/400 LITE V1.0";
      case 26:
				return"TOOLKIT_VBDB2_V10";
      case 27:
				return"TOOLKIT_ASPDB2_V10";
      case 28:
				return"DB2 R/W               V3.0";
      case 29:
				return"DB2 LITE      V3.0";
      case 30:
				return"DB2 R/W WEAK         V3.1";
      case 31:
				return"DB2 R/W STRONG       V3.1";
      case 32:
				return"JDBC 400 WEAK   V1.4x";
      case 33:
				return"JDBC 400 STRONG V1.4x";
      case 34:
				return"JDBC DB2 WEAK   V1.4x";
      case 35:
				return"JDBC DB2 STRONG V1.4x";
      case 36:
				return"JDBC 400 WEAK   V2.4x";
      case 37:
				return"JDBC 400 STRONG V2.4x";
      case 38:
				return"JDBC DB2 WEAK   V2.4x";
      case 39:
				return"JDBC DB2 STRONG V2.4x";
      case 40:
				return"SSL SERVER WEAK";
      case 41:
				return"SSL SERVER STRONG";
      case 42:
				return"Server/400 V5.1 WEAK";
      case 43:
				return"Server/400 V5.1 STRONG";
      case 44:
				return"Server/DB2 V3.1 WEAK";
      case 45:
				return"Server/DB2 V3.1 STRONG";
      case 46:
				return"400 LITE V5.1 WEAK";
      case 47:
				return"400 LITE V5.1 STRONG";
      case 48:
				return"DB2 LITE V3.1 WEAK";
      case 49:
				return"DB2 LITE V3.1 STRONG";
      case 50:
				return"OLEDB/400 V1.1 WEAK";
      case 51:
				return"OLEDB/400 V1.1 STRONG";
      case 52:
				return"OLEDB/DB2 V1.1 WEAK";
      case 53:
				return"OLEDB/DB2 V1.1 STRONG";
      case 54:
				return"OLEDB/400 SERVER     V1.1 WEAK";
      case 55:
				return"OLEDB/400 SERVER     V1.1 STRONG";
      case 56:
				return"OLEDB/DB2 SERVER     V1.1 WEAK";
      case 57:
				return"OLEDB/DB2 SERVER     V1.1 STRONG";
      case 58:
				return"OLEDB/400 LITE V1.1 WEAK";
      case 59:
				return"OLEDB/400 LITE V1.1 STRONG";
      case 60:
				return"OLEDB/DB2 LITE V1.1 WEAK";
      case 61:
				return"OLEDB/DB2 LITE V1.1 STRONG";
      case 62:
				return"Centerfield 400 R/W WEAK       V5.1";
      case 63:
				return"Centerfield 400 R/W STRONG V5.1";
      case 64:
				return"Symbiator     WEAK     V5.1";
      case 65:
				return"BOS400 WEAK V5.1";
      case 66:
				return"BOS400 WEAK V5.1 LITE";
      case 67:
				return"Acme Allora for Windows V1.0";
      case 68:
				return"Acme Allora for Java V1.0";
      case 69:
				return"BOS400 STRONG V5.1";
      case 70:
				return"BOS400 STRONG V5.1 LITE";
      case 71:
				return"ODBC/400 V6.0";
      case 72:
				return"ODBC/400 Server V6.0";
      case 73:
				return"ODBC/400 Remote Client V6.0";
      case 74:
				return"400 LITE V6.0";
      case 75:
				return"BOS400 STRONG V6.0";
      case 76:
				return"BOS400 STRONG V6.0 LITE";
      case 77:
				return"Symbiator (WEAK) V6.0";
      case 78:
				return"ODBC/DB2 Remote Client V4.0";
      case 79:
				return"Acme JDBC/400 V2.5x";
      case 80:
				return"Acme JDBC/DB2 V2.5x";
      case 81:
				return"Acme Allora for windows V2.0";
      case 82:
				return"ODBC/DB2  V4.0";
      case 83:
				return"ODBC/DB2 Server  V4.0";
      case 84:
				return"ODBC/DB2 Lite  V4.0";
      case 85:
				return"OLEDB/400 V2.0";
      case 86:
				return"OLEDB/400 SERVER     V2.0";
      case 87:
				return"OLEDB/400 LITE V2.0";
      case 88:
				return"400 SERVER V6.0 DB2 MOTION";
      case 89:
				return"Acme jAllora V2.0";
      case 90:
				return"OLEDB/DB2 V2.0";
      case 91:
				return"OLEDB/DB2 SERVER     V2.0";
      case 92:
				return"OLEDB/DB2 LITE V2.0";
      case 93:
				return"jAllora V2.5";
      case 94:
				return"jAllora V2.5 Web Services";
      case 95:
				return"Acme Allora for windows V2.5";
      default:
				return"Unkown Product!";
    } /* switch */
  } /* getProductName */
	
  /**
   * Succeeds, by returning null, as soon as any listed key passes verifyLicense for the product
   * and connection count; keys after that one are not checked. A null or empty list yields the
   * exception with no reasons.
   */
  public static synchronized LicenseException hasLicense(Vector licenses, int product_id, int num_conn_requested) {
    String ret="";
    int v_size;
    String as_ret;

    if (licenses != null) {
      v_size=licenses.size();
    } else {
      v_size=0;
    }

    for (int i=0; i < v_size; i++) {
      // Each rejected key's reason is appended in list order, so the exception message explains
      // every failure.
      as_ret=verifyLicense((String) licenses.elementAt(i), product_id, num_conn_requested);
      if (as_ret==null) {
        // At least one valid license
        return null;
      } else {
       	ret = ret +as_ret;
      }
    }
    // The exception is returned rather than thrown; callers must check for a non-null result
    // themselves.
    return new LicenseException("Couldn't find a valid software license. " + 
																	"Please email license@vendor.example for licensing information " +
																	"or to receive a trial license. " + ret);
  }
	
  /**
	* @return null if the license is ok, a String with the reason if the license is not valid.
	*	@param s_license   		License in the form XXXX-XXXX-XXXX
	* @param product_id    ID of the requested product
	* @param num_conn_requested	   	Number of requested concurrent connections
	*/ 
  public static synchronized String verifyLicense(String s_license, int product_id, int num_conn_requested) {
    // Repeats the decoding and integrity checks of getLicenseInfo, but returns a reason string at
    // the first failing check and null when every check passes.
    String cr=s_license;
    int l=cr.length();
    if ((l !=12 + 2) || (cr.charAt(4) !='-') || (cr.charAt(9) !='-')) {
      return ("Invalid license format. Valid format: XXXX-XXXX-XXXX");
    }
    // substring(10) reaches the end of the key; with the length fixed at 14 it takes the same four
    // characters as substring(10, 14).
    cr=cr.substring(0, 4) + cr.substring(5, 9) + cr.substring(10);
    char [] epc=new char[cr.length()];
    cr.getChars(0, epc.length, epc, 0);

    char [] efa=Normalizza(epc);
    {
      char [] epa=epc;
      epc=efa;
      efa=epa;
    }
    char []hpa=DeCript(efa);
    {
      char []epa=efa;
      efa=hpa;
      hpa=epa;
    }

		/* check */
    int iF=0;
    for (int i= 0; i < 1; i++) {
      iF= iF * 36 + efa[6 + i];
    }

    int ic =iF;
    ic
      &=1;

    if (ic== 0) {
      // the other digits must add up to the two-digit value at positions 4 and 5
      int hpc= 0;
      for (int i= 0; i < 6 + 6; i++) {
        hpc += efa[i];
      }

      int hix= 5 - 1;
      if (hpc - efa[hix] - efa[hix + 1] != efa[hix] * 36 + efa[hix + 1]) {
    		return ("Invalid license: " + s_license + ".");
      }
      for (int i= 0; i < 3; i++) {
        efa[3 + i]= 0;
      }
    }

    // check digit at position 11: sum of the digits 3 to 10
    int hic= 0;
    for (int i= 0; i < 6 + 6; i++) {
      hic += efa[i];
    }

    for (int i= 0; i < 3; i++) {
      hic -= efa[i];
    }

    int hiF= 0;
    for (int i= 0; i < 1; i++) {
      hiF += efa[6 + 5 + i] + 1 - 1;
    }

    hic -= hiF;

    for (int i= 1; i > 0; i--) {
      int DIV;
      DIV=hic % 36;
      hic /= 36;
      if (efa[6 + 5 + i - 1] !=DIV) {
    		return ("Invalid license: " + s_license + ".");
      }
    }

		/* expiry date: (year - 1990) * 372 + month * 31 + day */
    long if8= 0;
    if (ic != 0) {
      for (int i= 0; i < 3; i++) {
        if8= if8 * 36 + efa[3 + i];
      }
      if (if8 < 46655) {
        int ix= (int) (if8 / (12 * 31));
        long op= (int) (if8 % (12 * 31));
        int ia= (int) (op / 31) /* monthD */;
        int iL= (int) ((op) % 31) /* dayd */;
        ix += 1990;
        GregorianCalendar hoggi =new GregorianCalendar ();
        GregorianCalendar scadenza =new GregorianCalendar (ix, ia, iL + 1);
        // The expiry calendar is set to midnight at the start of the encoded day, so a key is
        // rejected from that moment on and is usable up to the end of the day before.
        if (hoggi.after (scadenza)) {
          return ("License " + s_license + " expired after " + scadenza.get(scadenza.YEAR) + "-" + (scadenza.get(scadenza.MONTH) + 1) + "-" + scadenza.get (scadenza.DATE) +
            ".");
        }
      }
    }
		
    /* product code */
    iF= 0;
    // Same two-digit product code as in getLicenseInfo; it must equal product_id exactly.
    for (int i= 0; i < 2; i++) {
      iF= iF * 36 + efa[7 + i];
    }
    // Check if product matches required product 
    if (iF != product_id){
    		return ("License: " + s_license + " is not valid for this product.");
    }
    iF= 0;
    for (int i= 0; i < 2; i++) {
      iF= iF * 36 + efa[7 + 2 + i];
    }
		// Check number concurrent connections
    if ((iF <1295) && (iF < num_conn_requested)){
    	// Reached only for a real limit below 1295 that is smaller than the request: a key
    	// allowing 10 accepts a request for 10 and rejects one for 11.
    	return ("Maximum number of connections exceeded. License: " 
    						+ s_license + " allows " + iF + " connections.");
    }
    //Everything is fine. Return null.
    return (null);
  }
	
}
