/*
 * Calibrates precursor and fragment m/z values from identified spectra, applies the correction to
 * each MS2 spectrum, writes the calibrated data out, and measures the error before and after. The
 * constructor runs four parallel batches on the shared executor. Each batch splits its keys into
 * contiguous slices, and the calling thread merges the per-task results. MS1 isotope-envelope
 * matching yields per-scan precursor ppm offsets and isotope shifts. Alternate identified scans
 * then fill retention-time by m/z grids, every MS2 spectrum is corrected through those grids, and
 * the remaining identified scans feed the eight statistics fields. The precursor grid and offsets
 * are also saved to an .ms1bin file that readCalibration loads back, and static helpers do the
 * bilinear spreading, interpolation and normalization the batches share.
 */
package unnamed;

import edu.umich.andykong.msfragger.InstrumentReader;
import edu.umich.andykong.msfragger.MSFragger;
import edu.umich.andykong.msfragger.Spectrum;
import edu.umich.andykong.msfragger.data.Identification;
import edu.umich.andykong.msfragger.data.RawFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;
import org.eclipse.collections.impl.map.mutable.primitive.DoubleDoubleHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntByteHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntDoubleHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntObjectHashMap;

import precise.IsotopeDistributionApi;

import umich.ms.datatypes.lcmsrun.MsSoftware;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.fileio.filetypes.bruker.Timsdata;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzbin.MZBINScan;
import umich.ms.fileio.filetypes.mzml.MZMLWriter;
import umich.ms.fileio.filetypes.mzml.util.PSIMSCV;
import umich.ms.msfiletoolbox.MsftbxInfo;

/**
 * Instances carry only the eight summary statistics; the constructor's other effects are the files
 * it writes and the MS1 peak arrays it replaces in place.
 */
public class MassCalibration {
  /**
   * Mean and spread of the precursor ppm error before correction, taken over scans in
   * statisticsKeys that pass the tolerance gates.
   */
  public final double ms1MassMean;
  /**
   * Spread of the uncorrected precursor ppm error around ms1MassMean, as computed by
   * CalibrationMath.spread.
   */
  public final double ms1MassSpread;
  /**
   * Mean ppm error of uncorrected fragment peaks, one value per computed fragment m/z that
   * collectPpmErrors matched, over the statistics scans.
   */
  public final double ms2MassMean;
  public final double ms2MassSpread;
  /**
   * Same precursor ppm error as ms1MassMean, but measured on the corrected precursor m/z that the
   * correction batch stored in calibratedFragments.
   */
  public final double ms1ErrorMean;
  public final double ms1ErrorSpread;
  /**
   * Mean fragment ppm error after correctPeakMz, over the same statistics scans and reference
   * masses as ms2MassMean.
   */
  public final double ms2ErrorMean;
  public final double ms2ErrorSpread;

