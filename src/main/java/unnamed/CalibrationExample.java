/*
 * Builds a seeded synthetic run whose peak m/z values all carry a fixed ppm error, writes it as
 * mzML, and calibrates it with MassCalibration. It then prints the errors before and after and
 * checks the files written. SyntheticRun draws peptides, spreads their isotope envelopes over
 * neighbouring MS1 scans, and adds one MS2 scan with its identification at each apex. The static
 * helpers give the ideal m/z values and apply the error. The tests reuse these helpers and seeds,
 * so their tolerances depend on this construction.
 */
package unnamed;

import edu.umich.andykong.msfragger.Spectrum;
import edu.umich.andykong.msfragger.data.Identification;
import edu.umich.andykong.msfragger.data.RawFile;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import precise.IsotopeDistributionApi;
import umich.ms.datatypes.scan.props.Instrument;

/**
 * Calibrates a small synthetic run whose every m/z value is off by SYSTEMATIC_PPM, and prints the
 * error before and after. Run with an output folder as the argument (default target/example).
 */
public class CalibrationExample {
  /**
   * Given in parts per million; measured multiplies by 1 + 8e-6, so 500 m/z becomes 500.004.
   */
  static final double SYSTEMATIC_PPM = 8;
  /**
   * This is the isotope step of a singly charged ion. Divided by the charge it becomes 0.5017 at
   * 2+ and 0.3345 at 3+.
   */
  static final double ISOTOPE_SPACING = 1.0033548;
  static final int THREADS = 2;
  // The b and y ion offsets handed to MassCalibration: none, and water.
  static final double[] B_ION_OFFSETS = {0};
  static final double[] Y_ION_OFFSETS = {18.0105647};

  /** The spectra and identifications that a reader and a search would hand to calibration. */
  static class SyntheticRun {
    final Spectrum[] ms1;
    final Map<Integer, Spectrum> ms2 = new HashMap<>();
    final Map<Integer, Identification> identifications = new HashMap<>();
    /** MS2 scans whose reported precursor is the second isotope. */
    final Set<Integer> secondIsotopeScans = new HashSet<>();

