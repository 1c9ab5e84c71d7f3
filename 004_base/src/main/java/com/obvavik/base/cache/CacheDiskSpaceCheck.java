/*
 * Reports whether the disk-backed cache has room to grow to its configured maximum. execute skips
 * at BASIC level. Otherwise it gathers four figures in megabytes: usage reported by the Ehcache
 * tier statistics, the real size of the persistence directory, the configured maximum, and the
 * usable free space. It passes when free space plus the cache's own files exceeds the maximum. Any
 * exception turns into a failed check.
 */
package com.obvavik.base.cache;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.ehcache.core.spi.service.StatisticsService;
import org.ehcache.core.statistics.CacheStatistics;
import org.ehcache.core.statistics.TierStatistics;

public final class CacheDiskSpaceCheck implements HealthCheckAction {

  @Override
  public String id() {
    return "cache-disk-space";
  }

  @Override
  public String category() {
    return "cache";
  }

  @Override
  public String target() {
    return "cache";
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    // Walking the persistence directory can be costly, so the basic level only records a skip.
    if (level == HealthLevel.BASIC) {
      return skip(HealthLevel.BASIC, "Disk space check is not performed for basic health level");
    }
    try {
      long used = reportedUsedDiskSpaceMB();
      long actual = actuallyUsedDiskSpaceMB();
      long max = CacheProvider.getMaxCacheDiskSizeMB();
      long free = usableDiskSpaceMB();
      // The cache's current files count as room it already holds, e.g. actual 300, free 800, max
      // 1000 gives 1100 > 1000, a pass.
      long available = free + actual;

      if (available > max)
        return pass(HealthLevel.STANDARD, "Using " + format(actual) + " (reported " + format(used) + ") of " + format(max) + " disk space with " + format(free) + " available disk space remaining");
      else
        return fail(HealthLevel.STANDARD, "Using " + format(actual) + " (reported " + format(used) + ") of " + format(max) + " disk space but only " + format(free) + " available disk space remaining");

    } catch (Exception ex) {
      // An IOException from walking the directory lands here, as does any other error.
      return fail(HealthLevel.STANDARD, "Unable to check disk space: " + ex.getMessage());
    }
  }

  private long reportedUsedDiskSpaceMB() {
    StatisticsService statistics = CacheProvider.statisticsService();

    long totalUsed = 0;
    for (String name : CacheProvider.cacheNames()) {
      CacheStatistics cacheStatistics = statistics.getCacheStatistics(name);
      Map<String, TierStatistics> tierStatistics = cacheStatistics.getTierStatistics();
      for (Map.Entry<String, TierStatistics> tier : tierStatistics.entrySet()) {
        TierStatistics stats = tier.getValue();
        // Allocated bytes are summed over every tier of every cache, so this is the provider's own
        // figure, shown beside the measured one.
        totalUsed += stats.getAllocatedByteSize();
      }
    }
    // Integer division truncates, e.g. 1.5 MiB reports as 1.
    return totalUsed / (1024 * 1024);
  }

  private long actuallyUsedDiskSpaceMB() throws IOException {
    Path root = CacheProvider.getPersistenceDirectory();
    // A persistence directory that does not exist yet counts as zero usage.
    if (!Files.exists(root)) return 0;
    long totalBytes;
    try (Stream<Path> paths = Files.walk(root)) {
      totalBytes = paths
        .filter(Files::isRegularFile)
        .mapToLong(this::safeFileSize)
        .sum();
    }
    return totalBytes / (1024 * 1024);
  }


  private long safeFileSize(Path path) {
    try {
      return Files.size(path);
    } catch (IOException ex) {
      // A file that vanishes or cannot be read during the walk counts as zero instead of aborting
      // the whole sum.
      return 0L;
    }
  }

  private long usableDiskSpaceMB() {
    return CacheProvider.getPersistenceDirectory().toFile().getUsableSpace() / (1024 * 1024);
  }

  private String format(long size) {
    // Values under 1024 stay in MB; 1536 gives 1.5GB and 2048 gives 2GB.
    if (size < 1024L)
      return String.format("%dMB", size);
    double gb = size / 1024.0;
    // Round to 1 decimal place
    double rounded = (double) Math.round(gb * 10) / 10;
    // If it's a whole number show no decimals (e.g. 2GB not 2.0GB)
    return rounded == Math.floor(rounded)
         ? String.format("%.0fGB", gb)
         : String.format("%.1fGB", gb);
  }


}
