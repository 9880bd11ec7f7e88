// Stand-in for the MS file toolbox's binding to the vendor's (Bruker's) native timsTOF library. No
// such library can be had here, so none is ever loaded.
package umich.ms.fileio.filetypes.bruker;

public class Timsdata {
  /** The name of the loaded native library, or null when none is loaded. */
  public static String getLoadedLibName() {
    return null;
  }
}
