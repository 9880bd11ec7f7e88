/*
 * Calibrates the example's synthetic runs and checks the error statistics and the files written
 * next to the input. It also checks that the stored grid and per-scan offsets, passed to
 * correctMass, undo the correction. One weighted calibration runs once before all tests into a
 * shared temporary folder, and most tests read its outputs, so none may change those files. The
 * remaining tests calibrate fresh runs in their own folders.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.umich.andykong.msfragger.InstrumentReader;
import edu.umich.andykong.msfragger.MSFragger;
import edu.umich.andykong.msfragger.Spectrum;
import edu.umich.andykong.msfragger.data.RawFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import umich.ms.datatypes.scan.props.Instrument;

class MassCalibrationTest {
  static final ExecutorService executor = Executors.newFixedThreadPool(CalibrationExample.THREADS);
  @TempDir
  static Path folder;
  static CalibrationExample.SyntheticRun run;
  static float[][] originalMs1Mzs;
  static MassCalibration calibration;

  /** The example's run: weighted grid, MS1 spectra, charge calibration, calibrated mzML and indexed mzBIN. */
  @BeforeAll
  static void calibrate() {
    run = new CalibrationExample.SyntheticRun(42, 80);
    // The peaks are copied before calibrating because calibration changes the MS1 peaks in
    // run.ms1, which the MS1 test compares against these copies.
    originalMs1Mzs = Arrays.stream(run.ms1).map(s -> s.mzs.clone()).toArray(float[][]::new);
    calibration = calibrate(folder.toFile(), run, true, run.ms1);
  }

  static MassCalibration calibrate(File directory, CalibrationExample.SyntheticRun run, boolean weighted, Spectrum[] ms1) {
    // Writing the input first gives RawFile a real file; the tests then find the calibrated
    // outputs under the run's name in the same directory.
    return new MassCalibration(executor, new RawFile(CalibrationExample.writeInput(directory, run)), ms1, run.ms2, run.identifications,
        CalibrationExample.B_ION_OFFSETS, CalibrationExample.Y_ION_OFFSETS, 20, 20, CalibrationExample.THREADS, true, false, true,
        weighted, false, false, true);
  }

  @AfterAll
  static void shutdown() {
    executor.shutdown();
  }

  static void assertCalibrated(MassCalibration calibration) {
    // Before calibration both errors sit near the 8 ppm built into the run, and after it near 0,
    // each within 0.5 ppm.
    assertEquals(CalibrationExample.SYSTEMATIC_PPM, calibration.ms1MassMean, 0.5);
    assertEquals(CalibrationExample.SYSTEMATIC_PPM, calibration.ms2MassMean, 0.5);
    assertEquals(0, calibration.ms1ErrorMean, 0.5);
    assertEquals(0, calibration.ms2ErrorMean, 0.5);
  }

  @Test
  void weightedRunCalibratesAndWritesItsFiles() throws Exception {
    assertCalibrated(calibration);
    assertTrue(Files.size(folder.resolve("run.mzBIN_calibrated")) > 0);
    MassCalibration.CalibrationData data = MassCalibration.readCalibration(folder.resolve("run.ms1bin"));
    assertTrue(data.weighted);
    assertTrue(data.grid.length > 1 && data.grid[0].length > 1);
    // There is one stored offset per MS2 scan.
    assertEquals(run.ms2.size(), data.offsets.size());
    Map<Integer, Double> calibrated = CalibrationExample.readPrecursors(folder.resolve("run_calibrated.mzML"));
    for (Spectrum spec : run.ms2.values()) {
      // Second-isotope scans are skipped because their calibrated precursor also moved by an
      // isotope step.
      if (!run.secondIsotopeScans.contains(spec.scanNum)) {
        double restored = MassCalibration.correctMass(spec.retentionTime, calibrated.get(spec.scanNum), spec.scanNum, true, data.grid, data.offsets);
        // A relative tolerance of 1e-7 is 0.1 ppm, or 5e-5 at 500 m/z.
        assertEquals(spec.precursorMz, restored, spec.precursorMz * 1e-7);
      }
    }
  }

  @Test
  void ms1PeaksAreCorrectedOnceWithMzmlAndIndexedMzbin() {
    MassCalibration.CalibrationData data = MassCalibration.readCalibration(folder.resolve("run.ms1bin"));
    for (int s = 0; s < run.ms1.length; ++s) {
      Spectrum spec = run.ms1[s];
      for (int i = 0; i < spec.mzs.length; ++i) {
        double restored = MassCalibration.correctMass(spec.retentionTime, spec.mzs[i], spec.scanNum + 1, true, data.grid, data.offsets);
        // A relative tolerance of 5e-7 is 0.5 ppm.
        assertEquals(originalMs1Mzs[s][i], restored, originalMs1Mzs[s][i] * 5e-7);
      }
    }
  }

  @Test
  void chargeCalibrationReportsTheMonoisotopicPrecursor() throws Exception {
    Map<Integer, Double> calibrated = CalibrationExample.readPrecursors(folder.resolve("run_calibrated.mzML"));
    assertFalse(run.secondIsotopeScans.isEmpty());
    for (int scanNum : run.secondIsotopeScans) {
      // The expected value carries neither the 8 ppm error nor the isotope step, so calibration
      // must remove both.
      double monoisotopicMz = CalibrationExample.toMz(run.identifications.get(scanNum).calcMass(), run.ms2.get(scanNum).charge);
      assertEquals(monoisotopicMz, calibrated.get(scanNum), monoisotopicMz * 1e-6);
    }
  }

  @Test
  void unweightedGridAndRunWithoutMs1Calibrate(@TempDir Path unweighted, @TempDir Path withoutMs1) {
    // Fresh runs are used because calibration alters the spectra it is given; both use seed 7.
    CalibrationExample.SyntheticRun unweightedRun = new CalibrationExample.SyntheticRun(7, 80);
    assertCalibrated(calibrate(unweighted.toFile(), unweightedRun, false, unweightedRun.ms1));
    MassCalibration.CalibrationData data = MassCalibration.readCalibration(unweighted.resolve("run.ms1bin"));
    // The unweighted grid is a single row whose first cell holds about the 8 ppm error.
    assertEquals(1, data.grid.length);
    assertEquals(CalibrationExample.SYSTEMATIC_PPM, data.grid[0][0], 0.5);

    CalibrationExample.SyntheticRun noMs1Run = new CalibrationExample.SyntheticRun(7, 80);
    // Passing null MS1 spectra must still calibrate, and it leaves no per-scan offsets.
    assertCalibrated(calibrate(withoutMs1.toFile(), noMs1Run, true, null));
    assertTrue(MassCalibration.readCalibration(withoutMs1.resolve("run.ms1bin")).offsets.isEmpty());
  }

  @Test
  void writeMzmlTagsTheProcessingMethodAndWritesEverySpectrum(@TempDir Path out) throws Exception {
    Path mzml = out.resolve("out.mzML");
    MassCalibration.writeMzml("in.mzML", "run", mzml.toString(), run.all(), false, 1, true, false, true, true, Map.of());
    String text = Files.readString(mzml);
    assertTrue(text.contains("MS:1000928") && text.contains("MS:1000034") && text.contains("deneutrallossing"));
    assertFalse(text.contains("MS:1000033"));
    // Splitting on "<spectrum " with its space skips "<spectrumList", so the count equals the
    // number of spectrum elements.
    assertEquals(run.ms1.length + run.ms2.size(), text.split("<spectrum ").length - 1);
  }

  @Test
  void readInstrumentsAndSplitPath() throws Exception {
    Map<String, Instrument> instruments = InstrumentReader.readInstruments(folder.resolve("run.mzML").toString());
    assertEquals(Map.of("IC1", new Instrument("synthetic instrument")), instruments);
    // The ".d" in the directory is ignored because only the file name is searched for a dot.
    assertArrayEquals(new String[]{"/data/run.d/run", "mzML"}, MSFragger.splitPath("/data/run.d/run.mzML", true));
    assertArrayEquals(new String[]{"run", "mzML"}, MSFragger.splitPath("/data/run.d/run.mzML", false));
    assertArrayEquals(new String[]{"run", ""}, MSFragger.splitPath("/data/run.d/run", false));
  }
}
