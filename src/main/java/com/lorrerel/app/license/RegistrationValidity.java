package com.lorrerel.app.license;

/**
 * What a registration key was found to be.
 */
public enum RegistrationValidity {
  /**
   * The constants are lower case, so valueOf needs names in that exact case.
   */
  valid, invalid, expired
}
