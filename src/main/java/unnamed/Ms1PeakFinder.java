/*
 * Indexes a run's MS1 scans so a precursor can be measured in them. The constructor sorts the
 * scans by number and, in parallel slices, merges near-equal m/z points of each scan into weighted
 * peaks. findPeak then locates the precursor's scan by number or retention time and sums the
 * strongest matching peak over the neighbouring scans.
 */
package unnamed;

import edu.umich.andykong.msfragger.Spectrum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Finds a precursor's peaks in the MS1 scans around its MS2 scan. After construction it only reads,
 * so many tasks may call findPeak at once.
 */
public class Ms1PeakFinder {
  /** A peak summed over MS1 scans; an intensity of 0 means it was not found. */
  public static class Peak {
    public double mz;
    public double intensity;
    public double massErrorPpm;
  }

  // The MS1 scans in scan-number order: their numbers, retention times and merged peaks.
  private final int[] scanNums;
  /**
   * This array is ascending only if retention time rises with scan number, which the binary search
   * in nearestRetentionTime assumes.
   */
  private final float[] retentionTimes;
  private final double[][] peakMzs;
  private final double[][] peakIntensities;

  /**
   * Merges, in each MS1 scan, the points that lie within ppm of their neighbour into one peak.
   * sorted says whether the scans' peaks already come in m/z order. The caller's arrays are left as
   * they are.
   */
  public Ms1PeakFinder(ExecutorService executorService, int threadCount, Spectrum[] ms1Spectra, double ppm, boolean sorted) throws Exception {
    Spectrum[] scans = ms1Spectra.clone();
    Arrays.sort(scans);
    int n = scans.length;
    scanNums = new int[n];
    retentionTimes = new float[n];
    peakMzs = new double[n][];
    peakIntensities = new double[n][];
    // For 200 scans and 2 threads there are 16 tasks, and task t covers scans t*200/16 up to
    // (t+1)*200/16, so task 0 takes scans 0 to 11. The long product avoids int overflow, and with
    // no scans no task is submitted.
    int taskCount = Math.min(threadCount * 8, n);
    List<Future<?>> futures = new ArrayList<>(taskCount);
    for (int task = 0; task < taskCount; ++task) {
      int from = (int) ((long) task * n / taskCount);
      int to = (int) ((long) (task + 1) * n / taskCount);
      futures.add(executorService.submit(() -> {
        for (int i = from; i < to; ++i) {
          scanNums[i] = scans[i].scanNum;
          retentionTimes[i] = scans[i].retentionTime;
          mergePeaks(i, scans[i].mzs, scans[i].intensities, ppm, sorted);
        }
      }));
    }
    // get waits for every task and rethrows a task's failure as an ExecutionException. It also
    // makes the tasks' writes, each to its own indices, visible to later readers.
    for (Future<?> future : futures) {
      future.get();
    }
  }

  /**
   * A point joins the previous peak when it lies within ppm of the previous raw point, not of the
   * peak's centroid, so a chain can span more than ppm: at 10 ppm near 500 m/z, the points
   * 500.000, 500.004 and 500.008 form one peak. The groups are contiguous in m/z order, so the
   * centroids stay ascending for findPeak's binary search. With sorted true, the input must
   * already ascend.
   */
  private void mergePeaks(int scan, float[] mzs, float[] intensities, double ppm, boolean sorted) {
    Integer[] order = new Integer[mzs.length];
    for (int i = 0; i < order.length; ++i) {
      order[i] = i;
    }
    if (!sorted) {
      Arrays.sort(order, Comparator.comparingDouble(i -> mzs[i]));
    }
    double[] merged = new double[mzs.length];
    double[] mergedIntensities = new double[mzs.length];
    int count = 0;
    for (int i = 0; i < order.length; ++i) {
      double mz = mzs[order[i]];
      double intensity = intensities[order[i]];
      if (i > 0 && mz - mzs[order[i - 1]] <= mz * ppm * 1e-6) {
        double total = mergedIntensities[count - 1] + intensity;
        merged[count - 1] = total > 0 ? (merged[count - 1] * mergedIntensities[count - 1] + mz * intensity) / total : mz;
        mergedIntensities[count - 1] = total;
      } else {
        merged[count] = mz;
        mergedIntensities[count++] = intensity;
      }
    }
    peakMzs[scan] = Arrays.copyOf(merged, count);
    peakIntensities[scan] = Arrays.copyOf(mergedIntensities, count);
  }

  /**
   * Looks in the MS1 scan numbered precursorScanNum (else the one nearest in retention time) and in
   * up to scanRadius MS1 scans on either side for the most intense peak within ppm of mz. When at
   * least minScans of them hold one, returns their summed intensity, intensity-weighted m/z and its
   * error (found - mz) / mz in ppm; else an empty Peak.
   */
  public Peak findPeak(double mz, float retentionTime, int precursorScanNum, double ppm, int scanRadius, int minScans) {
    Peak peak = new Peak();
    // A precursorScanNum that is not an MS1 scan number, such as 0, falls back to the scan nearest
    // in retention time.
    int center = Arrays.binarySearch(scanNums, precursorScanNum);
    if (center < 0) {
      center = nearestRetentionTime(retentionTime);
    }
    double tolerance = mz * ppm * 1e-6;
    int scansFound = 0;
    double weightedMz = 0;
    for (int scan = Math.max(0, center - scanRadius); scan <= Math.min(scanNums.length - 1, center + scanRadius); ++scan) {
      double[] mzs = peakMzs[scan];
      int best = -1;
      int i = Arrays.binarySearch(mzs, mz - tolerance);
      // The scan starts at the first peak at or above mz - tolerance, so at 500 m/z and 20 ppm it
      // checks 499.99 to 500.01. On equal intensity the lower m/z wins.
      for (i = i < 0 ? -i - 1 : i; i < mzs.length && mzs[i] <= mz + tolerance; ++i) {
        if (best < 0 || peakIntensities[scan][i] > peakIntensities[scan][best]) {
          best = i;
        }
      }
      if (best >= 0) {
        ++scansFound;
        peak.intensity += peakIntensities[scan][best];
        weightedMz += mzs[best] * peakIntensities[scan][best];
      }
    }
    // An empty Peak has m/z, intensity and error all 0. With no MS1 scans the loop never runs, so
    // that is also the result then.
    if (scansFound < minScans || peak.intensity <= 0) {
      return new Peak();
    }
    peak.mz = weightedMz / peak.intensity;
    peak.massErrorPpm = (peak.mz - mz) / mz * 1e6;
    return peak;
  }

  private int nearestRetentionTime(float retentionTime) {
    int i = Arrays.binarySearch(retentionTimes, retentionTime);
    if (i >= 0) {
      return i;
    }
    i = -i - 1;
    if (i == 0) {
      return 0;
    }
    if (i == retentionTimes.length) {
      return i - 1;
    }
    // Ties go to the earlier scan. For times 0.1 and 0.2, a query of 0.14 picks the first.
    return retentionTime - retentionTimes[i - 1] <= retentionTimes[i] - retentionTime ? i - 1 : i;
  }
}