  /**
   * Runs the whole pipeline in the constructor. Every key in identifications must also be in
   * ms2Spectra, because the grid and statistics batches read ms2Spectra.get(scanNum) and use the
   * result without a null check. Any throwable, checked or not, leaves through sneakyThrow
   * unchanged.
   */
  public MassCalibration(ExecutorService executorService, RawFile params, Spectrum[] ms1Spectra, Map<Integer, Spectrum> ms2Spectra, Map<Integer, Identification> identifications, double[] unfragmentedMassBinEdges, double[] unfragmentedMassBinSizes, double prefilterResolutionPpm, double isotopeAssignmentAndPeakGroupingResolutionPpm, int threadCount, boolean outputCalibratedMzML, boolean outputUncalibratedIndexedMzML, boolean enableChargeCalibration, boolean weighted, boolean deisotoping, boolean deneutralloss, boolean outputCalibratedIndexedMzML) {
    try {
    // Without MS1 spectra no envelope search runs: the per-scan offset maps stay empty, and the
    // grid batch takes precursor errors from the identification masses alone.
    Ms1PeakFinder massCorrector = null;
    if (ms1Spectra != null && ms1Spectra.length > 0) {
      massCorrector = new Ms1PeakFinder(executorService, threadCount, ms1Spectra, prefilterResolutionPpm, false);
    }
    Integer[] sortedKeys = identifications.keySet().toArray(new Integer[0]);
    Arrays.parallelSort(sortedKeys);
    // Sorted identified scans alternate between the two sets, and integer division drops the last
    // key when the count is odd. Example: keys 3, 5, 8, 9, 12 give gridKeys 5, 9 and
    // statisticsKeys 3, 8, while 12 is used by neither set.
    int[] gridKeys = new int[sortedKeys.length / 2];
    int[] statisticsKeys = new int[sortedKeys.length / 2];
    for (int i = 0; i < gridKeys.length; ++i) {
      gridKeys[i] = sortedKeys[(i * 2) + 1];
      statisticsKeys[i] = sortedKeys[i * 2];
    }
    // The envelope batch covers every key in ms2Spectra, identified or not, so each scan can get
    // its own precursor offset and isotope shift.
    Integer[] keys = ms2Spectra.keySet().toArray(new Integer[0]);
    {
      // At most eight slices per thread. When keys is empty, taskCount is 0, no task runs, and
      // every maximum stays 0.
      int taskCount = Math.min(threadCount * 8, keys.length);
      List<Future<Object[]>> futures = new ArrayList<>(taskCount);
      for (int taskIndex = 0; taskIndex < taskCount; ++taskIndex) {
        final int task = taskIndex;
        final Ms1PeakFinder fMassCorrector = massCorrector;
        futures.add(executorService.submit(() -> {
          float maxRetentionTime = 0.0F;
          double maxMz = 0.0;
          double maxFragmentMz = 0.0;
          IntDoubleHashMap massErrors = new IntDoubleHashMap();
          IntByteHashMap deltaIsotopes = new IntByteHashMap();
          // Slice bounds use long arithmetic so task * length cannot overflow int. Example: 10
          // keys over 4 tasks give bounds 0, 2, 5, 7, 10, so the slices hold 2, 3, 2 and 3 keys.
          int fromKey = (int) ((long) task * keys.length / taskCount);
          int toKey = (int) ((long) (task + 1) * keys.length / taskCount);
          // Each task creates its own IsotopeDistributionApi instead of sharing one across
          // threads.
          IsotopeDistributionApi idApi = new IsotopeDistributionApi();
          try {
            for (int key = fromKey; key < toKey; ++key) {
              int scanNum = keys[key];
              Spectrum spec = ms2Spectra.get(scanNum);
              double mz = spec.precursorMz;
              // index 8 holds the precursor peak, lower indices earlier isotopes, higher ones later isotopes
              Ms1PeakFinder.Peak[] results = new Ms1PeakFinder.Peak[17];
              // Every slot gets a fresh Peak, so later reads of slots that were never searched
              // never hit null.
              for (int i = 0; i < results.length; ++i) {
                results[i] = new Ms1PeakFinder.Peak();
              }
              // The identification's charge overrides the spectrum's. Scans with charge zero or
              // below are skipped entirely, so they add neither offsets nor maxima.
              byte charge = identifications.containsKey(scanNum) ? identifications.get(scanNum).charge : spec.charge;
              if (charge <= 0) {
                continue;
              }
              if (fMassCorrector != null) {
                // dir records the intensity trend: -1 after a drop of more than 5 percent, 1 after
                // a rise of more than 5 percent, unchanged for steps within 5 percent.
                int dir = 0;
                // follow the isotope envelope and stop once intensities rise again after falling
                for (int i = 8; i < results.length - 6; ++i) {
                  // The bounds end at results.length - 6, so only slots 8, 9 and 10 are searched
                  // here. Slot i sits (i - 8) isotope spacings from the precursor in m/z: charge 2
                  // and precursor 500.0 put slot 9 at 500.5017.
                  results[i] = fMassCorrector.findPeak(
                      mz + ((i - 8) * 1.0033548F / charge), spec.retentionTime,
                      spec.precursorScanNum, prefilterResolutionPpm, 4, 3
                  );
                  if (results[i].intensity <= 0) {
                    break;
                  }
                  if (i > 8) {
                    if (results[i - 1].intensity > results[i].intensity * 1.05) {
                      dir = -1;
                    } else if (results[i - 1].intensity < results[i].intensity * 0.95) {
                      // A rise after a fall means a second envelope is starting, so that peak is
                      // discarded and the envelope ends before it.
                      if (dir < 0) {
                        results[i] = new Ms1PeakFinder.Peak();
                        break;
                      }
                      dir = 1;
                    }
                  }
                }
                // The wider search runs only with charge calibration on: lighter slots 7 down to
                // 0, and heavier slots 11 to 16.
                if (enableChargeCalibration) {
                  if (results[8].intensity > 0) {
                    // The seed is mirrored because this walk moves towards lighter masses. A
                    // precursor more than 5 percent above slot 9 therefore counts as rising, and a
                    // later rise after a fall stops the walk the same way as the first loop.
                    dir = 0;
                    if (results[8].intensity > results[9].intensity * 1.05) {
                      dir = 1;
                    } else if (results[8].intensity < results[9].intensity * 0.95) {
                      dir = -1;
                    }
                    for (int i = 7; i >= 0; --i) {
                      // The lighter walk stops at the first slot without a peak, so the filled
                      // lighter slots always form a contiguous run below slot 8.
                      results[i] = fMassCorrector
                          .findPeak(mz + ((i - 8) * 1.0033548F / charge), spec.retentionTime, spec.precursorScanNum, prefilterResolutionPpm, 4, 3);
                      if (results[i].intensity <= 0) {
                        break;
                      }
                      if (results[i].intensity > results[i + 1].intensity * 1.05) {
                        if (dir < 0) {
                          results[i] = new Ms1PeakFinder.Peak();
                          break;
                        }
                        dir = 1;
                      } else if (results[i].intensity < results[i + 1].intensity * 0.95) {
                        dir = -1;
                      }
                    }
                  }
                  // The heavier walk continues only if slot 10 was found. It seeds dir from the
                  // step from slot 9 to slot 10, and then uses the same rules as the first loop.
                  if (results[10].intensity > 0) {
                    dir = 0;
                    if (results[9].intensity > results[10].intensity * 1.05) {
                      dir = -1;
                    } else if (results[9].intensity < results[10].intensity * 0.95) {
                      dir = 1;
                    }
                    for (int i = 11; i < 17; ++i) {
                      results[i] = fMassCorrector
                          .findPeak(mz + ((i - 8) * 1.0033548F / charge), spec.retentionTime, spec.precursorScanNum, prefilterResolutionPpm, 4, 3);
                      if (results[i].intensity <= 0) {
                        break;
                      }
                      if (results[i - 1].intensity > results[i].intensity * 1.05) {
                        dir = -1;
                      } else if (results[i - 1].intensity < results[i].intensity * 0.95) {
                        if (dir < 0) {
                          results[i] = new Ms1PeakFinder.Peak();
                          break;
                        }
                        dir = 1;
                      }
                    }
                  }
                }
                // deltaIsotope counts how many slots below the precursor the chosen first isotope
                // sits. It stays 0 unless charge calibration accepts a shift.
                int deltaIsotope = 0;
                if (enableChargeCalibration) {
                  // maxPeaks counts the contiguous run of found peaks from slot 8 upward. Example:
                  // peaks in slots 8, 9 and 10 with slot 11 empty give 3.
                  int maxPeaks = 0;
                  for (int i = 8; i < results.length; ++i) {
                    if (results[i].intensity <= 0) {
                      break;
                    }
                    ++maxPeaks;
                  }
                  // At least two peaks are needed to compare a pattern. (mz - 1.0072764158248901)
                  // * charge, the precursor m/z minus the proton mass times charge, is the neutral
                  // mass passed to the theoretical distribution.
                  if (maxPeaks > 1) {
                    // choose the isotope offset whose observed pattern best matches the theoretical distribution
                    double[] theoDist = idApi.getTheoIsotopeDistribution((mz - 1.0072764158248901) * charge);
                    // Only as many theoretical entries as observed contiguous peaks are compared.
                    // For example, 3 peaks and a 5-entry distribution keep the first 3 entries.
                    int compareTheoDist = Math.min(theoDist.length, maxPeaks);
                    if (compareTheoDist < theoDist.length) {
                      theoDist = Arrays.copyOf(theoDist, compareTheoDist);
                    }
                    double[] correlations = new double[9];
                    // -2 marks offsets that were never tested. It is below the 0 start of the
                    // maximum search, so such an offset can never win.
                    Arrays.fill(correlations, -2.0);
                    // Offset i assumes the first isotope lies i slots below the precursor and
                    // correlates the window starting at slot 8 - i against theoDist. The loop
                    // stops at the first lighter slot without a peak.
                    for (int i = 0; i < correlations.length; ++i) {
                      if (results[8 - i].intensity <= 0) {
                        break;
                      }
                      correlations[i] = CalibrationMath
                          .isotopeCorrelation(results, 8 - i, compareTheoDist + 8 - i, theoDist);
                    }
                    {
                      // Because the search starts at 0, only a positive correlation can select an
                      // offset. Ties keep the smaller offset, since the comparison is strict.
                      double maxCorr = 0;
                      for (int i = 0; i < correlations.length; ++i) {
                        if (correlations[i] > maxCorr) {
                          maxCorr = correlations[i];
                          deltaIsotope = i;
                        }
                      }
                    }
                    // A shift is kept only if it is nonzero and its correlation is above 0.5;
                    // otherwise the precursor slot is used. Only kept shifts enter deltaIsotopes,
                    // so getIfAbsent with 0 later means no shift.
                    if (deltaIsotope != 0 && correlations[deltaIsotope] > 0.5) {
                      deltaIsotopes.put(scanNum, (byte) deltaIsotope);
                    } else {
                      deltaIsotope = 0;
                    }
                  }
                }
                // Averages the ppm error of up to three consecutive peaks from the first isotope
                // slot, stopping at a missing peak or one 5 ppm or more away from the first.
                // Example: 2.0, 3.0 and 9.0 stop before 9.0, giving 2.5.
                int len = 1;
                double sum = 0;
                if (results[8 - deltaIsotope].intensity > 0) {
                  sum = results[8 - deltaIsotope].massErrorPpm;
                  for (int i = 1; i < 3; ++i) {
                    if (results[8 - deltaIsotope + i].intensity <= 0
                        || Math.abs(results[8 - deltaIsotope + i].massErrorPpm - results[8 - deltaIsotope].massErrorPpm) >= 5) {
                      break;
                    }
                    sum += results[8 - deltaIsotope + i].massErrorPpm;
                    ++len;
                  }
                  // A scan whose first isotope slot holds no peak gets no entry. invertCorrection
                  // then applies an offset of 0 for it, and the grid batch skips it when MS1 data
                  // exist.
                  massErrors.put(scanNum, sum / len);
                }
              }
              // Maxima are tracked for every charged scan, whether or not an MS1 peak was found,
              // and later they size the grids.
              if (mz > maxMz) {
                maxMz = mz;
              }
              if (spec.retentionTime > maxRetentionTime) {
                maxRetentionTime = spec.retentionTime;
              }
              // The last entry of the spectrum's m/z array is taken as its largest fragment m/z. The
              // maximum later sizes the m/z axis of the fragment grid.
              float[] fragmentMzs = ms2Spectra.get(scanNum).mzs;
              // Scans with a null or empty m/z array contribute 0 here.
              maxFragmentMz = Math.max(
                  maxFragmentMz,
                  fragmentMzs == null || fragmentMzs.length == 0 ? 0 : fragmentMzs[fragmentMzs.length - 1]
              );
            }
          } catch (Exception e) {
            // A failure in any slice prints the message and ends the whole process with status 1,
            // instead of failing the future.
            System.err.println("There was an error in mass calibration.");
            System.err.println(e.getMessage());
            System.exit(1);
          }
          // The merge reads this array by index: offsets, isotope shifts, maximum retention time
          // boxed as Float, and maximum precursor and fragment m/z boxed as Double.
          return new Object[]{massErrors, deltaIsotopes, maxRetentionTime, maxMz, maxFragmentMz};
        }));
      }
      IntDoubleHashMap prefilterMassErrorCorrectionFactors = new IntDoubleHashMap();
      IntByteHashMap prefilterDeltaIsotopes = new IntByteHashMap();
      double maxRetentionTime = 0;
      double maxMz = 0;
      double maxFragmentMz = 0;
      // future.get blocks in submission order. Slices cover disjoint keys, so putAll never
      // overwrites an entry.
      for (Future<Object[]> future : futures) {
        Object[] result = future.get();
        // Maps from a run without MS1 are empty anyway, and the isotope shifts are kept only when
        // charge calibration is on.
        if (massCorrector != null) {
          prefilterMassErrorCorrectionFactors.putAll((IntDoubleHashMap) result[0]);
          if (enableChargeCalibration) {
            prefilterDeltaIsotopes.putAll((IntByteHashMap) result[1]);
          }
        }
        if ((Float) result[2] > maxRetentionTime) {
          maxRetentionTime = (Float) result[2];
        }
        if ((Double) result[3] > maxMz) {
          maxMz = (Double) result[3];
        }
        if ((Double) result[4] > maxFragmentMz) {
          maxFragmentMz = (Double) result[4];
        }
      }
      // The grid batch uses only gridKeys, so the statistics scans stay out of the grids whose
      // effect they measure.
      int taskCount2 = Math.min(threadCount * 8, gridKeys.length);
      List<Future<double[][][]>> futures2 = new ArrayList<>(taskCount2);
      for (int j = 0; j < taskCount2; ++j) {
        // Grid rows come from the maximum retention time. The weighted grid's columns come from the
        // maximum precursor m/z, and the fragment grid's columns from the maximum fragment m/z.
        final double fMaxRetentionTime = maxRetentionTime;
        final double fMaxMz = maxMz;
        final double fMaxFragmentMz = maxFragmentMz;
        final int task = j;
        final Ms1PeakFinder fMassCorrector = massCorrector;
        futures2.add(executorService.submit(() -> {
          double[][] weightedGrid;
          double[][] weightedCounts;
          // With weighting, precursor errors go into a retention-time by m/z grid. Without it, a 1
          // by 1 grid holds one global sum and count.
          if (weighted) {
            // One row per 5 retention-time units and one column per 200 m/z, plus 2 so the
            // bilinear neighbour of the largest value still fits. Example: maxRetentionTime 120
            // gives 24 + 2 = 26 rows, and time 120 uses rows 24 and 25; maxMz 1500 gives 9
            // columns.
            weightedGrid = new double[(int) (fMaxRetentionTime * 0.2) + 2][(int) (fMaxMz * 0.005) + 2];
            weightedCounts = new double[weightedGrid.length][weightedGrid[0].length];
          } else {
            weightedGrid = new double[1][1];
            weightedCounts = new double[1][1];
          }
          // Each task fills private grids that are summed after all tasks finish, so no cell is
          // written by two threads.
          double[][] highresGrid = new double[(int) (fMaxRetentionTime * 0.2) + 2][(int) (fMaxFragmentMz * 0.005) + 2];
          double[][] highresCounts = new double[highresGrid.length][highresGrid[0].length];
          int fromKey2 = (int) ((long) task * gridKeys.length / taskCount2);
          int toKey2 = (int) ((long) (task + 1) * gridKeys.length / taskCount2);
          for (int key = fromKey2; key < toKey2; ++key) {
            int scanNum = gridKeys[key];
            Spectrum spec = ms2Spectra.get(scanNum);
            // This is never null here, since these keys come from identifications.
            Identification identification = identifications.get(scanNum);
            // An accepted shift moves the precursor by deltaIsotope * 1.0033548 in mass, or by
            // that amount divided by charge in m/z. Example: shift 1 at charge 2 is 0.5017 m/z.
            byte deltaIsotope = enableChargeCalibration ? prefilterDeltaIsotopes.getIfAbsent(scanNum, (byte) 0) : 0;
            byte charge = identifications.containsKey(scanNum) ? identifications.get(scanNum).charge : spec.charge;
            double deltaMassWhole = 0;
            double deltaMassFraction = 0;
            if (charge > 0) {
              deltaMassWhole = deltaIsotope * 1.0033548F;
              deltaMassFraction = deltaMassWhole / charge;
            }
            double isotopeMatchPpm;
            // Without MS1 data the error comes from the identification alone. It counts only if it
            // is under prefilterResolutionPpm and the shifted mass difference is under 0.5 in
            // absolute value.
            if (fMassCorrector == null) {
              isotopeMatchPpm = ((identification.observedMass() - identification.massShift() - deltaMassWhole) / identification
                  .calcMass().floatValue()) * 1_000_000;
              if (Math.abs(isotopeMatchPpm) < prefilterResolutionPpm && Math
                  .abs(identification.observedMass().floatValue() - identification.massShift() - deltaMassWhole) < 0.5) {
                if (weighted) {
                  addCalibrationPoint(spec.retentionTime, spec.precursorMz - deltaMassFraction, isotopeMatchPpm, weightedGrid, weightedCounts);
                } else {
                  addUnitPoint(isotopeMatchPpm, weightedGrid, weightedCounts);
                }
              }
            } else if (prefilterMassErrorCorrectionFactors.containsKey(scanNum)) {
              // With MS1 data, only scans that received an envelope offset contribute, and that
              // offset is added to the identification-based ppm before the same gates apply.
              double massError = prefilterMassErrorCorrectionFactors.get(scanNum);
              isotopeMatchPpm =
                  ((identification.observedMass() - identification.massShift() - deltaMassWhole) / identification
                      .calcMass().floatValue()) * 1_000_000 + massError;
              if (Math.abs(isotopeMatchPpm) < prefilterResolutionPpm && Math
                  .abs(identification.observedMass().floatValue() - identification.massShift() - deltaMassWhole) < 0.5) {
                if (weighted) {
                  addCalibrationPoint(spec.retentionTime, spec.precursorMz - deltaMassFraction, isotopeMatchPpm, weightedGrid, weightedCounts);
                } else {
                  addUnitPoint(isotopeMatchPpm, weightedGrid, weightedCounts);
                }
              }
            }
            // Fragment points use the same mass gates, with the ppm tolerance turned into an
            // absolute window of prefilterResolutionPpm * 1e-6 * calcMass; 20 ppm at 2000 gives
            // 0.04. This runs whether or not weighting or MS1 data are present.
            if (Math.abs(identification.observedMass().floatValue() - identification.massShift() - deltaMassWhole) < prefilterResolutionPpm
                * 0.000001
                * identification.calcMass().floatValue() && Math
                .abs(identification.observedMass().floatValue() - identification.massShift() - deltaMassWhole) < 0.5) {
              float[] peaks = spec.mzs;
              double[] referenceMzs = CalibrationMath.computeFragmentMzs(identification.peptide(),
                  identification.modifications(), identification.nTermMass().floatValue(), identification.cTermMass().floatValue(), 1, unfragmentedMassBinEdges, unfragmentedMassBinSizes, 0,
                  0
              );
              // Every peak inside both windows around a reference adds a point, so one reference
              // can add several. Here the ppm is relative to the observed peak and is placed at
              // that peak's m/z.
              for (double referenceMz : referenceMzs) {
                for (float mz : peaks) {
                  if (Math.abs(mz - referenceMz) < isotopeAssignmentAndPeakGroupingResolutionPpm * 0.000001 * referenceMz
                      && Math.abs(mz - referenceMz) < 0.5) {
                    isotopeMatchPpm = (mz - referenceMz) * 1_000_000 / mz;
                    addCalibrationPoint(spec.retentionTime, mz, isotopeMatchPpm, highresGrid, highresCounts);
                  }
                }
              }
            }
          }
          // Order matters: the merge reads indices 0 to 3 as the precursor grid, its weights, the
          // fragment grid and its weights.
          return new double[][][]{weightedGrid, weightedCounts, highresGrid, highresCounts};
        }));
      }
      double[][] ms1CalibrationGrid;
      double[][] ms1CalibrationGridCounts;
      if (weighted) {
        // These grids are sized from the same maxima as the task grids, so cell indices line up
        // during the summation.
        ms1CalibrationGrid = new double[(int) (maxRetentionTime * 0.2) + 2][(int) (maxMz * 0.005) + 2];
        ms1CalibrationGridCounts = new double[ms1CalibrationGrid.length][ms1CalibrationGrid[0].length];
      } else {
        ms1CalibrationGrid = new double[1][1];
        ms1CalibrationGridCounts = new double[1][1];
      }
      double[][] fragmentCalibrationGrid =
          new double[(int) (maxRetentionTime * 0.2) + 2][(int) (maxFragmentMz * 0.005) + 2];
      double[][] fragmentCalibrationGridCounts = new double[fragmentCalibrationGrid.length][fragmentCalibrationGrid[0].length];
      for (Future<double[][][]> future : futures2) {
        double[][][] globalCalibrationGridAccum = future.get();
        for (int rt = 0; rt < ms1CalibrationGrid.length; ++rt) {
          for (int mz = 0; mz < ms1CalibrationGrid[0].length; ++mz) {
            ms1CalibrationGrid[rt][mz] += globalCalibrationGridAccum[0][rt][mz];
            ms1CalibrationGridCounts[rt][mz] += globalCalibrationGridAccum[1][rt][mz];
          }
        }
        for (int rt = 0; rt < fragmentCalibrationGrid.length; ++rt) {
          for (int mz = 0; mz < fragmentCalibrationGrid[0].length; ++mz) {
            fragmentCalibrationGrid[rt][mz] += globalCalibrationGridAccum[2][rt][mz];
            fragmentCalibrationGridCounts[rt][mz] += globalCalibrationGridAccum[3][rt][mz];
          }
        }
      }
      // After normalization each cell holds a weighted mean ppm, while cells with zero weight stay
      // 0 and so apply no correction. Example: weight 0.25 at 4 ppm plus weight 0.75 at 8 ppm
      // gives 7 over a weight of 1, so 7 ppm.
      normalizeGrid(ms1CalibrationGrid, ms1CalibrationGridCounts);
      normalizeGrid(fragmentCalibrationGrid, fragmentCalibrationGridCounts);
      // This prefix becomes the first constructor argument of every corrected Spectrum and the
      // originalRaw argument of writeMzml.
      String mzbinPrefix = MSFragger.splitPath(params.file.getAbsolutePath(), false)[0];

      // The correction batch covers every key in ms2Spectra, identified or not; entries whose
      // msLevel is not 2 produce nothing.
      int taskCount3 = Math.min(threadCount * 8, keys.length);
      List<Future<Object[]>> futures3 = new ArrayList<>(taskCount3);
      for (int task = 0; task < taskCount3; ++task) {
        final int fTask = task;
        futures3.add(executorService.submit(() -> {
          IntObjectHashMap<Spectrum> calibratedFragments = new IntObjectHashMap<>();
          List<Spectrum> mzbinSpectra = new ArrayList<>();
          List<Spectrum> mzmlSpectra = new ArrayList<>();
          int fromKey = (int) ((long) fTask * keys.length / taskCount3);
          int toKey = (int) ((long) (fTask + 1) * keys.length / taskCount3);
          for (int key = fromKey; key < toKey; ++key) {
            Spectrum spec = ms2Spectra.get(keys[key]);
            // Uses the same isotope shift that was chosen for this scan in the envelope batch, or
            // 0 without charge calibration.
            byte deltaIsotope = enableChargeCalibration ? prefilterDeltaIsotopes.getIfAbsent(keys[key], (byte) 0) : 0;
            byte charge = identifications.containsKey(keys[key]) ? identifications.get(keys[key]).charge : spec.charge;
            double deltaMassFraction = 0;
            if (charge > 0) {
              deltaMassFraction = deltaIsotope * 1.0033548F / charge;
            }
            if (spec.msLevel == 2) {
              // Removes the isotope shift, then divides by the grid error minus the scan's MS1
              // offset. Example: 500.0 with shift 0.5017, grid 10 ppm and offset 4 ppm gives
              // 499.4983 / 1.000006, about 499.4953.
              double precursorCorrected = invertCorrection(
                  spec.retentionTime,
                  spec.precursorMz,
                  spec.scanNum,
                  deltaMassFraction,
                  ms1CalibrationGrid,
                  prefilterMassErrorCorrectionFactors,
                  weighted
              );
              // Every fragment peak is corrected at this spectrum's retention time. Peaks outside
              // the fragment grid get zero error and keep their value.
              float[] fragPeaks = new float[spec.mzs.length];
              for (int i = 0; i < spec.mzs.length; ++i) {
                fragPeaks[i] = correctPeakMz(spec.retentionTime, spec.mzs[i], fragmentCalibrationGrid);
              }
              // calibratedFragments keeps the corrected mzs copy by scan number for the statistics
              // batch.
              calibratedFragments.put(
                  spec.scanNum,
                  new Spectrum(
                      mzbinPrefix,
                      spec.scanNum,
                      spec.nativeId,
                      spec.scanType,
                      spec.polarity,
                      spec.charge,
                      spec.msLevel,
                      spec.retentionTime,
                      spec.basePeakIntensity,
                      precursorCorrected,
                      spec.isolationLowerMz,
                      spec.isolationUpperMz,
                      spec.totalIonCurrent,
                      spec.collisionEnergy,
                      spec.lowestMz,
                      spec.highestMz,
                      fragPeaks,
                      spec.intensities,
                      spec.ionMobility,
                      spec.injectionTime,
                      spec.precursorScanNum
                  )
              );
              // The mzBIN copy corrects the separate mzbinMzs array and keeps mzbinIntensities
              // alongside it.
              float[] mzbinPeaks = new float[spec.mzbinMzs.length];
              for (int i = 0; i < spec.mzbinMzs.length; ++i) {
                mzbinPeaks[i] = correctPeakMz(spec.retentionTime, spec.mzbinMzs[i], fragmentCalibrationGrid);
              }
              Spectrum mzbinSpectrum =
                  new Spectrum(
                      mzbinPrefix,
                      spec.scanNum,
                      spec.nativeId,
                      spec.scanType,
                      spec.polarity,
                      spec.charge,
                      spec.msLevel,
                      spec.retentionTime,
                      spec.basePeakIntensity,
                      precursorCorrected,
                      spec.isolationLowerMz,
                      spec.isolationUpperMz,
                      spec.totalIonCurrent,
                      spec.collisionEnergy,
                      spec.lowestMz,
                      spec.highestMz,
                      mzbinPeaks,
                      spec.mzbinIntensities,
                      spec.ionMobility,
                      spec.injectionTime,
                      spec.precursorScanNum
                  );
              // originalPrecursorMz keeps the uncorrected precursor, with only the isotope shift
              // removed.
              mzbinSpectrum.originalPrecursorMz = (float) (spec.precursorMz - deltaMassFraction);
              mzbinSpectra.add(mzbinSpectrum);

              // The mzML copy is made only when the spectrum carries both mzML arrays.
              if (spec.mzmlMzs != null && spec.mzmlIntensities != null) {
                float[] mzmlPeaks = new float[spec.mzmlMzs.length];
                for (int i = 0; i < spec.mzmlMzs.length; ++i) {
                  mzmlPeaks[i] = correctPeakMz(spec.retentionTime, spec.mzmlMzs[i], fragmentCalibrationGrid);
                }
                Spectrum mzmlSpectrum =
                    new Spectrum(
                        mzbinPrefix,
                        spec.scanNum,
                        spec.nativeId,
                        spec.scanType,
                        spec.polarity,
                        spec.charge,
                        spec.msLevel,
                        spec.retentionTime,
                        spec.basePeakIntensity,
                        precursorCorrected,
                        spec.isolationLowerMz,
                        spec.isolationUpperMz,
                        spec.totalIonCurrent,
                        spec.collisionEnergy,
                        spec.lowestMz,
                        spec.highestMz,
                        mzmlPeaks,
                        spec.mzmlIntensities,
                        spec.ionMobility,
                        spec.injectionTime,
                        spec.precursorScanNum
                );
                mzmlSpectrum.originalPrecursorMz = (float) (spec.precursorMz - deltaMassFraction);
                mzmlSpectra.add(mzmlSpectrum);

              }
            }
          }
          return new Object[]{calibratedFragments, mzbinSpectra, mzmlSpectra};
        }));
      }

      // Merges the per-task results on this thread; scan numbers are disjoint across slices.
      IntObjectHashMap<Spectrum> calibratedFragments = new IntObjectHashMap<>();
      List<Spectrum> mzbinSpectra = new ArrayList<>();
      List<Spectrum> mzmlSpectra = new ArrayList<>();
      for (Future<Object[]> future : futures3) {
        Object[] result = future.get();
        calibratedFragments.putAll((IntObjectHashMap<Spectrum>) result[0]);
        mzbinSpectra.addAll((List<Spectrum>) result[1]);
        mzmlSpectra.addAll((List<Spectrum>) result[2]);
      }

      // The calibrated mzML combines the corrected MS2 mzML copies with every MS1 spectrum
      // corrected through the precursor grid, using no isotope shift.
      if (outputCalibratedMzML) {
        List<Spectrum> calibratedMzml =
            new ArrayList<>(mzmlSpectra.size() + (ms1Spectra == null ? 0 : ms1Spectra.length));
        calibratedMzml.addAll(mzmlSpectra);
        if (ms1Spectra != null) {
          for (Spectrum spec : ms1Spectra) {
            float[] peaks = new float[spec.mzs.length];
            for (int i = 0; i < spec.mzs.length; ++i) {
              // MS1 peaks look up their offset under scanNum + 1; a missing key gives 0.
              peaks[i] = (float) invertCorrection(
                  spec.retentionTime,
                  spec.mzs[i],
                  spec.scanNum + 1,
                  0,
                  ms1CalibrationGrid,
                  prefilterMassErrorCorrectionFactors,
                  weighted
              );
            }
            // Replaces the MS1 spectrum's peak array in place, which is why the indexed block
            // below skips a second correction.
            spec.mzs = peaks;
            calibratedMzml.add(spec);
          }
        }
        // Ordered by Spectrum's natural ordering before writing.
        Collections.sort(calibratedMzml);
        String newPrefix = MSFragger.splitPath(params.file.getAbsolutePath(), true)[0];
        // Instrument data are read from the input file named by the prefix and the extension in
        // params.
        Map<String, Instrument> instruments = InstrumentReader.readInstruments(newPrefix + "." + params.extension);
        // Written as not calibrated for toScan, marked as a calibration spectrum, and never
        // decharged.
        writeMzml(newPrefix + "." + params.extension, mzbinPrefix, newPrefix + "_calibrated.mzML", calibratedMzml, false, threadCount, true, deisotoping, false, deneutralloss, instruments);
      }

      List<MZBINScan> mzbinScans = new ArrayList<>(mzbinSpectra.size());
      for (Spectrum scan : mzbinSpectra) {
        mzbinScans.add(scan.toMzbinScan());
      }

      // MS1 scans join the mzBIN list only when an indexed output is requested.
      if (outputUncalibratedIndexedMzML || outputCalibratedIndexedMzML) {
        if (ms1Spectra != null) {
          for (Spectrum spec : ms1Spectra) {
            // With calibrated mzML output, the block above has already corrected these peaks.
            if (!outputCalibratedMzML) {
              float[] peaks = new float[spec.mzs.length];
              for (int i = 0; i < spec.mzs.length; ++i) {
                peaks[i] = (float) invertCorrection(
                    spec.retentionTime,
                    spec.mzs[i],
                    spec.scanNum + 1,
                    0,
                    ms1CalibrationGrid,
                    prefilterMassErrorCorrectionFactors,
                    weighted
                );
              }
              spec.mzs = peaks;
            }
            mzbinScans.add(spec.toMzbinScan());
          }
        }
        Collections.sort(mzbinScans);
        // Exactly one .mzBIN_calibrated is written on every path: here when it is requested as
        // indexed output, otherwise by the block further down.
        if (outputCalibratedIndexedMzML) {
          MZBINFile mzbinFile =
              new MZBINFile(
                  MSFragger.splitPath(params.file.getAbsolutePath(), true)[0] + ".mzBIN_calibrated",
                  mzbinScans,
                  MsftbxInfo.getVersion(),
                  Timsdata.getLoadedLibName()
              );
          mzbinFile.writeMZBIN();
        }
        // .mzBIN_all is written from the same scan list as the file above.
        if (outputUncalibratedIndexedMzML) {
          MZBINFile mzbinFile =
              new MZBINFile(
                  MSFragger.splitPath(params.file.getAbsolutePath(), true)[0] + ".mzBIN_all",
                  mzbinScans,
                  MsftbxInfo.getVersion(),
                  Timsdata.getLoadedLibName()
              );
          mzbinFile.writeMZBIN();
        }
      }
      // This file holds the MS2 scans, plus the MS1 scans only if the uncalibrated indexed output
      // added them above.
      if (!outputCalibratedIndexedMzML) {
        MZBINFile mzbinFile =
            new MZBINFile(
                MSFragger.splitPath(params.file.getAbsolutePath(), true)[0] + ".mzBIN_calibrated",
                mzbinScans,
                MsftbxInfo.getVersion(),
                Timsdata.getLoadedLibName()
            );
        mzbinFile.writeMZBIN();
      }

      // The statistics batch uses only statisticsKeys and compares each spectrum before and after
      // correction.
      int taskCount4 = Math.min(threadCount * 8, statisticsKeys.length);
      List<Future<Object[]>> futures4 = new ArrayList<>(taskCount4);
      for (int task = 0; task < taskCount4; ++task) {
        final int fTask = task;
        futures4.add(executorService.submit(() -> {
          int fromKey = (int) ((long) fTask * statisticsKeys.length / taskCount4);
          int toKey = (int) ((long) (fTask + 1) * statisticsKeys.length / taskCount4);
          // The capacities of 100 fragment errors per scan are only presizing; the lists grow as
          // needed.
          DoubleArrayList deltaMassOriginal = new DoubleArrayList(toKey - fromKey);
          DoubleArrayList binOriginal = new DoubleArrayList((toKey - fromKey) * 100);
          DoubleArrayList deltaMassCorrected = new DoubleArrayList(toKey - fromKey);
          DoubleArrayList binCorrected = new DoubleArrayList((toKey - fromKey) * 100);
          for (int key = fromKey; key < toKey; ++key) {
            Spectrum spec = ms2Spectra.get(statisticsKeys[key]);
            byte deltaIsotope = enableChargeCalibration ? prefilterDeltaIsotopes.getIfAbsent(statisticsKeys[key], (byte) 0) : 0;
            byte charge = identifications.containsKey(statisticsKeys[key]) ? identifications
                .get(statisticsKeys[key]).charge : spec.charge;
            double deltaMassWhole = 0;
            double deltaMassFraction = 0;
            if (charge > 0) {
              deltaMassWhole = deltaIsotope * 1.0033548F;
              deltaMassFraction = deltaMassWhole / charge;
            }
            // Not null here, because statisticsKeys come from identifications.
            Identification identification = identifications.get(statisticsKeys[key]);
            if (Math.abs(identification.observedMass().floatValue() - identification.massShift() - deltaMassWhole) < prefilterResolutionPpm
                * 0.000001
                * identification.calcMass().floatValue() && Math
                .abs(identification.observedMass().floatValue() - identification.massShift() - deltaMassWhole) < 0.5) {
              Spectrum correctedFragment = calibratedFragments.get(statisticsKeys[key]);
              // Theoretical precursor m/z is calcMass over charge plus the proton mass. Example:
              // 1000 at charge 2 gives 501.0073.
              double theoreticalMz = identification.calcMass() / identification.charge + 1.0072764F;
              // The uncorrected error subtracts the isotope shift here, but the corrected error
              // does not, because invertCorrection already removed it from the corrected
              // precursor.
              deltaMassOriginal.add(
                  (spec.precursorMz - identification.massShift() / identification.charge - deltaMassFraction - theoreticalMz)
                      * 1_000_000 / theoreticalMz
              );
              deltaMassCorrected.add(
                  (correctedFragment.precursorMz - identification.massShift() / identification.charge - theoreticalMz)
                      * 1_000_000 / theoreticalMz
              );

              double[] referenceMzs = CalibrationMath.computeFragmentMzs(identification.peptide(), identification.modifications(), identification.nTermMass().floatValue(), identification.cTermMass().floatValue(), 1, unfragmentedMassBinEdges, unfragmentedMassBinSizes,
                  0, 0
              );

              // Both the original and the corrected peaks are matched against the same reference
              // list, keeping the closest peak for each reference.
              DoubleDoubleHashMap ppmErrors = collectPpmErrors(referenceMzs, spec.mzs, isotopeAssignmentAndPeakGroupingResolutionPpm);
              binOriginal.addAll(ppmErrors.values());
              ppmErrors = collectPpmErrors(referenceMzs, correctedFragment.mzs, isotopeAssignmentAndPeakGroupingResolutionPpm);
              binCorrected.addAll(ppmErrors.values());
            }
          }
          return new Object[]{deltaMassOriginal, binOriginal, deltaMassCorrected, binCorrected};
        }));
      }
      // The calibration file is registered for deletion when the JVM exits, so it lasts only for
      // this run.
      String ms1binPath = MSFragger.splitPath(params.file.getAbsolutePath(), true)[0] + ".ms1bin";
      new File(ms1binPath).deleteOnExit();
      // Written on this thread while the statistics tasks run.
      writeCalibration(
          ms1CalibrationGrid,
          prefilterMassErrorCorrectionFactors,
          weighted,
          ms1binPath
      );
      DoubleArrayList deltaMassOriginal = new DoubleArrayList(identifications.size());
      DoubleArrayList binOriginal = new DoubleArrayList(identifications.size() * 100);
      DoubleArrayList deltaMassCorrected = new DoubleArrayList(identifications.size());
      DoubleArrayList binCorrected = new DoubleArrayList(identifications.size() * 100);
      for (Future<Object[]> future : futures4) {
        Object[] result = future.get();
        deltaMassOriginal.addAll((DoubleArrayList) result[0]);
        binOriginal.addAll((DoubleArrayList) result[1]);
        deltaMassCorrected.addAll((DoubleArrayList) result[2]);
        binCorrected.addAll((DoubleArrayList) result[3]);
      }

      // The final fields are assigned only after every statistics future has been merged.
      ms1MassMean = CalibrationMath.mean(deltaMassOriginal);
      ms1MassSpread = CalibrationMath.spread(deltaMassOriginal, ms1MassMean);
      ms2MassMean = CalibrationMath.mean(binOriginal);
      ms2MassSpread = CalibrationMath.spread(binOriginal, ms2MassMean);
      ms1ErrorMean = CalibrationMath.mean(deltaMassCorrected);
      ms1ErrorSpread = CalibrationMath.spread(deltaMassCorrected, ms1ErrorMean);
      ms2ErrorMean = CalibrationMath.mean(binCorrected);
      ms2ErrorSpread = CalibrationMath.spread(binCorrected, ms2ErrorMean);
    }
    } catch (Throwable t) {
      // The throw keyword ends this path for the compiler, so the final fields need no assignment
      // in the catch.
      throw sneakyThrow(t);
    }
  }

