/*
 * Pairs a run's input file with its extension, the text after the file name's last dot, so
 * "run.mzML" gives "mzML".
 */
package edu.umich.andykong.msfragger.data;

import edu.umich.andykong.msfragger.MSFragger;

import java.io.File;

/**
 * The run's input file and its extension (without the dot).
 */
public class RawFile {
  public final File file;
  public final String extension;

  public RawFile(File file) {
    this.file = file;
    this.extension = MSFragger.splitPath(file.getPath(), true)[1];
  }
}
