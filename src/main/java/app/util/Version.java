package app.util;

/**
 * The version of the library, as the jar's manifest gives it.
 */
public class Version {
  private Version() {
  }

  public static String getVersion() {
    String v = Version.class.getPackage().getImplementationVersion();
    // The implementation version is null when the manifest gives none.
    return v != null ? v : "unspecified";
  }
}
