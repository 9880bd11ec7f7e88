// Stand-in for the MS file toolbox's mzBIN scan record (the toolbox version this code needs is
// served by no registry): one scan as MZBINFile writes it, ordered by scan number.
package umich.ms.fileio.filetypes.mzbin;

public record MZBINScan(int scanNum, int msLevel, float retentionTime, byte charge, double precursorMz,
                        float originalPrecursorMz, float[] mzs, float[] intensities) implements Comparable<MZBINScan> {
  @Override
  public int compareTo(MZBINScan other) {
    return Integer.compare(scanNum, other.scanNum);
  }
}