    /** Peptides elute over seven MS1 scans of 0.1 min each and are fragmented at their apex. */
    SyntheticRun(long seed, int peptideCount) {
      Random random = new Random(seed);
      IsotopeDistributionApi isotopes = new IsotopeDistributionApi();
      // 200 cycles of 0.1 min make a 20 min run. apexes.get(c) lists the peptides whose MS2 scan
      // follows cycle c.
      int cycles = 200;
      List<List<Integer>> apexes = new ArrayList<>();
      for (int cycle = 0; cycle < cycles; ++cycle) {
        apexes.add(new ArrayList<>());
      }
      String[] peptides = new String[peptideCount];
      double[] masses = new double[peptideCount];
      byte[] charges = new byte[peptideCount];
      // All random draws come in a fixed order from one seed. Adding, removing or reordering a
      // draw changes the whole run for seeds 42 and 7, which the tests use.
      for (int p = 0; p < peptideCount; ++p) {
        StringBuilder peptide = new StringBuilder();
        for (int length = 8 + random.nextInt(8); peptide.length() < length; ) {
          peptide.append("ACDEFGHIKLMNPQRSTVWY".charAt(random.nextInt(20)));
        }
        peptides[p] = peptide.toString();
        double[] ions = fragments(peptides[p]);
        // b(n-1) + y(1) is the whole peptide plus two protons.
        masses[p] = ions[peptide.length() - 2] + ions[peptide.length() - 1] - 2 * CalibrationMath.PROTON_MASS;
        charges[p] = (byte) (2 + random.nextInt(2));
        // Apex cycles are drawn from 10 to 189, so three cycles always exist on either side and
        // every peptide appears in all seven MS1 scans.
        apexes.get(10 + random.nextInt(cycles - 20)).add(p);
      }
      List<Spectrum> ms1 = new ArrayList<>();
      int scanNum = 0;
      for (int cycle = 0; cycle < cycles; ++cycle) {
        float retentionTime = cycle * 0.1F;
        List<float[]> peaks = new ArrayList<>();
        // A peptide appears in the cycles within 3 of its apex, at 1.0, 0.8, 0.6 and 0.4 of full
        // height for distances 0 to 3.
        for (int other = Math.max(0, cycle - 3); other <= Math.min(cycles - 1, cycle + 3); ++other) {
          for (int p : apexes.get(other)) {
            double[] distribution = isotopes.getTheoIsotopeDistribution(masses[p]);
            for (int i = 0; i < distribution.length; ++i) {
              peaks.add(new float[]{measured(toMz(masses[p] + i * ISOTOPE_SPACING, charges[p])),
                  (float) (1e6 * (1 - 0.2 * Math.abs(other - cycle)) * distribution[i])});
            }
          }
        }
        peaks.sort((a, b) -> Float.compare(a[0], b[0]));
        float[] mzs = new float[peaks.size()];
        float[] intensities = new float[peaks.size()];
        for (int i = 0; i < mzs.length; ++i) {
          mzs[i] = peaks.get(i)[0];
          intensities[i] = peaks.get(i)[1];
        }
        // MS1 and MS2 scans share one counter, and each MS1 scan is followed by the MS2 scans of
        // its apex peptides, so MS1 scan numbers are not consecutive.
        int ms1ScanNum = ++scanNum;
        ms1.add(spectrum(ms1ScanNum, (byte) 0, (byte) 1, retentionTime, 0, mzs, intensities, 0));
        for (int p : apexes.get(cycle)) {
          // Peptides 3, 10, 17, ..., 73 report the second isotope as precursor, which is 11 of the
          // 80.
          int isotope = p % 7 == 3 ? 1 : 0;
          double[] ions = fragments(peptides[p]);
          // Five noise peaks between 150 and 1500 m/z carry no systematic error, unlike the
          // fragment peaks.
          float[] ms2Mzs = new float[ions.length + 5];
          for (int i = 0; i < ions.length; ++i) {
            ms2Mzs[i] = measured(ions[i]);
          }
          for (int i = ions.length; i < ms2Mzs.length; ++i) {
            ms2Mzs[i] = (float) (150 + random.nextDouble() * 1350);
          }
          Arrays.sort(ms2Mzs);
          float[] ms2Intensities = new float[ms2Mzs.length];
          for (int i = 0; i < ms2Intensities.length; ++i) {
            ms2Intensities[i] = 100 + random.nextInt(900);
          }
          double precursorMz = measured(toMz(masses[p] + isotope * ISOTOPE_SPACING, charges[p]));
          Spectrum spec = spectrum(++scanNum, charges[p], (byte) 2, retentionTime, precursorMz, ms2Mzs, ms2Intensities, ms1ScanNum);
          spec.mzmlMzs = ms2Mzs;
          spec.mzmlIntensities = ms2Intensities;
          ms2.put(scanNum, spec);
          // observedMass is the delta from the reported precursor. Mass 1000 at 2+ gives m/z
          // 501.0072765, measured as about 501.0112846, and (501.0112846 - 1.0072765) * 2 - 1000 =
          // 0.0080162, the 8 ppm. A second-isotope scan adds about 1.0034 on top.
          identifications.put(scanNum, new Identification(charges[p], peptides[p], new float[peptides[p].length()], 0, 0, masses[p],
              (precursorMz - CalibrationMath.PROTON_MASS) * charges[p] - masses[p], 0));
          if (isotope == 1) {
            secondIsotopeScans.add(scanNum);
          }
        }
      }
      this.ms1 = ms1.toArray(new Spectrum[0]);
    }

    /** All spectra in scan order. */
    List<Spectrum> all() {
      // MS1 scans come first, then the MS2 scans in hash order; the sort by scan number puts them
      // back into acquisition order.
      List<Spectrum> all = new ArrayList<>(Arrays.asList(ms1));
      all.addAll(ms2.values());
      all.sort(null);
      return all;
    }
  }

  static double[] fragments(String peptide) {
    return CalibrationMath.computeFragmentMzs(peptide, new float[peptide.length()], 0, 0, 1, B_ION_OFFSETS, Y_ION_OFFSETS, 0, 0);
  }

  static double toMz(double mass, int charge) {
    // For example, 1000 Da at 2+ gives 501.0072765.
    return mass / charge + CalibrationMath.PROTON_MASS;
  }

  static float measured(double mz) {
    // The float cast adds rounding of up to about 0.03 ppm near 500 m/z, small against the 8 ppm
    // error.
    return (float) (mz * (1 + SYSTEMATIC_PPM * 1e-6));
  }

  static Spectrum spectrum(int scanNum, byte charge, byte msLevel, float retentionTime, double precursorMz, float[] mzs,
                           float[] intensities, int precursorScanNum) {
    // The nativeId "scan=N" is what readPrecursors parses back. The isolation window is ±0.7 m/z
    // around the precursor, and the other numeric properties are 0.
    return new Spectrum("run", scanNum, "scan=" + scanNum, "FTMS", "+", charge, msLevel, retentionTime, 0, precursorMz,
        precursorMz - 0.7, precursorMz + 0.7, 0, 0, 0, 0, mzs, intensities, 0, 0, precursorScanNum);
  }

