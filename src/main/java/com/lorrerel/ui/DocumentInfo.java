package com.lorrerel.ui;

import com.lorrerel.Res;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A kind of file the program reads or writes: its description and extensions (with their dots,
 * the first being the one new files get), the extension of its templates, and the extensions of
 * an older format it still reads. From a resource bundle, the value under the name is the
 * description, and the values under name.extensions, name.template and name.expired list those
 * extensions, separated by commas.
 */
public class DocumentInfo {
  private final String mDescription;
  private final List<String> mExtensions;
  @Nullable
  private final String mTemplateExtension;
  @Nullable
  private final DocumentInfo mExpiredInfo;
  private boolean mShouldPerformSaveAsWhenSaving;

  public DocumentInfo(String resourceName, Res res) {
    mDescription = res.get(resourceName);
    // Needs at least one extension, or getPrimaryExtension throws.
    mExtensions = split(res.get(resourceName + ".extensions"));
    mTemplateExtension = res.getString(resourceName + ".template", null);
    String expired = res.getString(resourceName + ".expired", null);
    // The value under name.expired is the older format's list of extensions. That kind shares this
    // description and has no templates of its own.
    mExpiredInfo = expired != null ? new DocumentInfo(expired, mDescription) : null;
  }

  /** A kind with comma-separated extensions and no templates. */
  public DocumentInfo(String extensions, String description) {
    this(split(extensions).toArray(new String[0]), description);
  }

  public DocumentInfo(String[] extensions, String description) {
    mDescription = description;
    // Copied into a list that can change, and List.of throws on a null entry.
    mExtensions = new ArrayList<>(List.of(extensions));
    mTemplateExtension = null;
    mExpiredInfo = null;
  }

  private static List<String> split(String extensions) {
    List<String> list = new ArrayList<>();
    // Spaces around entries and blank entries are dropped, so " .a, ,.b" gives [".a", ".b"].
    for (String extension : extensions.split(",")) {
      if (!extension.trim().isEmpty())
        list.add(extension.trim());
    }
    return list;
  }

  public String getDescription() {
    return mDescription;
  }

  public List<String> getExtensionList() {
    // The live list, so changes made through it change this kind.
    return mExtensions;
  }

  public String getPrimaryExtension() {
    return mExtensions.get(0);
  }

  @Nullable
  public DocumentInfo getExpiredInfo() {
    return mExpiredInfo;
  }

  public boolean isTemplateAllowed() {
    return mTemplateExtension != null;
  }

  @Nullable
  public String getTemplateExtension() {
    return mTemplateExtension;
  }

  /**
   * Templates are described like the documents themselves.
   */
  public String getTemplateDescription() {
    return mDescription;
  }

  public boolean isMatchWithExtension(File file) {
    for (String extension : mExtensions) {
      if (hasExtension(file, extension))
        return true;
    }
    return false;
  }

  public boolean isMatchWithTemplate(File file) {
    return mTemplateExtension != null && hasExtension(file, mTemplateExtension);
  }

  public boolean isMatchWithExpiredExtension(File file) {
    return mExpiredInfo != null && mExpiredInfo.isMatchWithExtension(file);
  }

  public boolean isMatchWithExpiredTemplate(File file) {
    return mExpiredInfo != null && mExpiredInfo.isMatchWithTemplate(file);
  }

  /** Whether a file chosen for saving is created at once; no kind here asks for that. */
  public boolean getCreateSaveFile() {
    return false;
  }

  public boolean shouldPerformSaveAsWhenSaving() {
    return mShouldPerformSaveAsWhenSaving;
  }

  /** Makes a save of a document of this kind ask for a new file, as for examples and templates. */
  public void setShouldPerformSaveAsWhenSaving(boolean shouldPerformSaveAs) {
    mShouldPerformSaveAsWhenSaving = shouldPerformSaveAs;
  }

  private static boolean hasExtension(File file, String extension) {
    // Case is ignored, using the root locale so the user's language cannot change the match. Only
    // the ending is compared, so an extension given without its dot matches any name ending in
    // those letters.
    return file.getName().toLowerCase(Locale.ROOT).endsWith(extension.toLowerCase(Locale.ROOT));
  }
}
