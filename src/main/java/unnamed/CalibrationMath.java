/*
 * Pure static arithmetic with no state beyond a residue mass table, filled once when the class
 * loads. The fragment calculation reads that table. The correlation and summary statistics work on
 * any numbers given and return NaN rather than throwing on constant or empty input.
 */
package unnamed;

import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;

/**
 * Static helpers of the mass calibration: isotope envelope correlation, fragment reference m/z
 * values, mean and spread.
 */
public class CalibrationMath {
  static final double PROTON_MASS = 1.00727646688;
  // Monoisotopic residue masses of the 20 standard amino acids, indexed by letter - 'A'.
  private static final double[] RESIDUE_MASSES = new double[26];

  static {
    String residues = "GASPVTCLINDQKEMHFRYW";
    double[] masses = {57.02146, 71.03711, 87.03203, 97.05276, 99.06841, 101.04768, 103.00919, 113.08406, 113.08406, 114.04293,
        115.02694, 128.05858, 128.09496, 129.04259, 131.04049, 137.05891, 147.06841, 156.10111, 163.06333, 186.07931};
    for (int i = 0; i < masses.length; ++i) {
      RESIDUE_MASSES[residues.charAt(i) - 'A'] = masses[i];
    }
  }

  /**
   * The Pearson correlation between the intensities of peaks[from..to) and theoretical[0..to-from);
   * NaN when either is constant.
   */
  static double isotopeCorrelation(Ms1PeakFinder.Peak[] peaks, int from, int to, double[] theoretical) {
    // The deviations need both means, so the data are read twice. For intensities 1000, 600 and
    // 250 against 1, 0.6 and 0.25, the means are 616.67 and 0.6167, every deviation is
    // proportional, and the result is 1.
    int n = to - from;
    double observedMean = 0;
    double theoreticalMean = 0;
    for (int i = 0; i < n; ++i) {
      observedMean += peaks[from + i].intensity / n;
      theoreticalMean += theoretical[i] / n;
    }
    double covariance = 0;
    double observedVariance = 0;
    double theoreticalVariance = 0;
    for (int i = 0; i < n; ++i) {
      double observed = peaks[from + i].intensity - observedMean;
      double expected = theoretical[i] - theoreticalMean;
      covariance += observed * expected;
      observedVariance += observed * observed;
      theoreticalVariance += expected * expected;
    }
    // With a constant side, both variance and covariance are 0, and 0 / 0 is NaN.
    return covariance / Math.sqrt(observedVariance * theoreticalVariance);
  }

  /**
   * The fragment reference m/z values of a peptide: for each charge from 1 to maxCharge, each
   * N-terminal ion offset with each prefix of 1 + nTermSkip to length - 1 residues, and each
   * C-terminal ion offset with each suffix of 1 + cTermSkip to length - 1 residues, the residue
   * masses with their modifications, the terminal mass and the offset, plus charge protons, divided
   * by the charge.
   */
  static double[] computeFragmentMzs(String peptide, float[] modifications, float nTermMass, float cTermMass, int maxCharge,
                                            double[] nTermIonOffsets, double[] cTermIonOffsets, int nTermSkip, int cTermSkip) {
    int length = peptide.length();
    // prefixes[k] holds the mass of the first k residues with their modifications.
    double[] prefixes = new double[length + 1];
    for (int i = 0; i < length; ++i) {
      prefixes[i + 1] = prefixes[i] + RESIDUE_MASSES[peptide.charAt(i) - 'A'] + modifications[i];
    }
    // Math.max keeps the array size non-negative when the skip or a short peptide leaves no ions;
    // the loops below then do not run. The modifications array must be at least as long as the
    // peptide.
    int nTermCount = Math.max(0, length - 1 - nTermSkip);
    int cTermCount = Math.max(0, length - 1 - cTermSkip);
    // The layout is, for each charge, all N-terminal ions for each offset, then all C-terminal
    // ones. For GAS with one offset each and charge 1, that gives b1, b2, y1, y2.
    double[] masses = new double[maxCharge * (nTermIonOffsets.length * nTermCount + cTermIonOffsets.length * cTermCount)];
    int index = 0;
    for (int charge = 1; charge <= maxCharge; ++charge) {
      for (double offset : nTermIonOffsets) {
        for (int k = 1 + nTermSkip; k < length; ++k) {
          masses[index++] = (prefixes[k] + nTermMass + offset + charge * PROTON_MASS) / charge;
        }
      }
      for (double offset : cTermIonOffsets) {
        for (int k = 1 + cTermSkip; k < length; ++k) {
          // prefixes[length] - prefixes[length - k] is the mass of the last k residues. For GAS
          // with phosphorylated S and water, y1 = 87.03203 + 79.96633 + 18.0105647 + 1.0072765 =
          // 186.0162012.
          masses[index++] = (prefixes[length] - prefixes[length - k] + cTermMass + offset + charge * PROTON_MASS) / charge;
        }
      }
    }
    return masses;
  }

  /** The arithmetic mean; NaN for an empty list. */
  static double mean(DoubleArrayList values) {
    return values.isEmpty() ? Double.NaN : values.sum() / values.size();
  }

  /** The standard deviation about the given mean; NaN for an empty list. */
  static double spread(DoubleArrayList values, double mean) {
    double sum = 0;
    for (int i = 0; i < values.size(); ++i) {
      sum += (values.get(i) - mean) * (values.get(i) - mean);
    }
    // Dividing by the count, not count - 1, gives the population deviation. An empty list gives
    // sqrt(0 / 0), which is NaN.
    return Math.sqrt(sum / values.size());
  }
}
