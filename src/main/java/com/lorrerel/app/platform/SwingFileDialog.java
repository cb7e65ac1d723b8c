package com.lorrerel.app.platform;

public class SwingFileDialog implements com.lorrerel.ui.filedialog.RFileDialog {
}