  /** Writes the uncalibrated run as folder/run.mzML, the run's input file. */
  static File writeInput(File folder, SyntheticRun run) {
    File input = new File(folder, "run.mzML");
    MassCalibration.writeMzml(input.getPath(), "run", input.getPath(), run.all(), false, THREADS, false, false, false, false,
        Map.of("IC1", new Instrument("synthetic instrument")));
    return input;
  }

  /** The selected ion m/z of each MS2 scan of an mzML file, by scan number. */
  static Map<Integer, Double> readPrecursors(Path mzml) throws Exception {
    Map<Integer, Double> precursors = new HashMap<>();
    try (InputStream in = Files.newInputStream(mzml)) {
      XMLStreamReader xml = XMLInputFactory.newInstance().createXMLStreamReader(in);
      int scanNum = 0;
      while (xml.hasNext()) {
        if (xml.next() != XMLStreamConstants.START_ELEMENT) {
          continue;
        }
        if (xml.getLocalName().equals("spectrum")) {
          // This parse requires the "scan=N" ids that spectrum() writes; any other id makes
          // substring or parseInt throw.
          scanNum = Integer.parseInt(xml.getAttributeValue(null, "id").substring("scan=".length()));
        } else if ("MS:1000744".equals(xml.getAttributeValue(null, "accession"))) {
          precursors.put(scanNum, Double.parseDouble(xml.getAttributeValue(null, "value")));
        }
      }
    }
    return precursors;
  }

  public static void main(String[] args) throws Exception {
    File folder = new File(args.length > 0 ? args[0] : "target/example");
    folder.mkdirs();
    ExecutorService executor = Executors.newFixedThreadPool(THREADS);
    try {
      SyntheticRun run = new SyntheticRun(42, 80);
      File input = writeInput(folder, run);
      System.out.printf("Synthetic run: %d MS1 and %d MS2 scans, every m/z off by %+.1f ppm%n", run.ms1.length, run.ms2.size(), SYSTEMATIC_PPM);
      // Construction runs the calibration. The error statistics printed next are its fields, and
      // the calibrated files are read from the input's folder afterwards.
      MassCalibration calibration = new MassCalibration(executor, new RawFile(input), run.ms1, run.ms2, run.identifications,
          B_ION_OFFSETS, Y_ION_OFFSETS, 20, 20, THREADS, true, false, true, true, false, false, true);
      System.out.printf("Precursor ppm error before: mean %.3f, spread %.3f; after: mean %.3f, spread %.3f%n",
          calibration.ms1MassMean, calibration.ms1MassSpread, calibration.ms1ErrorMean, calibration.ms1ErrorSpread);
      System.out.printf("Fragment ppm error before: mean %.3f, spread %.3f; after: mean %.3f, spread %.3f%n",
          calibration.ms2MassMean, calibration.ms2MassSpread, calibration.ms2ErrorMean, calibration.ms2ErrorSpread);
      for (File file : folder.listFiles()) {
        System.out.printf("Written: %s (%d bytes)%n", file.getPath(), file.length());
      }
      Map<Integer, Double> calibrated = readPrecursors(new File(folder, "run_calibrated.mzML").toPath());
      // An 8 ppm shift moves a precursor by about 0.004 m/z, while an isotope step is 0.33 or 0.50
      // m/z. The 0.1 threshold therefore counts only scans whose reported isotope was changed.
      long moved = run.ms2.values().stream().filter(s -> Math.abs(s.precursorMz - calibrated.get(s.scanNum)) > 0.1).count();
      System.out.printf("Scans whose precursor moved by an isotope offset: %d (second isotope reported in %d)%n",
          moved, run.secondIsotopeScans.size());
      MassCalibration.CalibrationData data = MassCalibration.readCalibration(new File(folder, "run.ms1bin").toPath());
      System.out.printf("Calibration file: %d x %d grid, %d scan offsets%n", data.grid.length, data.grid[0].length, data.offsets.size());
      Spectrum scan = run.ms2.get(run.secondIsotopeScans.stream().min(Integer::compare).orElseThrow());
      double calibratedMz = calibrated.get(scan.scanNum);
      // The tests expect correctMass applied to a calibrated precursor to give back the reported
      // m/z for scans without an isotope change.
      System.out.printf("Scan %d: reported precursor %.5f, calibrated %.5f, correctMass of the calibrated %.5f%n", scan.scanNum,
          scan.precursorMz, calibratedMz, MassCalibration.correctMass(scan.retentionTime, calibratedMz, scan.scanNum, data.weighted, data.grid, data.offsets));
    } finally {
      executor.shutdown();
    }
  }
}
