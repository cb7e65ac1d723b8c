package com.lorrerel.license;

/**
 * What a licence key says: for which product and version, for whom, from which source and until
 * when (an expiry day of 0 meaning never).
 */
public class LicenseData {
  /**
   * Bytes are signed, so IDs above 127 read back as negative numbers.
   */
  private final byte mProductID;
  private final byte mVersion;
  private final boolean mOwnerValid;
  private final int mSourceID;
  private final int mFullYear;
  private final int mExpiryMonth;
  private final int mExpiryDay;

  /**
   * Values are stored unchecked; nothing ensures that the year, month and day form a real date.
   */
  public LicenseData(byte productID, byte version, boolean ownerValid, int sourceID, int fullYear, int expiryMonth, int expiryDay) {
    mProductID = productID;
    mVersion = version;
    mOwnerValid = ownerValid;
    mSourceID = sourceID;
    mFullYear = fullYear;
    mExpiryMonth = expiryMonth;
    mExpiryDay = expiryDay;
  }

  public byte getProductID() {
    return mProductID;
  }

  public byte getVersion() {
    return mVersion;
  }

  /** Whether the key was made for the owner name it came with. */
  public boolean isOwnerValid() {
    return mOwnerValid;
  }

  public int getSourceID() {
    return mSourceID;
  }

  public int getFullYear() {
    return mFullYear;
  }

  public int getExpiryMonth() {
    return mExpiryMonth;
  }

  public int getExpiryDay() {
    return mExpiryDay;
  }
}
