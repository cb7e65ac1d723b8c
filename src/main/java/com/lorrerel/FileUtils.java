package com.lorrerel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {
  /** Copies the file, replacing any file at the destination. */
  public static void copy(File source, File destination) throws IOException {
    // Without REPLACE_EXISTING, Files.copy throws when the destination already exists.
    Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
