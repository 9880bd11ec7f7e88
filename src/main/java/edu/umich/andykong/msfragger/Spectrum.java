/*
 * Holds one scan's metadata and peaks and turns it into the scan objects that the mzML and mzBIN
 * writers take. The constructor keeps the caller's peak arrays by reference, stores the same
 * references as the mzBIN peaks, and keeps a float copy of the precursor m/z. Later code can
 * replace the non-final fields mzs, mzmlMzs and originalPrecursorMz while mzbinMzs still points at
 * the arrays given here.
 */
package edu.umich.andykong.msfragger;

import umich.ms.datatypes.scan.IScan;
import umich.ms.fileio.filetypes.mzbin.MZBINScan;

/**
 * One scan of a run. The natural order is by scan number. The peaks in mzs run in ascending m/z
 * order.
 */
public class Spectrum implements Comparable<Spectrum> {
  public final String runName;
  public final int scanNum;
  public final String nativeId;
  public final String scanType;
  public final String polarity;
  public final byte charge;
  public final byte msLevel;
  /** In minutes. */
  public final float retentionTime;
  public final float basePeakIntensity;
  public final double precursorMz;
  public final double isolationLowerMz;
  public final double isolationUpperMz;
  public final double totalIonCurrent;
  public final double collisionEnergy;
  public final double lowestMz;
  public final double highestMz;
  /**
   * This field is not final. Assigning a new array here leaves mzbinMzs on the constructor's
   * array, because both start as the same reference, not a copy.
   */
  public float[] mzs;
  public final float[] intensities;
  public final float ionMobility;
  public final float injectionTime;
  public final int precursorScanNum;
  /** The peaks for mzBIN output, set to mzs and intensities. */
  public final float[] mzbinMzs;
  public final float[] mzbinIntensities;
  /** The peaks kept for mzML output, null until a reader sets them. */
  public float[] mzmlMzs;
  public float[] mzmlIntensities;
  /** The precursor m/z before calibration, set to precursorMz. */
  public float originalPrecursorMz;

  public Spectrum(String runName, int scanNum, String nativeId, String scanType, String polarity, byte charge, byte msLevel,
                  float retentionTime, float basePeakIntensity, double precursorMz, double isolationLowerMz, double isolationUpperMz,
                  double totalIonCurrent, double collisionEnergy, double lowestMz, double highestMz, float[] mzs, float[] intensities,
                  float ionMobility, float injectionTime, int precursorScanNum) {
    this.runName = runName;
    this.scanNum = scanNum;
    this.nativeId = nativeId;
    this.scanType = scanType;
    this.polarity = polarity;
    this.charge = charge;
    this.msLevel = msLevel;
    this.retentionTime = retentionTime;
    this.basePeakIntensity = basePeakIntensity;
    this.precursorMz = precursorMz;
    this.isolationLowerMz = isolationLowerMz;
    this.isolationUpperMz = isolationUpperMz;
    this.totalIonCurrent = totalIonCurrent;
    this.collisionEnergy = collisionEnergy;
    this.lowestMz = lowestMz;
    this.highestMz = highestMz;
    this.mzs = mzs;
    this.intensities = intensities;
    this.ionMobility = ionMobility;
    this.injectionTime = injectionTime;
    this.precursorScanNum = precursorScanNum;
    this.mzbinMzs = mzs;
    this.mzbinIntensities = intensities;
    // The float cast keeps about seven significant digits. Near m/z 1000 the float step is about
    // 6.1e-5, so the stored value can differ from precursorMz by up to 3e-5, about 0.03 ppm.
    this.originalPrecursorMz = (float) precursorMz;
  }

  @Override
  public int compareTo(Spectrum other) {
    // Integer.compare cannot overflow as a subtraction could. Spectra from different runs with the
    // same scan number compare equal, and the stable object sorts keep their input order.
    return Integer.compare(scanNum, other.scanNum);
  }

  /**
   * This spectrum as a scan for the mzML writer. Its precursor m/z is originalPrecursorMz, the
   * value kept before calibration, when isCalibrated, else precursorMz.
   */
  public IScan toScan(boolean isCalibrated) {
    // Both values are read once here and captured by the returned scan, so assigning mzs
    // afterwards does not change a scan already made.
    double scanPrecursorMz = isCalibrated ? originalPrecursorMz : precursorMz;
    float[] scanMzs = mzs;
    return new IScan() {
      public int getNum() {
        return scanNum;
      }

      public int getMsLevel() {
        return msLevel;
      }

      public double getRt() {
        return retentionTime;
      }

      public double getPrecursorMz() {
        return scanPrecursorMz;
      }

      public int getPrecursorCharge() {
        return charge;
      }

      public float[] getMzs() {
        return scanMzs;
      }

      public float[] getIntensities() {
        return intensities;
      }
    };
  }

  public MZBINScan toMzbinScan() {
    return new MZBINScan(scanNum, msLevel, retentionTime, charge, precursorMz, originalPrecursorMz, mzs, intensities);
  }
}
