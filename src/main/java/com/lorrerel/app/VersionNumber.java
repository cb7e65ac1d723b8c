/*
 * Represents an immutable major.minor.patch version with a release status, parsed from and printed
 * as strings like "2.1.3" or "2.1b3". Status and its number are validated together in the main
 * constructor, compareTo orders fields from major to status number, and equals and hashCode use
 * all five fields.
 */
package com.lorrerel.app;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionNumber implements Comparable<VersionNumber> {
  /**
   * Declaration order is the sort order, so d sorts before a, a before b and b before r, and a b
   * build of 2.1 sorts below the plain 2.1 release.
   */
  public enum Status {
    d, a, b, r,
  }

  final int mMajor;
  final int mMinor;
  final int mPatch;
  final int mStatusNumber;
  final Status mStatus;

  public VersionNumber(int major, int minor, int patch, Status status, int statusNumber) {
    this.mMajor = major;
    this.mMinor = minor;
    this.mPatch = patch;
    this.mStatus = status;
    this.mStatusNumber = statusNumber;

    // Release status allows no positive number, and every other status needs a nonzero one, so
    // "2.1b0" is rejected.
    if (this.mStatus == Status.r && this.mStatusNumber > 0) {
      throw new IllegalArgumentException("Status version of " + this.mStatusNumber + " incompatible with status r.");
    }

    if (this.mStatus != Status.r && this.mStatusNumber == 0) {
      throw new IllegalArgumentException("Status version of 0 incompatible with status " + this.mStatus + ". ");
    }
  }

  public VersionNumber(int major, int minor, Status status, int statusNumber) {
    this(major, minor, 0, status, statusNumber);
  }

  public VersionNumber(int major, int minor, int patch) {
    this(major, minor, patch, Status.r, 0);
  }

  @Override
  public String toString() {
    final StringBuilder s = new StringBuilder(12);
    s.append(String.format("%1$d.%2$d", mMajor, mMinor));

    // A zero patch is omitted, so 2.1.0 prints as "2.1" and reparses to an equal value.
    if (mPatch > 0) {
      s.append('.');
      s.append(mPatch);
    }

    // For example d with number 2 adds "d2"; release versions get no suffix.
    if (mStatus != Status.r) {
      s.append(mStatus);
      s.append(mStatusNumber);
    }
    return s.toString();
  }

  @Override
  public int compareTo(VersionNumber other) {
    if (other.mMajor != mMajor) {
      return mMajor - other.mMajor;
    }

    if (other.mMinor != mMinor) {
      return mMinor - other.mMinor;
    }

    if (other.mPatch != mPatch) {
      return mPatch - other.mPatch;
    }

    if (other.mStatus != mStatus) {
      return mStatus.compareTo(other.mStatus);
    }

    return mStatusNumber - other.mStatusNumber;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof VersionNumber)) {
      return false;
    }

    VersionNumber v = (VersionNumber) obj;
    return
      v.mMajor == mMajor &&
        v.mMinor == mMinor &&
        v.mPatch == mPatch &&
        v.mStatus == mStatus &&
        v.mStatusNumber == mStatusNumber;
  }

  @Override
  public int hashCode() {
    return Objects.hash(mMajor, mMinor, mPatch, mStatus, mStatusNumber);
  }

  /**
   * Requires major.minor, optionally followed by a patch and a d, a or b status letter with
   * digits; "2.1.3b2" matches but "2" or "2.1r1" do not.
   */
  private static final Pattern sVersionPattern = Pattern.compile("^(\\d+)\\.(\\d+)(?:(?:\\.(\\d+))?(?:([dab])(\\d+))?)?$");

  public static VersionNumber parse(String s) {
    Matcher m = sVersionPattern.matcher(s);

    if (!m.matches()) {
      throw new IllegalArgumentException("Invalid Version String \"" + s + "\".");
    }

    int major = Integer.parseInt(m.group(1));
    int minor = Integer.parseInt(m.group(2));

    String patchString = m.group(3);
    // A missing patch becomes 0.
    int patch = patchString == null ? 0 : Integer.parseInt(patchString);

    Status status;
    String typeString = m.group(4);

    if (typeString == null) {
      status = Status.r;
    } else {
      char statusType = typeString.charAt(0);

      switch (statusType) {
        case 'd':
          status = Status.d;
          break;
        case 'a':
          status = Status.a;
          break;
        case 'b':
          status = Status.b;
          break;
        default:
          throw new AssertionError("unknown status: " + statusType + " for \"" + s + "\".");
      }
    }

    String statusNumberString = m.group(5);
    // A missing status number becomes 0, which the constructor accepts only for release status.
    int statusNumber = statusNumberString == null ? 0 : Integer.parseInt(statusNumberString);

    // Values that parseInt cannot represent throw NumberFormatException before this point.
    return new VersionNumber(major, minor, patch, status, statusNumber);
  }
}
