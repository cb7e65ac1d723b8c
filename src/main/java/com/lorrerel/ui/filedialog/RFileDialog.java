package com.lorrerel.ui.filedialog;

import com.lorrerel.ui.DataFile;

import java.io.File;

import javax.swing.JRootPane;

import org.jetbrains.annotations.Nullable;

/**
 * A dialog in which the user picks a file to open or to save to.
 */
public interface RFileDialog {
  /** Makes file dialogs of the platform's own kind. */
  interface FileDialogFactory {
    /**
     * isSave makes a dialog for saving rather than one for opening.
     */
    RFileDialog createFileDialog(JRootPane rootPane, String defaultPath, boolean isSave);
  }

  /** The folder the dialog starts in. */
  void setDefaultPath(String defaultPath);

  void setFileFilter(DataFile.ExtensionFileFilter fileFilter);

  /** The file a save dialog proposes. */
  void setSaveFile(@Nullable File saveFile);

  /**
   * Afterwards getSelectedFile gives the file chosen, or null if the user cancelled.
   */
  void askForLoadFile(JRootPane rootPane);

  void askForSaveFile(JRootPane rootPane);

  /** The file chosen by the last ask, or null when the user cancelled. */
  @Nullable
  File getSelectedFile();
}
