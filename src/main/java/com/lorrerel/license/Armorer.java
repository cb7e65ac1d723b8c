package com.lorrerel.license;

/**
 * Writes a BitMask as text for storing and reads it back. The mask's bits, padded with zeros to a
 * whole number of groups of groupBits and then of charBits, are cut into groups of charBits, each
 * written as two hex digits. Reading takes the two sizes the other way round and tells whether
 * the text had the form armor gives.
 */
public class Armorer {
  private Armorer() {
  }

  public static String armor(BitMask<?> mask, int groupBits, int charBits) {
    // toBinaryString drops leading zeros; the next loop puts them back up to the mask's length.
    StringBuilder bits = new StringBuilder(Long.toBinaryString(mask.getBits()));
    while (bits.length() < mask.getLength())
      bits.insert(0, '0');
    // For a 10-bit mask with groupBits 6 and charBits 4, the bits pad to 12, giving 3 groups and 6
    // hex digits.
    while (bits.length() < paddedLength(mask, groupBits, charBits))
      bits.append('0');
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < bits.length(); i += charBits)
      text.append(String.format("%02x", Integer.parseInt(bits.substring(i, i + charBits), 2)));
    return text.toString();
  }

  /** Reads text that armor(mask, groupBits, charBits) wrote, called with charBits, groupBits. */
  public static boolean deArmor(String text, BitMask<?> mask, int charBits, int groupBits) {
    // Uses the same padded length as armor, because paddedLength takes groupBits first in both.
    int groups = paddedLength(mask, groupBits, charBits) / charBits;
    if (text.length() != groups * 2 || !text.matches("[0-9a-f]*"))
      return false;
    StringBuilder bits = new StringBuilder();
    for (int i = 0; i < groups; i++) {
      int group = Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
      // Rejects a pair that does not fit in charBits bits, such as "1f" when charBits is 4.
      if (group >= 1 << charBits)
        return false;
      String binary = Integer.toBinaryString(group);
      for (int k = binary.length(); k < charBits; k++)
        bits.append('0');
      bits.append(binary);
    }
    // Only the first getLength bits are kept; the padding bits are not read.
    mask.setBits(Long.parseLong(bits.substring(0, mask.getLength()), 2));
    return true;
  }

  private static int paddedLength(BitMask<?> mask, int groupBits, int charBits) {
    int length = roundUp(mask.getLength(), groupBits);
    return roundUp(length, charBits);
  }

  private static int roundUp(int length, int size) {
    // roundUp(10, 6) is 12; roundUp(12, 6) stays 12.
    return (length + size - 1) / size * size;
  }
}
