/*
 * Stand-in for the program's native macOS access library, which cannot be had. It answers as a
 * platform without those native calls: no system tweaks, no system tab preference, no full screen,
 * and file dialogs through AWT's own FileDialog.
 */
package com.lannetia.jni;

import com.lorrerel.ui.DataFile;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.security.PrivilegedAction;

public class OSAccess {
  private static final OSAccess sInstance = new OSAccess();

  public static OSAccess instance() {
    return sInstance;
  }

  public void startSystemTweak() {
  }

  /** The system's tab preference: 1 = never prefer tabs (no system setting to read here). */
  public int preferTabs() {
    return 1;
  }

  public boolean isFullScreen() {
    return false;
  }

  public String showFileDialog(String title, boolean save, boolean usePackages, boolean multiSelect,
      DataFile.ExtensionFileFilter filter, File saveFile) {
    FileDialog dialog = new FileDialog((Frame) null, title, save ? FileDialog.SAVE : FileDialog.LOAD);
    if (saveFile != null) {
      dialog.setDirectory(saveFile.getParent());
      dialog.setFile(saveFile.getName());
    }
    if (filter != null) {
      dialog.setFilenameFilter((dir, name) -> filter.accept(new File(dir, name)));
    }
    dialog.setVisible(true);
    String file = dialog.getFile();
    String path = file == null ? null : new File(dialog.getDirectory(), file).getPath();
    dialog.dispose();
    return path;
  }

  /** Reads a boolean system property. */
  public static class GetBooleanAction implements PrivilegedAction<Boolean> {
    private final String mName;

    public GetBooleanAction(String name) {
      mName = name;
    }

    @Override
    public Boolean run() {
      return Boolean.getBoolean(mName);
    }
  }
}
