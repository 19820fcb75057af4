package hit.license;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LicenseManagerTest {

  @Test
  void withoutARegisteredKeyNoLicenseIsFound() {
    LicenseException refusal = LicenseManager.hasLicense(79, 1);
    assertNotNull(refusal);
    assertTrue(refusal.getMessage().startsWith("Couldn't find a valid software license."), refusal.getMessage());
    assertNull(LicenseManager.getLicenseInfo("ABCD-EFGH-IJKL"));
  }
}
