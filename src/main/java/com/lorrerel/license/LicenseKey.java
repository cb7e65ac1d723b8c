package com.lorrerel.license;

import org.jetbrains.annotations.Nullable;

/**
 * Reads a licence key given with its owner's name. No key format is known to this build, so no
 * key reads as valid and the program stays unregistered (read-only) until it registers through
 * the subscription server.
 */
public class LicenseKey {
  /** The licence the key stands for, or null when it is not a valid key for that owner. */
  @Nullable
  public LicenseData decodeRevised(String ownerName, String key) {
    // Every owner name and key gives null, including null arguments.
    return null;
  }
}
