// Stand-in for the MS file toolbox's PSI-MS controlled vocabulary terms (the toolbox version this
// code needs is served by no registry): the terms that the calibration tags its output with.
package umich.ms.fileio.filetypes.mzml.util;

public enum PSIMSCV {
  MS_CALIBRATION_SPECTRUM("MS:1000928", "calibration spectrum"),
  MS_DEISOTOPE("MS:1000033", "deisotoping"),
  MS_DECHARGING("MS:1000034", "charge deconvolution");

  public final String accession;
  public final String cvName;

  PSIMSCV(String accession, String cvName) {
    this.accession = accession;
    this.cvName = cvName;
  }
}
