package com.lorrerel.ui.filedialog;

public interface RFileDialog {
}
