// Stand-in for the isotope distribution library that no registry serves: the isotope pattern of an
// averagine molecule of a given neutral mass.
package precise;

public class IsotopeDistributionApi {
  private static final int PEAKS = 10;
  // Per 111.1254 Da of averagine: atom counts of C, H, N, O and S.
  private static final double AVERAGINE_MASS = 111.1254;
  private static final double[] AVERAGINE_ATOMS = {4.9384, 7.7583, 1.3577, 1.4773, 0.0417};
  // Natural abundances of each element's isotopes, by extra neutrons (0, +1, +2, ...).
  private static final double[][] ISOTOPE_ABUNDANCES = {
      {0.9893, 0.0107},
      {0.999885, 0.000115},
      {0.99636, 0.00364},
      {0.99757, 0.00038, 0.00205},
      {0.9499, 0.0075, 0.0425, 0, 0.0001}
  };

  /**
   * Relative abundances of the peaks M, M+1, M+2, ... of an averagine molecule of neutralMass; the
   * largest is 1.
   */
  public double[] getTheoIsotopeDistribution(double neutralMass) {
    double[] distribution = new double[PEAKS];
    distribution[0] = 1;
    for (int element = 0; element < AVERAGINE_ATOMS.length; ++element) {
      long atoms = Math.round(neutralMass / AVERAGINE_MASS * AVERAGINE_ATOMS[element]);
      for (long atom = 0; atom < atoms; ++atom) {
        distribution = convolve(distribution, ISOTOPE_ABUNDANCES[element]);
      }
    }
    double max = 0;
    for (double abundance : distribution) {
      max = Math.max(max, abundance);
    }
    for (int i = 0; i < PEAKS; ++i) {
      distribution[i] /= max;
    }
    return distribution;
  }

  private static double[] convolve(double[] distribution, double[] isotopes) {
    double[] result = new double[PEAKS];
    for (int i = 0; i < PEAKS; ++i) {
      for (int j = 0; j < isotopes.length && i + j < PEAKS; ++j) {
        result[i + j] += distribution[i] * isotopes[j];
      }
    }
    return result;
  }
}
