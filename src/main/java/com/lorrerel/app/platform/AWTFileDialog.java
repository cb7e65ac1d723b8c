/*
 * Keeps the directory, filter and save file between calls and opens a new AWT FileDialog for each
 * ask, in that ask's mode and owned by the root pane's window. The chosen file, or null when
 * cancelled, stays until the next ask.
 */
package com.lorrerel.app.platform;

import com.lorrerel.ui.DataFile;
import com.lorrerel.ui.filedialog.RFileDialog;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * The system's native file dialog, through AWT.
 */
public class AWTFileDialog implements RFileDialog {
  private String mDirectory;
  private File mSaveFile;
  private DataFile.ExtensionFileFilter mFilter;
  private File mSelectedFile;

  /** mode, FileDialog.LOAD or SAVE, is the dialog's intended use; each ask opens its own kind. */
  public AWTFileDialog(JRootPane rootPane, String defaultPath, int mode) {
    mDirectory = defaultPath;
  }

  @Override
  public void setDefaultPath(String defaultPath) {
    mDirectory = defaultPath;
  }

  @Override
  public void setFileFilter(DataFile.ExtensionFileFilter fileFilter) {
    mFilter = fileFilter;
  }

  @Override
  public void setSaveFile(File saveFile) {
    mSaveFile = saveFile;
  }

  @Override
  public void askForLoadFile(JRootPane rootPane) {
    ask(rootPane, FileDialog.LOAD);
  }

  @Override
  public void askForSaveFile(JRootPane rootPane) {
    ask(rootPane, FileDialog.SAVE);
  }

  private void ask(JRootPane rootPane, int mode) {
    // The owner is a Dialog or a Frame, as the window holding the root pane is; with no root pane
    // the dialog has no owner.
    Window owner = rootPane != null ? SwingUtilities.getWindowAncestor(rootPane) : null;
    FileDialog dialog = owner instanceof Dialog ? new FileDialog((Dialog) owner, "", mode) : new FileDialog((Frame) owner, "", mode);
    if (mDirectory != null)
      dialog.setDirectory(mDirectory);
    // In save mode the save file's folder takes the place of the default directory, and its name
    // is filled in.
    if (mode == FileDialog.SAVE && mSaveFile != null) {
      if (mSaveFile.getParent() != null)
        dialog.setDirectory(mSaveFile.getParent());
      dialog.setFile(mSaveFile.getName());
    }
    if (mFilter != null)
      dialog.setFilenameFilter((dir, name) -> mFilter.accept(new File(dir, name)));
    // The dialog is modal, so this blocks until the user closes it.
    dialog.setVisible(true);
    // getFile is null on cancel, which clears any earlier choice.
    mSelectedFile = dialog.getFile() != null ? new File(dialog.getDirectory(), dialog.getFile()) : null;
    // Each ask makes its own dialog, so this one is disposed as soon as its result is read.
    dialog.dispose();
  }

  @Override
  public File getSelectedFile() {
    return mSelectedFile;
  }
}