  // File layout: weighted flag, grid dimensions, grid values, marker 123, offset count, offsets, marker 321
  private static void writeCalibration(
      double[][] ms1CalibrationGrid,
      IntDoubleHashMap prefilterMassErrorCorrectionFactors,
      boolean weighted,
      String filePath
  ) {
    try {
      // A 16 MiB buffer (1 << 24 bytes) in front of the file.
      BufferedOutputStream bos =
          new BufferedOutputStream(
              Files.newOutputStream(Paths.get(filePath)),
              1 << 24
          );
      DataOutputStream dos = new DataOutputStream(bos);
      // DataOutputStream writes big-endian values, which readCalibration reads back in the same
      // order.
      dos.writeBoolean(weighted);
      dos.writeInt(ms1CalibrationGrid.length);
      dos.writeInt(ms1CalibrationGrid[0].length);
      for (double[] row : ms1CalibrationGrid) {
        for (double value : row) {
          dos.writeDouble(value);
        }
      }
      // 123 and 321 bracket the offset section and are checked on read.
      dos.writeInt(123);
      dos.writeInt(prefilterMassErrorCorrectionFactors.size());
      // The lambda cannot throw a checked IOException, so a write failure here prints the trace
      // and exits the process with status 1.
      prefilterMassErrorCorrectionFactors.forEachKeyValue((key, value) -> {
        try {
          dos.writeInt(key);
          dos.writeDouble(value);
        } catch (IOException e) {
          e.printStackTrace();
          System.exit(1);
        }
      });
      dos.writeInt(321);
      // Closing the buffered stream flushes what the data stream wrote into it.
      bos.close();
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Reads the layout written by writeCalibration; any change to one side must be mirrored in the
   * other.
   */
  public static CalibrationData readCalibration(Path filePath) {
    try {
      BufferedInputStream bis =
          new BufferedInputStream(
              Files.newInputStream(filePath),
              1 << 24
          );
      DataInputStream dis = new DataInputStream(bis);
      boolean weighted = dis.readBoolean();
      // Java evaluates array dimension expressions left to right, so rows are read before columns,
      // matching the write order.
      double[][] grid = new double[dis.readInt()][dis.readInt()];
      for (int i = 0; i < grid.length; ++i) {
        for (int j = 0; j < grid[0].length; ++j) {
          grid[i][j] = dis.readDouble();
        }
      }
      // A wrong marker ends the process with status 1 instead of throwing.
      if (dis.readInt() != 123) {
        System.err.println("The file is corrupted.");
        System.exit(1);
      }

      // Each offset entry is a scan number followed by a ppm value.
      int offsetCount = dis.readInt();
      IntDoubleHashMap prefilterMassError = new IntDoubleHashMap(offsetCount);
      for (int i = 0; i < offsetCount; ++i) {
        prefilterMassError.put(dis.readInt(), dis.readDouble());
      }
      if (dis.readInt() != 321) {
        System.err.println("The file is corrupted.");
        System.exit(1);
      }
      bis.close();
      return new CalibrationData(weighted, grid, prefilterMassError);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Holds what readCalibration loaded; the grid is 1 by 1 when weighted is false.
   */
  public static class CalibrationData {
    public final boolean weighted;
    public final double[][] grid;
    public final IntDoubleHashMap offsets;

    public CalibrationData(boolean weighted, double[][] grid, IntDoubleHashMap offsets) {
      this.weighted = weighted;
      this.grid = grid;
      this.offsets = offsets;
    }
  }

  /**
   * Removes the isotope shift, then divides by one plus the grid error minus the scan offset in
   * ppm. Unweighted grids use the global value in cell [0][0] instead of interpolation.
   */
  private static double invertCorrection(float time, double mz, int scanNum, double deltaMassFraction, double[][] ms1CalibrationGrid, IntDoubleHashMap prefilterMassError, boolean weighted) {
    return (mz - deltaMassFraction) / (1.0D + ((weighted ? interpolateError(time, mz, ms1CalibrationGrid) : ms1CalibrationGrid[0][0]) - prefilterMassError.getIfAbsent(scanNum, 0)) * 0.000001D);
  }

  /**
   * Divides out the interpolated fragment error. Example: 1000.0 at 5 ppm gives 1000 / 1.000005,
   * about 999.995; points outside the grid stay unchanged.
   */
  private static float correctPeakMz(float time, float mz, double[][] fragmentCalibrationGrid) {
    return (float) (mz / (1.0D + interpolateError(time, mz, fragmentCalibrationGrid) * 0.000001D));
  }

  /**
   * Multiplies where invertCorrection divides. Example: 500.0 with a 10 ppm grid error and no
   * offset gives 500.005.
   */
  public static double correctMass(float time, double mz, int scanNum, boolean weighted, double[][] ms1CalibrationGrid, IntDoubleHashMap prefilterMassErrorCorrectionFactors) {
    return mz * (1.0D + ((weighted ? interpolateError(time, mz, ms1CalibrationGrid) : ms1CalibrationGrid[0][0]) - prefilterMassErrorCorrectionFactors
        .getIfAbsent(scanNum, 0.0D)) * 0.000001D);
  }

  // Spreads a ppm error over the four neighbouring cells (5 time units by 200 m/z) with bilinear weights
  private static void addCalibrationPoint(double time, double mz, double ppm, double[][] globalCalibrationGrid, double[][] globalCalibrationGridCounts) {
    // Cell indices are m/z and time scaled to grid units, and the fractions weight the four cells
    // so they sum to 1. Example: time 12 and m/z 750 give cells [2][3], [2][4], [3][3] and [3][4]
    // with weights 0.15, 0.45, 0.1 and 0.3. The grid must have a row and a column past each index.
    int rt = (int) (time * 0.2);
    int mzPos = (int) (mz * 0.005);
    double rtFrac = time * 0.2 - rt;
    double mzFrac = mz * 0.005 - mzPos;
    final double[] rtFracs = new double[]{1 - rtFrac, rtFrac};
    final double[] mzFracs = new double[]{1 - mzFrac, mzFrac};
    for (int rt2 = 0; rt2 < 2; ++rt2) {
      for (int mz2 = 0; mz2 < 2; ++mz2) {
        globalCalibrationGrid[rt + rt2][mzPos + mz2] += rtFracs[rt2] * mzFracs[mz2] * ppm;
        globalCalibrationGridCounts[rt + rt2][mzPos + mz2] += rtFracs[rt2] * mzFracs[mz2];
      }
    }
  }

  /**
   * Each point counts with weight 1, so normalizeGrid turns cell [0][0] into a plain mean.
   */
  private static void addUnitPoint(double ppm, double[][] globalCalibrationGrid, double[][] globalCalibrationGridCounts) {
    globalCalibrationGrid[0][0] += ppm;
    globalCalibrationGridCounts[0][0] += 1;
  }

  /**
   * Reads the same four cells with the same bilinear weights that addCalibrationPoint used to fill
   * them.
   */
  private static double interpolateError(double time, double mz, double[][] globalCalibrationGrid) {
    int rt = (int) (time * 0.2);
    int mzPos = (int) (mz * 0.005);
    // Points whose lower cell has no neighbour inside the grid get zero error. Example: with 26
    // rows, index 25 returns 0, while index 24 reads rows 24 and 25.
    if (rt > globalCalibrationGrid.length - 2 || mzPos > globalCalibrationGrid[0].length - 2) {
      return 0;
    }
    double rtFrac = time * 0.2 - rt;
    double mzFrac = mz * 0.005 - mzPos;
    final double[] rtFracs = new double[]{1 - rtFrac, rtFrac};
    final double[] mzFracs = new double[]{1 - mzFrac, mzFrac};
    double sum = 0;
    for (int rt2 = 0; rt2 < 2; ++rt2) {
      for (int mz2 = 0; mz2 < 2; ++mz2) {
        sum += rtFracs[rt2] * mzFracs[mz2] * globalCalibrationGrid[rt + rt2][mzPos + mz2];
      }
    }
    return sum;
  }

  // For each reference mass keeps the ppm error of the closest matching peak
  private static DoubleDoubleHashMap collectPpmErrors(double[] referenceMzs, float[] peaks, double tolerancePpm) {
    // Here the ppm is relative to the reference mass, unlike the grid points, which are relative
    // to the observed peak.
    DoubleDoubleHashMap ppmErrors = new DoubleDoubleHashMap();
    // Duplicate reference values share one key, so only one error survives for them.
    for (double referenceMz : referenceMzs) {
      // A peak must pass both the ppm tolerance and the 0.5 absolute window.
      for (double mz : peaks) {
        double ppm = (mz - referenceMz) * 1_000_000 / referenceMz;
        if (Math.abs(ppm) < tolerancePpm && Math.abs(mz - referenceMz) < 0.5) {
          if (ppmErrors.containsKey(referenceMz)) {
            // A later peak replaces the stored one only with a strictly smaller ppm magnitude.
            if (Math.abs(ppm) < Math.abs(ppmErrors.get(referenceMz))) {
              ppmErrors.put(referenceMz, ppm);
            }
          } else {
            ppmErrors.put(referenceMz, ppm);
          }
        }
      }
    }
    return ppmErrors;
  }

  /**
   * Divides each cell in place by its accumulated weight; cells with zero weight are left at 0.
   */
  private static void normalizeGrid(double[][] globalCalibrationGrid, double[][] globalCalibrationGridCounts) {
    for (int rt = 0; rt < globalCalibrationGrid.length; ++rt) {
      for (int mz = 0; mz < globalCalibrationGrid[0].length; ++mz) {
        if (globalCalibrationGridCounts[rt][mz] != 0) {
          globalCalibrationGrid[rt][mz] /= globalCalibrationGridCounts[rt][mz];
        }
      }
    }
  }

  /**
   * Converts each spectrum with toScan(isCalibrated), builds one processing method from the flags,
   * and writes the mzML through MZMLWriter using threadCount threads.
   */
  public static void writeMzml(
      String inPath,
      String originalRaw,
      String outPath,
      Collection<Spectrum> spectra,
      boolean isCalibrated,
      int threadCount,
      boolean isCalibrationSpectrum,
      boolean deisotoping,
      boolean decharging,
      boolean deneutralloss,
      Map<String, Instrument> instrumentMap
  ) {
    try {
      List<IScan> scans = new ArrayList<>(spectra.size());
      spectra.forEach(s -> scans.add(s.toScan(isCalibrated)));
      List<MsSoftware> softwareList = new ArrayList<>(1);
      softwareList.add(
          new MsSoftware(
              "MSFragger", "4.2"
          )
      );
      MZMLWriter.ProcessingMethod processingMethod = new MZMLWriter.ProcessingMethod(0, "MSFragger");
      processingMethod.addParams("MSFragger conversion", "");
      // Each enabled flag adds its PSI-MS controlled-vocabulary term; neutral-loss removal is
      // added as a plain parameter instead.
      if (isCalibrationSpectrum) {
        processingMethod.addCvParams(PSIMSCV.MS_CALIBRATION_SPECTRUM);
      }
      if (deisotoping) {
        processingMethod.addCvParams(PSIMSCV.MS_DEISOTOPE);
      }
      if (decharging) {
        processingMethod.addCvParams(PSIMSCV.MS_DECHARGING);
      }
      if (deneutralloss) {
        processingMethod.addParams("deneutrallossing", "");
      }
      List<String> processingMethodTypes =
          new ArrayList<>(1);
      processingMethodTypes.add(processingMethod.processingMethodType);
      // Only the one processing method type built above is passed to the writer.
      MZMLWriter mzmlWriter = new MZMLWriter(softwareList, "MSFragger", processingMethodTypes, threadCount, true);
      mzmlWriter.writeMzML(
          inPath,
          originalRaw,
          "MS:1000776",
          scans.toArray(new IScan[0]),
          outPath,
          null, instrumentMap
      );
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Rethrows the original throwable unchanged, checked or not
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    // The cast to T is erased at runtime, so no ClassCastException occurs and the original
    // throwable propagates as it is.
    throw (T) t;
  }
}
