/*
 * Checks that a registration manager set up for the read-only-until-registered model starts
 * unregistered and crippled, and stays that way after an owner and key are rejected.
 */
package com.lorrerel.app.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RegistrationStateTest {
  @Test
  void withoutALicenceTheProgramStaysReadOnly() {
    RegistrationManager manager = new RegistrationManager((byte) 11, "App", "5.0", (byte) 4, (byte) 4, "en",
      LicenseModel.readOnlyUntilRegistered, "http://127.0.0.1/", 0, 7, null, null, null, null);
    assertFalse(manager.isRegistered());
    assertTrue(manager.isCrippled());
    // This key is judged invalid, and the rejected registration leaves the state as it was.
    assertEquals(RegistrationValidity.invalid, manager.setRegistration("Owner", "ABCD-EFGH-IJKL-MNOP"));
    assertFalse(manager.isRegistered());
    assertTrue(manager.isCrippled());
  }
}
