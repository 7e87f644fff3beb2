package com.garmedor.resources;

import com.norvabex.util.Checker;
import com.norvabex.util.monitor.ResourceInfoExtractor;
import com.norvabex.util.monitor.SystemResourcesInfo;
import com.norvabex.util.monitor.SystemResourcesMonitor;

import java.lang.management.MemoryUsage;
import java.util.Arrays;

/**
 * Limits of resource count based on memory and bytes per resource.
 */
public final class ResourcesLimits {

  private final long minMemory;

  private final long maxMemory;

  private final int bytesPerRes;

  private final long maxResourcesAllowed;

  /**
   * Strictly ascending percents in 1..100, parallel to resourceLimits.
   */
  private final int[] percentLimits;

  private final long[] resourceLimits;

  private ResourcesLimits(final long minMemory, final long maxMemory, final int bytesPerRes,
      final long maxResourcesAllowed, final int[] percentLimits, final long[] resourceLimits) {
    this.minMemory = minMemory;
    this.maxMemory = maxMemory;
    this.bytesPerRes = bytesPerRes;
    this.maxResourcesAllowed = maxResourcesAllowed;

    this.percentLimits = percentLimits;
    this.resourceLimits = resourceLimits;
  }

  @Override
  public String toString() {
    return String.format("Memory: min=%s, max=%s, bytesPerRes=%d, maxRes=%d, limits: percents=%s, res=%s",
        SystemResourcesInfo.toStrMB(this.minMemory), SystemResourcesInfo.toStrMB(this.maxMemory), this.bytesPerRes,
        this.maxResourcesAllowed, Arrays.toString(this.percentLimits), Arrays.toString(this.resourceLimits));
  }

  /**
   * @return the levels count for these ResourcesLimits
   */
  public int getLevelsCount() {
    return this.percentLimits.length;
  }

  /**
   * @param level
   * @return the percent limit for the given level
   */
  public int getPercentLimit(final int level) {
    // level == length is allowed and means no limit: 100 percent here and Long.MAX_VALUE in
    // getResourceLimit().
    if (level < 0 || level > this.percentLimits.length) {
      throw new IllegalArgumentException("Level " + level + " bigger than limits " + this.percentLimits.length);
    }
    return level >= this.percentLimits.length ? 100 : this.percentLimits[level];
  }

  /**
   * @param level
   * @return the resources allowed limit for the given level
   */
  public long getResourceLimit(final int level) {
    if (level < 0 || level > this.resourceLimits.length) {
      throw new IllegalArgumentException("Level " + level + " bigger than limits " + this.resourceLimits.length);
    }
    return level >= this.resourceLimits.length ? Long.MAX_VALUE : this.resourceLimits[level];
  }

  /**
   * @param level
   * @return the string for the given level
   */
  public String toStringOnLevel(final int level) {
    return "max allowed=" + this.getResourceLimit(level) + " [" + this.getPercentLimit(level) + "% of "
        + this.maxResourcesAllowed + "]";
  }

  /**
   * Resources limits created comparing the given minimum memory to the max memory to this JVM.
   *
   * @param minMemory
   *          the minimum memory allowed vs max memory to this JVM
   * @param bytesPerRes
   *          the bytes to reserve memory for each resource
   * @param percentLimits
   *          array with limits in percent
   * @return the resources limits given the min memory for this JVM
   */
  public static final ResourcesLimits fromMemory(final long minMemory, final int bytesPerRes, final int[] percentLimits) {
    // minMemory must be at least 100,000 bytes; bytesPerRes must lie in 20..200,000.
    Checker.inRange(minMemory, "minMemory", 100000L, Long.MAX_VALUE);
    Checker.inRange(bytesPerRes, "bytesPerRes", 20, 200000);
    Checker.notEmpty(percentLimits, "percentLimits");

    final ResourceInfoExtractor extractor = SystemResourcesMonitor.getInstance().getInfoExtractor();
    final MemoryUsage memory = extractor.getInfo().getHeapMemoryUsage();

    final long maxMemory = memory.getMax();
    final long allowedMemory = maxMemory - minMemory;
    // For example, a max of 1,000,000,000 bytes, minMemory 100,000,000 and bytesPerRes 1,000 give
    // 900,000 resources.
    final long maxResourcesAllowed = allowedMemory / bytesPerRes;

    final long[] limits = new long[percentLimits.length];

    int previous = -1;
    for (int i = 0; i < percentLimits.length; i++) {
      final int limit = percentLimits[i];
      Checker.inRange(limit, "limit", 1, 100);
      // Percents must strictly increase; duplicates and descending values are rejected.
      if (previous >= 0 && limit <= previous) {
        throw new IllegalArgumentException("Limits not ordered " + Arrays.toString(percentLimits));
      }
      previous = limit;
      // Computed in long arithmetic, multiplying before dividing to keep precision; for example,
      // 50 × 900,000 / 100 = 450,000.
      final long max = limit * maxResourcesAllowed / 100;
      limits[i] = max;
    }

    return new ResourcesLimits(minMemory, maxMemory, bytesPerRes, maxResourcesAllowed,
        percentLimits, limits);
  }

}
