/*
 * Checks the MS1 peak search on five built scans: it sums the peak's intensity and reports its ppm
 * error when enough scans hold it, and a scan number that is no MS1 scan falls back to the
 * retention-time search.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.umich.andykong.msfragger.Spectrum;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.jupiter.api.Test;

class Ms1PeakFinderTest {
  @Test
  void findsThePeakWithItsErrorOnlyInEnoughScans() throws Exception {
    // Scans 1, 3, 5, 7, 9 at 1 to 5 min; the first three hold a peak 10 ppm above 500.
    Spectrum[] scans = new Spectrum[5];
    for (int i = 0; i < scans.length; ++i) {
      float[] mzs = i < 3 ? new float[]{700, 500.005F, 300} : new float[]{300};
      float[] intensities = i < 3 ? new float[]{1, 100, 1} : new float[]{1};
      // Filled from the end, so the array runs from scan 9 down to scan 1.
      scans[4 - i] = CalibrationExample.spectrum(2 * i + 1, (byte) 0, (byte) 1, i + 1, 0, mzs, intensities, 0);
    }
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Ms1PeakFinder finder = new Ms1PeakFinder(executor, 1, scans, 20, false);
    executor.shutdown();

    Ms1PeakFinder.Peak peak = finder.findPeak(500, 1, 5, 20, 4, 3);
    // Three scans with intensity 100 each sum to 300.
    assertEquals(300, peak.intensity, 1e-3);
    assertEquals(10, peak.massErrorPpm, 0.1);
    assertEquals(0, finder.findPeak(500, 1, 5, 20, 4, 4).intensity);
    // Scan 100 is no MS1 scan: the search starts at the scan nearest in retention time.
    assertEquals(300, finder.findPeak(500, 2.1F, 100, 20, 1, 3).intensity, 1e-3);
    // Near 4.9 min the nearest scan is scan 9, and the scans it reaches don't hold the peak.
    assertEquals(0, finder.findPeak(500, 4.9F, 100, 20, 1, 1).intensity);
  }
}
