/*
 * Checks the calibration arithmetic against hand-worked numbers: a modified fragment list, a
 * matching and a reversed isotope envelope, and a textbook mean and deviation.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;
import org.junit.jupiter.api.Test;

class CalibrationMathTest {
  @Test
  void fragmentMzsOfAModifiedPeptide() {
    // GAS, acetylated N-terminus, phosphorylated S: b1, b2, y1, y2 worked out by hand.
    double[] mzs = CalibrationMath.computeFragmentMzs("GAS", new float[]{0, 0, 79.96633F}, 42.010565F, 0, 1,
        CalibrationExample.B_ION_OFFSETS, CalibrationExample.Y_ION_OFFSETS, 0, 0);
    // b1 = 57.02146 + 42.010565 + 1.0072765 = 100.0393015, and b2 adds alanine's 71.03711. y1 and
    // y2 carry the phosphate and water instead of the acetyl.
    assertArrayEquals(new double[]{100.0393015, 171.0764115, 186.0162012, 257.0533112}, mzs, 1e-5);
  }

  @Test
  void isotopeCorrelationOfMatchingAndReversedEnvelopes() {
    Ms1PeakFinder.Peak[] peaks = new Ms1PeakFinder.Peak[4];
    double[] intensities = {0, 1000, 600, 250};
    for (int i = 0; i < peaks.length; ++i) {
      peaks[i] = new Ms1PeakFinder.Peak();
      peaks[i].intensity = intensities[i];
    }
    // Indices 1 to 3 skip the leading 0 peak. The reversed envelope gives a correlation of about
    // -0.997.
    assertEquals(1, CalibrationMath.isotopeCorrelation(peaks, 1, 4, new double[]{1, 0.6, 0.25}), 1e-9);
    assertTrue(CalibrationMath.isotopeCorrelation(peaks, 1, 4, new double[]{0.25, 0.6, 1}) < -0.9);
  }

  @Test
  void meanAndSpread() {
    DoubleArrayList values = DoubleArrayList.newListWith(2, 4, 4, 4, 5, 5, 7, 9);
    assertEquals(5, CalibrationMath.mean(values), 1e-12);
    // The squared deviations from 5 sum to 32, and 32 / 8 = 4, whose root is 2.
    assertEquals(2, CalibrationMath.spread(values, 5), 1e-12);
    assertTrue(Double.isNaN(CalibrationMath.mean(new DoubleArrayList())));
  }
}
