package com.lorrerel.app.license;

/**
 * The owner and key of a registration that an upgrade check asks about.
 */
public class RegistrationUpdateInfo {
  /**
   * Set once in the constructor; null values are not checked.
   */
  public final String mOwnerName;
  public final String mRegKey;

  public RegistrationUpdateInfo(String ownerName, String regKey) {
    mOwnerName = ownerName;
    mRegKey = regKey;
  }
}
