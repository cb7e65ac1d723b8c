/*
 * One JFileChooser serves every ask, so its directory, filter and selection carry over from one
 * use to the next. The chosen file, or null when cancelled, is kept until the next ask.
 */
package com.lorrerel.app.platform;

import com.lorrerel.ui.DataFile;
import com.lorrerel.ui.filedialog.RFileDialog;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JRootPane;

/**
 * The file dialog drawn by Swing.
 */
public class SwingFileDialog implements RFileDialog {
  private final JFileChooser mChooser = new JFileChooser();
  private File mSelectedFile;

  public SwingFileDialog(String defaultPath) {
    setDefaultPath(defaultPath);
  }

  @Override
  public void setDefaultPath(String defaultPath) {
    // With a null path the chooser keeps its current directory.
    if (defaultPath != null)
      mChooser.setCurrentDirectory(new File(defaultPath));
  }

  @Override
  public void setFileFilter(DataFile.ExtensionFileFilter fileFilter) {
    mChooser.setFileFilter(fileFilter);
  }

  @Override
  public void setSaveFile(File saveFile) {
    // Preselects the file; this holds for load asks too, as the chooser is shared.
    mChooser.setSelectedFile(saveFile);
  }

  @Override
  public void askForLoadFile(JRootPane rootPane) {
    // Any outcome other than approve, such as cancel, clears the earlier result.
    mSelectedFile = mChooser.showOpenDialog(rootPane) == JFileChooser.APPROVE_OPTION ? mChooser.getSelectedFile() : null;
  }

  @Override
  public void askForSaveFile(JRootPane rootPane) {
    mSelectedFile = mChooser.showSaveDialog(rootPane) == JFileChooser.APPROVE_OPTION ? mChooser.getSelectedFile() : null;
  }

  @Override
  public File getSelectedFile() {
    return mSelectedFile;
  }
}
