// Stand-in for the MS file toolbox's scan interface (the toolbox version this code needs is served
// by no registry): the getters that the mzML writer reads.
package umich.ms.datatypes.scan;

public interface IScan {
  int getNum();

  int getMsLevel();

  /** Retention time in minutes. */
  double getRt();

  double getPrecursorMz();

  int getPrecursorCharge();

  float[] getMzs();

  float[] getIntensities();
}
