// Stand-in for the MS file toolbox's mzBIN writer (the toolbox version this code needs is served by
// no registry). It writes a plain binary file: the tag "MZBIN", the toolbox version and the vendor
// library name (a null one written empty), the scan count, then for each scan its number, MS level,
// retention time, charge, precursor m/z, original precursor m/z, peak count, m/z values and
// intensities.
package umich.ms.fileio.filetypes.mzbin;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class MZBINFile {
  private final String path;
  private final List<?> scans;
  private final String toolboxVersion;
  private final String vendorLibraryName;

  /** The scans are MZBINScan records. */
  public MZBINFile(String path, List<?> scans, String toolboxVersion, String vendorLibraryName) {
    this.path = path;
    this.scans = scans;
    this.toolboxVersion = toolboxVersion;
    this.vendorLibraryName = vendorLibraryName;
  }

  public void writeMZBIN() throws IOException {
    try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(Paths.get(path))))) {
      dos.writeUTF("MZBIN");
      dos.writeUTF(toolboxVersion == null ? "" : toolboxVersion);
      dos.writeUTF(vendorLibraryName == null ? "" : vendorLibraryName);
      dos.writeInt(scans.size());
      for (Object o : scans) {
        MZBINScan scan = (MZBINScan) o;
        dos.writeInt(scan.scanNum());
        dos.writeInt(scan.msLevel());
        dos.writeFloat(scan.retentionTime());
        dos.writeByte(scan.charge());
        dos.writeDouble(scan.precursorMz());
        dos.writeFloat(scan.originalPrecursorMz());
        dos.writeInt(scan.mzs().length);
        for (float mz : scan.mzs()) {
          dos.writeFloat(mz);
        }
        for (float intensity : scan.intensities()) {
          dos.writeFloat(intensity);
        }
      }
    }
  }
}
