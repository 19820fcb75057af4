package hit.license;

/**
 * Tells that no valid software license was found. LicenseValidator.hasLicense
 * returns it and AS400Connection.checkLicense throws it.
 */
public class LicenseException extends RuntimeException {
  public LicenseException(String message) {
    super(message);
  }
}
