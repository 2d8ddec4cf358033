/*
 * Writes an archiving run's results to the log, first per mount and then as totals across all
 * mounts, followed by the run's status text. The dryRun flag picks the stats: planned stubbing,
 * rehydration and estimated saving for a dry run, or actual stubbing, rehydration and archived
 * amounts otherwise. Headers are deferred through chained InfoPrinter titles, so the results
 * header and each mount path appear only once some stat line below them is actually written.
 * Totals come from sumMountStatistics, which combines one stat per key across every mount.
 */
package com.jalvelio.service.stubs;

import static com.google.common.collect.Maps.newHashMap;
import static com.google.common.collect.Maps.newLinkedHashMap;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.service.stubs.ProgressTracker.CountAndTotalStat;
import com.jalvelio.service.stubs.ProgressTracker.CountStat;
import com.jalvelio.service.stubs.ProgressTracker.Mount;
import com.jalvelio.service.stubs.ProgressTracker.Stat;
import com.jalvelio.service.stubs.ProgressTracker.Stat.Value;
import com.jalvelio.service.stubs.ProgressTracker.Stat.Value.Visitor;
import com.jalvelio.service.stubs.ProgressTracker.TotalStat;

import java.io.File;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchivingTaskResultLogger {

  private static final Logger LOGGER = LoggerFactory.getLogger(ArchivingTaskResultLogger.class);

  private final StringResource strRes;
  private final boolean dryRun;

  ArchivingTaskResultLogger(StringResource strRes, boolean dryRun) {
    this.strRes = strRes;
    this.dryRun = dryRun;
  }

  void logResults(ArchivingSummary summary) {
    // A linked map keeps the stats in the order they are put here, which is the order they are
    // logged per mount.
    Map<String, Function<Mount, Stat>> mountStats = newLinkedHashMap();
    if (dryRun) {
      mountStats.put("stublet.summary.to.stub", Mount::getToStubStat);
      mountStats.put("stublet.summary.to.rehydrate", Mount::getToRehydrateStat);
      mountStats.put("stublet.summary.estimated.saving", Mount::getEstimatedSavingStat);
    } else {
      mountStats.put("stublet.summary.stubbing.success", Mount::getStubbingSuccessStat);
      mountStats.put("stublet.summary.rehydration.success", Mount::getRehydrationSuccessStat);
      mountStats.put("stublet.summary.archived", Mount::getArchivedStat);
    }

    // This header is not logged now; it runs just before the first stat line that gets written.
    InfoPrinter printer = new InfoPrinter().title(() -> {
      LOGGER.info("");
      LOGGER.info(strRes.getString("results"));
    });

    for (Mount mount : summary.getMounts()) {
      // Each mount's printer first prints the pending results header, then the mount path, so a
      // mount whose stats are all zero logs nothing at all.
      InfoPrinter mountPrinter = printer.title(
          () -> LOGGER.info(strRes.format("mount", new Object[]{mount.getPath().getDisplayPath(File.separator)}))
      );
      for (Entry<String, Function<Mount, Stat>> entry : mountStats.entrySet()) {
        Stat stat = entry.getValue().apply(mount);
        mountPrinter.logStat(strRes.getString(entry.getKey()), stat.value());
      }
    }

    LOGGER.info("");
    LOGGER.info(strRes.getString("summary"));

    Map<String, Function<Mount, Stat>> summaryStats = newLinkedHashMap();
    if (dryRun) {
      summaryStats.put("stublet.summary.estimated.saving", Mount::getEstimatedSavingStat);
    } else {
      summaryStats.put("stublet.summary.archived", Mount::getArchivedStat);
    }
    Map<String, Stat.Value> totals = sumMountStatistics(summary, summaryStats);

    for (String key : summaryStats.keySet()) {
      // With no mounts, the totals map has no entry for the key, and logStat returns on the
      // resulting null.
      printer.logStat(strRes.getString(key), totals.get(key));
    }

    LOGGER.info(summary.getSuccess().getStatus());
  }

  private Map<String, Stat.Value> sumMountStatistics(
      ArchivingSummary summary, Map<String, Function<Mount, Stat>> stats) {
    Map<String, Stat.Value> totals = newHashMap();
    for (Mount mount : summary.getMounts()) {
      for (Entry<String, Function<Mount, Stat>> entry : stats.entrySet()) {
        Stat stat = entry.getValue().apply(mount);
        // The first mount's value is stored as is, and each later mount's value is combined into
        // it through add.
        if (totals.containsKey(entry.getKey())) {
          totals.get(entry.getKey()).add(stat.value());
        } else {
          totals.put(entry.getKey(), stat.value());
        }
      }
    }
    return totals;
  }

  private interface Printer {
    void write(String format, Object... arguments);
  }

  static class InfoPrinter implements Printer {

    /**
     * Runs at most once: printTitle clears it after running.
     */
    private Runnable title;

    InfoPrinter() {
      this(null);
    }

    InfoPrinter(Runnable title) {
      this.title = title;
    }

    private void printTitle() {
      if (title != null) {
        title.run();
        title = null;
      }
    }

    @Override
    public void write(String format, Object... arguments) {
      printTitle();
      LOGGER.info(format, arguments);
    }

    void logStat(String name, Value stat) {
      if (stat == null) {
        return;
      }
      // Counts print only when greater than zero, totals only when nonzero, and count-and-total
      // pairs only when the count is positive; for example, a count of 3 with a total of 2048
      // bytes logs the name, 3 and the BytesToSize form of 2048 in brackets.
      stat.accept(new Visitor() {
        @Override
        public void visit(CountStat.Value stat) {
          if (stat.count() > 0L) {
            write("{}: {}", name, stat.count());
          }
        }

        @Override
        public void visit(TotalStat.Value stat) {
          if (stat.total() != 0L) {
            write("{}: {}", name, BytesToSize.format(stat.total()));
          }
        }

        @Override
        public void visit(CountAndTotalStat.Value stat) {
          if (stat.count() > 0L) {
            write("{}: {} ({})", name, stat.count(), BytesToSize.format(stat.total()));
          }
        }
      });
    }

    InfoPrinter title(Runnable title) {
      // The child's title first runs this printer's pending title, which then clears itself, so a
      // shared parent header prints once no matter how many children write.
      return new InfoPrinter(() -> {
        printTitle();
        title.run();
      });
    }
  }
}
