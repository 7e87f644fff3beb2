/*
 * A registration backed by a license key, with four parameters: the license key, which is
 * required, plus name, email and company. The key is decoded into a ShareItLicenseContent on
 * demand and cached per key. The license type, expiry and validation all read that cached content.
 * Trial types expire 30 days after the issued date, which is stamped the first time the object is
 * serialized.
 */
package com.garmedor;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;

public class ShareItProductRegistration extends ProductRegistration {

  /**
   * Shared template parameters; each instance works on its own cloned copies made by deepClone,
   * not on these objects.
   */
  private static final ProductRegistrationParam[] PARAMS = {
      new ProductRegistrationParam("licenseKey", "Text", true, true), //$NON-NLS-1$ //$NON-NLS-2$
      new ProductRegistrationParam("name", "String", false, true), //$NON-NLS-1$ //$NON-NLS-2$
      new ProductRegistrationParam("email", "String", false, true), //$NON-NLS-1$ //$NON-NLS-2$
      new ProductRegistrationParam("company", "String", false, true) //$NON-NLS-1$ //$NON-NLS-2$
  };

  private static final long serialVersionUID = 2309652284548048890L;

  /**
   * Clones the array and then each element, so the copy holds no element of the template. A
   * CloneNotSupportedException is rethrown as IllegalStateException with the original as its
   * cause.
   */
  private static ProductRegistrationParam[] deepClone(ProductRegistrationParam[] paramsParam) {
    ProductRegistrationParam[] paramsClone = paramsParam.clone();
    for (int paramIx = 0; paramIx < paramsClone.length; paramIx++) {
      try {
        paramsClone[paramIx] = (ProductRegistrationParam) paramsClone[paramIx].clone();
      } catch (CloneNotSupportedException cnsex) {
        IllegalStateException isex = new IllegalStateException();
        isex.initCause(cnsex);
        throw isex;
      }
    }
    return paramsClone;
  }

  /**
   * Transient, so it is not serialized; a deserialized registration decodes its key again on first
   * use.
   */
  private transient ShareItLicenseContent cachedLicenseContent;

  private transient String cachedLicenseKey;

  /**
   * Null until the first serialization stamps it, and it is the start of the trial period.
   */
  private Date issued;

  public ShareItProductRegistration() {
    this(null);
  }

  public ShareItProductRegistration(String licKey) {
    super(deepClone(PARAMS));
    // The key may be null, as the no-argument constructor passes.
    getParam("licenseKey").setValue(licKey); //$NON-NLS-1$
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    ShareItProductRegistration clone = (ShareItProductRegistration)super.clone();
    // Copies the cached content and the mutable Date so the clone shares neither with this object;
    // the cached key is an immutable String and is shared as is.
    if (cachedLicenseContent != null) {
      clone.cachedLicenseContent = (ShareItLicenseContent)cachedLicenseContent.clone();
    }
    if (issued != null) {
      clone.issued = (Date)issued.clone();
    }
    return clone;
  }

  private ShareItLicenseContent getLicenseContent() throws LicenseException {
    String licenseKey = getParamValueAsString("licenseKey"); //$NON-NLS-1$
    // Decodes again when no key is cached, when the key parameter changed since the last decode,
    // or when no content is cached. A failed decode throws before either field is updated, so the
    // previous pair stays.
    if ((cachedLicenseKey == null) || !cachedLicenseKey.equals(licenseKey) || cachedLicenseContent == null) {
      cachedLicenseContent = ShareItLicenseContent.getLicenseContent(licenseKey);
      cachedLicenseKey = licenseKey;
    }
    return cachedLicenseContent;
  }

  @Override
  public int getLicenseType() {
    try {
      return getLicenseContent().getLicenseType();
    } catch (LicenseException e) {
      return AddonType.TRIAL.toInt();
    }
  }

  @Override
  public Date getNotAfter() {
    // Only trials expire
    if (AddonType.fromInt(getLicenseType()).isTrial() && issued != null) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(issued);
      calendar.add(Calendar.DAY_OF_MONTH, 30);
      return calendar.getTime();
    }
    return null;
  }

  @Override
  protected boolean validate(boolean doThrow) throws LicenseException {
    // Checks in order: base validation, then key decoding, then expiry. At each step doThrow
    // chooses between throwing and returning false, and a base failure throws a plain
    // LicenseException.
    if (!super.validate(doThrow)) {
      if (doThrow) {
        throw new LicenseException();
      } else {
        return false;
      }
    }

    try {
      getLicenseContent();
    } catch (LicenseException ex) {
      if (doThrow) {
        throw ex;
      } else {
        return false;
      }
    }

    Date notAfter = getNotAfter();
    // Uses strict after(), so the exact notAfter instant still counts as valid.
    if ((notAfter != null) && (new Date().after(notAfter))) {
      // Expired license key
      if (doThrow) {
        throw new ExpiredLicenseException();
      } else {
        return false;
      }
    }

    return true;
  }

  /**
   * Stamps the issued date on the first serialization, so writing the object out changes this
   * instance and starts any trial period.
   */
  private void writeObject(ObjectOutputStream oos) throws IOException {
    if (issued == null) {
      issued = new Date();
    }
    oos.defaultWriteObject();
  }
}
