package hit.license;

import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the list of registered licenses and checks them through
 * LicenseValidator.
 */
public class LicenseManager {
  public static Vector licenses = null;
  /**
   * Returns information about the license: Expiration Date, Product name and
   * Number of concurrent connections.
   * @return Hashtable filled with EXPIRED_DAY = Expiration day (ex: 2001-11-10)
   * PRODUCT = Licensed product, NUM_CONN = Number of concurrent connections,
   * or null if the license is not valid.
   * @param license String N-digits license.
   */
  public static synchronized Hashtable getLicenseInfo(String license) {
    return (LicenseValidator.getLicenseInfo(license));
  }

  /**
   * Returns a list of registered licenses, separated by ';'.
   */
  public static synchronized String getLicenseList() {
    String ret = "";
    int v_size;
    if (licenses != null) {
      v_size = licenses.size();
    } else {
      v_size = 0;
    }
    for (int i = 0; i < v_size; i++) {
      if (i > 0) {
        ret += ";";
      }
      ret += (String) licenses.elementAt(i);
    }
    return ret;

  }

  public static synchronized LicenseException hasLicense(int product_id,
      int num_conn_requested) {
    return LicenseValidator.hasLicense(licenses, product_id, num_conn_requested);
  }

  /**
   * Registers a license, unless it is already registered.
   * @param license	license in the form: XXXX-XXXX-XXXX
   */
  public static synchronized void register(String license) {
    DriverManager
        .println("[acmedb2] LicenseManager.register()");
    if (licenses != null) {
      int v_size = licenses.size();
      for (int i = 0; i < v_size; i++) {
        if (licenses.elementAt(i).toString().equals(license)) {
          return; /* license already registered */
        }
      }
    } else {
      licenses = new Vector();
    }
    licenses.addElement(license);
  }

}
