package com.lorrerel.app.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrerel.license.Armorer;
import com.lorrerel.license.BitMask;
import com.lorrerel.license.BitSegment;

import org.junit.jupiter.api.Test;

class RegistrationStateTest {
  @Test
  void withoutALicenceTheProgramStaysReadOnly() {
    RegistrationManager manager = new RegistrationManager((byte) 11, "App", "5.0", (byte) 4, (byte) 4, "en",
      LicenseModel.readOnlyUntilRegistered, "http://127.0.0.1/", 0, 7, null, null, null, null);
    assertFalse(manager.isRegistered());
    assertTrue(manager.isCrippled());
    assertEquals(RegistrationValidity.invalid, manager.setRegistration("Owner", "ABCD-EFGH-IJKL-MNOP"));
    assertFalse(manager.isRegistered());
    assertTrue(manager.isCrippled());
  }

  private static class Field extends BitSegment<String> {
    Field(String name, int bits) {
      super(name, bits);
    }
  }

  private static BitMask<String> dateMask() {
    BitMask<String> mask = new BitMask<>();
    mask.appendSegment(new Field("year", 12));
    mask.appendSegment(new Field("month", 4));
    mask.appendSegment(new Field("day", 5));
    mask.appendSegment(new Field("checksum", 12));
    return mask;
  }

  @Test
  void storedTrialDateReadsBackAndRejectsAlteredText() {
    BitMask<String> written = dateMask();
    written.setMask("year", 2026);
    written.setMask("month", 12);
    written.setMask("day", 31);
    written.setMask("checksum", 2026 + 12 + 31);
    String text = Armorer.armor(written, 8, 7);

    BitMask<String> read = dateMask();
    assertTrue(Armorer.deArmor(text, read, 7, 8));
    assertEquals(2026, read.getIntValue("year"));
    assertEquals(12, read.getIntValue("month"));
    assertEquals(31, read.getIntValue("day"));
    assertEquals(2069, read.getIntValue("checksum"));

    assertFalse(Armorer.deArmor(text.substring(2), dateMask(), 7, 8));
    assertFalse(Armorer.deArmor("zz" + text.substring(2), dateMask(), 7, 8));
  }
}
