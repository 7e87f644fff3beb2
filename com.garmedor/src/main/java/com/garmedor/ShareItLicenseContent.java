/*
 * Holds the fields a license key is checked against (license type, operating system and product
 * version) and finds the combination a given key matches. getLicenseContent builds one candidate
 * per add-on type, using the current product version and, for single-platform types, the running
 * OS. It asks a single LicenseKeyVerifier about each candidate and returns the first match.
 * ShareItProductRegistration clones instances when it copies itself.
 */
package com.garmedor;

import com.norvabex.StringUtil;

import java.io.Serializable;

import org.eclipse.core.runtime.Platform;

/**
 * License content that a license key is verified against.
 */
public class ShareItLicenseContent implements Cloneable, Serializable {

  private static final long serialVersionUID = -5208915784508355616L;

  /**
   * Only single-platform types carry an operating system; for the others it stays null, so those
   * candidates do not depend on the running OS.
   */
  private static ShareItLicenseContent createLicenseContent(int licType, String prodVer) {
    String licOS = null;
    if (AddonType.isSinglePlatform(licType)) {
      licOS = Platform.getOS();
    }
    return new ShareItLicenseContent(licType, licOS, prodVer);
  }

  public static ShareItLicenseContent getLicenseContent(String licKey)
      throws LicenseException
  {
    // An empty key fails here, before any verification is attempted.
    if (StringUtil.isEmpty(licKey))
      throw new LicenseException("Empty license key."); //$NON-NLS-1$

    final int[] licTypes = AddonType.getValues();
    final String verProd = ProductRegistrationPlatform.getProductVersion();
    ShareItLicenseContent licData = null;
    // One verifier is built from the key and reused for every candidate.
    final LicenseKeyVerifier verifier = new LicenseKeyVerifier(licKey);
    // Try the pruned license types first.
    for (int licType : licTypes) {
      // The loop tries pruned types first, and the second loop over unpruned types runs only if
      // none of these matched. In both loops, the first match in getValues order wins.
      ShareItLicenseContent contTest = createLicenseContent(AddonType.prune(licType), verProd);
      if (verifier.verify(contTest)) {
        // This test license is correct
        licData = contTest;
        break;
      }
    }
    if (licData == null) {
      // Fall back to the license types as they are.
      for (int licType : licTypes) {
        ShareItLicenseContent contTest = createLicenseContent(licType, verProd);
        if (verifier.verify(contTest)) {
          // This test license is correct
          licData = contTest;
          break;
        }
      }
    }

    // Neither pass matched, so the key is rejected with the message key "licenseKey".
    if (licData == null) {
      throw new LicenseException("licenseKey"); //$NON-NLS-1$
    }
    return licData;
  }

  private int    licenseType;
  private String operatingSystem;
  private String productVersion;

  /**
   * Leaves licenseType at 0 and the strings null, and it skips the isValid check that
   * setLicenseType applies.
   */
  public ShareItLicenseContent() {
  }

  public ShareItLicenseContent(int licenseTypeParam, String operatingSystemParam,
      String productVersionParam)
  {
    setLicenseType(licenseTypeParam);
    setOperatingSystem(operatingSystemParam);
    setProductVersion(productVersionParam);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public int getLicenseType() {
    return licenseType;
  }

  public String getOperatingSystem() {
    return operatingSystem;
  }

  public String getProductVersion() {
    return productVersion;
  }

  /**
   * The three-argument constructor, and therefore createLicenseContent, also goes through this
   * check, so an invalid type throws there too.
   */
  public void setLicenseType(int licenseTypeParam) {
    if (!AddonType.isValid(licenseTypeParam))
      throw new IllegalArgumentException("licenseType"); //$NON-NLS-1$
    licenseType = licenseTypeParam;
  }

  public void setOperatingSystem(String operatingSystemParam) {
    operatingSystem = operatingSystemParam;
  }

  public void setProductVersion(String productVersionParam) {
    productVersion = productVersionParam;
  }

}
