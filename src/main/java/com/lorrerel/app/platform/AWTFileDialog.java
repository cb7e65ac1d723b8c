package com.lorrerel.app.platform;

public class AWTFileDialog implements com.lorrerel.ui.filedialog.RFileDialog {
}
