package com.lannetia.app;

import com.lannetia.app.edition.ProEdition;
import com.lorrerel.app.license.RegistrationModule;

/**
 * The edition of the program: its product id, registration module and what it allows. The program
 * ships as the pro edition, which requires registration.
 */
public abstract class FLEditionManager {
  private static FLEditionManager sInstance;

  /**
   * Made on the first call and kept for the rest of the run. The method is synchronized so that
   * two threads calling at once still get the same edition.
   */
  public static synchronized FLEditionManager getInstance() {
    if (sInstance == null) {
      sInstance = new ProEdition();
    }
    return sInstance;
  }

  public abstract byte getProductID();

  public abstract String getEditionKey();

  public abstract RegistrationModule getRegistrationModule();

  public abstract boolean isEditable();

  public boolean requiresRegistration() {
    return true;
  }

  public boolean shouldVersionCheck() {
    return true;
  }

  public boolean canViewLicense() {
    return true;
  }

  /** Whether registered copies mark their documents with the edition's name. */
  public boolean addWatermark() {
    return false;
  }

  /** Whether unregistered copies mark printed and exported pages with a small watermark only. */
  public boolean isSubtleWatermark() {
    return false;
  }

  public String getLongEditionName() {
    // Looks up the resource "fl.<edition key>.edition.name", so every edition key needs that entry
    // in FLRes.
    return FLRes.r.get("fl." + getEditionKey() + ".edition.name");
  }
}
