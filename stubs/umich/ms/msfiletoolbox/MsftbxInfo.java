// Stand-in for the MS file toolbox's version information: the version of these stand-ins.
package umich.ms.msfiletoolbox;

public class MsftbxInfo {
  public static String getVersion() {
    return "stubs-1.0";
  }
}
