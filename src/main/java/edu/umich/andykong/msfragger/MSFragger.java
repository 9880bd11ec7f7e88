/*
 * Splits a path into stem and last extension by searching only the final name for a dot.
 * "/data/run.d/run" therefore gives stem "run" and extension "", never "d/run".
 */
package edu.umich.andykong.msfragger;

import java.io.File;

public class MSFragger {
  /**
   * Splits a path into {prefix, extension}: the prefix is the path less its last extension, and
   * less its directory unless keepDirectory; the extension has no dot and is "" when there is none.
   */
  public static String[] splitPath(String path, boolean keepDirectory) {
    String name = new File(path).getName();
    String prefix = keepDirectory ? path.substring(0, path.length() - name.length()) : "";
    int dot = name.lastIndexOf('.');
    if (dot < 0) {
      return new String[]{prefix + name, ""};
    }
    return new String[]{prefix + name.substring(0, dot), name.substring(dot + 1)};
  }
}
