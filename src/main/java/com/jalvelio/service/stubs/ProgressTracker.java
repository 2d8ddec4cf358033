/*
 * Gathers the progress and results of an archiving task that runs over one or more mounts. Workers
 * get a per-path Mount from forMount and call its add and event methods, which update lock-free
 * counters. They report issues through handle and move the task through stages with the preparing,
 * scanning, rehydrating, uploading, stubbing and finalising calls. getStatus snapshots the current
 * stage plus every mount's statistics for a running task. summarize merges the issue counts with
 * the mount counters into the final result. Counters and the mount map are concurrent structures,
 * so updates and reads may come from different threads.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueSummary;
import com.jalvelio.common.issue.IssueTracker;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.stubs.ArchivingMountStats;
import com.jalvelio.dto.stubs.ArchivingTaskOptionsModel;
import com.jalvelio.dto.tasks.ArchivingProgress;
import com.jalvelio.dto.tasks.ArchivingSuccess;
import com.jalvelio.dto.tasks.TaskProgress;
import com.jalvelio.shared.progress.Progress;
import com.jalvelio.shared.progress.ProgressImpl;
import com.jalvelio.shared.progress.ProgressSource;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to track the status of a task.  An object of this type knows about how to:
 * <ol>
 * <li>Handle issues as they occur.</li>
 * <li>Provide the status for a task that is running.</li>
 * <li>Provide the final result for a task that has completed.</li>
 * </ol>
 */
class ProgressTracker implements IssueTracker {
	/**
	 * Each stage change logs its status message through this logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ProgressTracker.class);

	/**
	 * Holds the stage, status text and progress source as one immutable value, so setStageInfo can
	 * swap all three at once by replacing a single reference.
	 */
	static class StageInfo {
		private final ArchivingProgress.Stage stage;
		private final String status;
		private final ProgressSource progress;

		StageInfo(ArchivingProgress.Stage stage, String status, ProgressSource progress) {
			this.stage = stage;
			this.status = status;
			this.progress = progress;
		}

		ArchivingProgress.Stage getStage() {
			return stage;
		}

		String getStatus() {
			return status;
		}

		ProgressSource getProgress() {
			return progress;
		}
	}

	/**
	 * A named statistic: value() yields a detached snapshot, and save() writes the statistic's
	 * current numbers into a results map under keys derived from its name.
	 */
	interface Stat {
		interface Value {
			/**
			 * Lets callers act on a value by its concrete kind; each accept implementation passes
			 * itself to the matching visit overload.
			 */
			interface Visitor {
				void visit(CountStat.Value stat);
				void visit(TotalStat.Value stat);
				void visit(CountAndTotalStat.Value stat);
			}

			/**
			 * Merges another value of the same concrete kind into this one; the implementations
			 * cast, so a value of a different kind throws ClassCastException.
			 */
			void add(Value other);
			void accept(Visitor visitor);
		}

		Value value();
		void save(Map<String, Long> resultsMap);
	}

	interface CountStat extends Stat {
		interface Value extends Stat.Value {
			long count();
		}

		Value value();
	}

	interface TotalStat extends Stat {
		interface Value extends Stat.Value {
			long total();
		}

		Value value();
	}

	interface CountAndTotalStat extends Stat {
		interface Value extends Stat.Value {
			long count();
			long total();
		}

		Value value();
	}

	/**
	 * Snapshot holding one count, stored in a LongAdder so later add calls accumulate into it.
	 */
	static class CountStatValue implements CountStat.Value {
		private final LongAdder count = new LongAdder();

		CountStatValue(long count) {
			this.count.add(count);
		}

		@Override
		public void add(Stat.Value other) {
			// Narrows to the concrete overload below; a different Value kind fails here at the
			// cast.
			add((CountStatValue) other);
		}

		public void add(CountStatValue other) {
			count.add(other.count());
		}

		@Override
		public long count() {
			return count.longValue();
		}

		@Override
		public void accept(Visitor visitor) {
			visitor.visit(this);
		}
	}

	/**
	 * Snapshot holding one total (a byte size in this file's uses), built the same way as
	 * CountStatValue.
	 */
	static class TotalStatValue implements TotalStat.Value {
		private final LongAdder total = new LongAdder();

		TotalStatValue(long total) {
			this.total.add(total);
		}

		@Override
		public void add(Stat.Value other) {
			add((TotalStatValue) other);
		}

		public void add(TotalStatValue other) {
			total.add(other.total());
		}

		@Override
		public long total() {
			return total.longValue();
		}

		@Override
		public void accept(Visitor visitor) {
			visitor.visit(this);
		}
	}

	/**
	 * Pairs a count snapshot and a total snapshot; add merges each half separately, so both parts
	 * of other must also be the concrete count and total value classes.
	 */
	static class CountAndTotalStatValue implements CountAndTotalStat.Value {
		private final CountStat.Value count;
		private final TotalStat.Value total;

		CountAndTotalStatValue(CountStat.Value count, TotalStat.Value total) {
			this.count = count;
			this.total = total;
		}

		@Override
		public void add(Stat.Value other) {
			add((CountAndTotalStatValue) other);
		}

		public void add(CountAndTotalStatValue other) {
			count.add(other.count);
			total.add(other.total);
		}

		@Override
		public long count() {
			return count.count();
		}

		@Override
		public long total() {
			return total.total();
		}

		@Override
		public void accept(Visitor visitor) {
			visitor.visit(this);
		}
	}

	/**
	 * Creates statistics and records each one in creation order, so the list from build() fixes
	 * the order in which Mount.getStatistics writes keys.
	 */
	private static class StatsBuilder {
		private final ImmutableList.Builder<Stat> builder = ImmutableList.builder();

		MutableCountAndTotalStat countAndTotal(String name) {
			MutableCountAndTotalStat stat = new MutableCountAndTotalStat(name);
			builder.add(stat);
			return stat;
		}

		ComputedCountAndTotalStat computedCountAndTotal(String name, Supplier<CountAndTotalStat.Value> value) {
			ComputedCountAndTotalStat stat = new ComputedCountAndTotalStat(name, value);
			builder.add(stat);
			return stat;
		}

		MutableCountStat count(String name) {
			MutableCountStat stat = new MutableCountStat(name);
			builder.add(stat);
			return stat;
		}

		ComputedCountStat computedCount(String name, LongSupplier count) {
			ComputedCountStat stat = new ComputedCountStat(name, count);
			builder.add(stat);
			return stat;
		}

		MutableTotalStat total(String name) {
			MutableTotalStat stat = new MutableTotalStat(name);
			builder.add(stat);
			return stat;
		}

		ComputedTotalStat computedTotal(String name, LongSupplier total) {
			ComputedTotalStat stat = new ComputedTotalStat(name, total);
			builder.add(stat);
			return stat;
		}

		ImmutableList<Stat> build() {
			return builder.build();
		}
	}

	/**
	 * Counter held in a LongAdder so concurrent scan and event threads can change it without
	 * locking.
	 */
	static class MutableCountStat implements CountStat {
		private final String name;
		private final LongAdder count = new LongAdder();

		MutableCountStat(String name) {
			this.name = name;
		}

		void increment() {
			count.increment();
		}

		void decrement() {
			count.decrement();
		}

		@Override
		public Value value() {
			// Copies the current sum into a new value, so a caller that later calls add on the
			// snapshot leaves this counter untouched.
			return new CountStatValue(count.longValue());
		}

		@Override
		public void save(Map<String, Long> map) {
			// Stores under the name plus "Count", e.g. "scanned" becomes "scannedCount".
			map.put(name + "Count", count.longValue());
		}
	}

	/**
	 * Count whose value is read from the supplier each time it is asked for, instead of being
	 * stored.
	 */
	static class ComputedCountStat implements CountStat {
		private final String name;
		private final LongSupplier count;

		ComputedCountStat(String name, LongSupplier count) {
			this.name = name;
			this.count = count;
		}

		@Override
		public Value value() {
			return new CountStatValue(count.getAsLong());
		}

		@Override
		public void save(Map<String, Long> map) {
			map.put(name + "Count", count.getAsLong());
		}
	}

	/**
	 * Running sum of sizes; add accepts negative sizes, which MutableCountAndTotalStat.decrement
	 * relies on.
	 */
	static class MutableTotalStat implements TotalStat {
		private final String name;
		private final LongAdder total = new LongAdder();

		MutableTotalStat(String name) {
			this.name = name;
		}

		void add(long size) {
			total.add(size);
		}

		@Override
		public Value value() {
			return new TotalStatValue(total.longValue());
		}

		@Override
		public void save(Map<String, Long> map) {
			// Stores under the name plus "Total", e.g. "rehydrationRead" becomes
			// "rehydrationReadTotal".
			map.put(name + "Total", total.longValue());
		}
	}

	/**
	 * Total whose value is read from the supplier on each value() or save() call.
	 */
	static class ComputedTotalStat implements TotalStat {
		private final String name;
		private final LongSupplier total;

		ComputedTotalStat(String name, LongSupplier total) {
			this.name = name;
			this.total = total;
		}

		@Override
		public Value value() {
			return new TotalStatValue(total.getAsLong());
		}

		@Override
		public void save(Map<String, Long> map) {
			map.put(name + "Total", total.getAsLong());
		}
	}

	/**
	 * Count and total that move together: increment adds one item of the given size, decrement
	 * removes one.
	 */
	static class MutableCountAndTotalStat implements CountAndTotalStat {
		private final MutableCountStat count;
		private final MutableTotalStat total;

		/**
		 * Both halves share the name, so save writes two keys, e.g. "stub" gives "stubCount" and
		 * "stubTotal".
		 */
		MutableCountAndTotalStat(String name) {
			count = new MutableCountStat(name);
			total = new MutableTotalStat(name);
		}

		void increment(long size) {
			count.increment();
			total.add(size);
		}

		void decrement(long size) {
			count.decrement();
			// Subtracts the size by adding its negation; the count and total are updated in two
			// steps, so a reader in between can see one changed without the other.
			total.add(-size);
		}

		@Override
		public Value value() {
			return new CountAndTotalStatValue(count.value(), total.value());
		}

		@Override
		public void save(Map<String, Long> map) {
			count.save(map);
			total.save(map);
		}
	}

	/**
	 * Count and total derived from another source; each half calls the supplier on its own, so one
	 * value() or save() evaluates it twice.
	 */
	static class ComputedCountAndTotalStat implements CountAndTotalStat {
		private final ComputedCountStat count;
		private final ComputedTotalStat total;

		ComputedCountAndTotalStat(String name, Supplier<CountAndTotalStat.Value> value) {
			count = new ComputedCountStat(name, () -> value.get().count());
			total = new ComputedTotalStat(name, () -> value.get().total());
		}

		@Override
		public Value value() {
			return new CountAndTotalStatValue(count.value(), total.value());
		}

		@Override
		public void save(Map<String, Long> map) {
			count.save(map);
			total.save(map);
		}
	}

	/**
	 * Per-mount statistics. The add methods classify scanned items, and the event methods record
	 * stubbing and rehydration outcomes. Several methods update more than one counter for the same
	 * item, and a few stats are derived from the stored ones.
	 */
	static class Mount {
		private final TreePath path;
		private final MutableCountAndTotalStat stubStat;
		private final MutableCountAndTotalStat archivedStat;
		private final MutableCountStat scannedStat;
		private final MutableCountAndTotalStat oldStubStat;
		private final MutableCountAndTotalStat partialStubStat;
		private final MutableCountAndTotalStat reclaimStubStat;
		private final MutableCountAndTotalStat offlineStubStat;
		private final MutableCountAndTotalStat removedStubStat;
		private final MutableCountAndTotalStat mismatchStubStat;
		private final MutableCountAndTotalStat modifiedStubStat;
		private final MutableCountAndTotalStat notInBackupStubStat;
		private final MutableCountAndTotalStat notInSelectionStubStat;
		private final MutableCountAndTotalStat rehydrateStubStat;
		private final MutableCountAndTotalStat newStubStat;
		private final MutableCountAndTotalStat nonStubStat;
		private final MutableCountStat newScanErrorStat;
		private final MutableCountAndTotalStat oldScanErrorStat;
		private final MutableCountAndTotalStat newProcessErrorStat;
		private final MutableCountAndTotalStat oldProcessErrorStat;
		private final MutableCountAndTotalStat stubbingSuccessStat;
		private final MutableCountAndTotalStat stubbingFailureStat;
		private final MutableCountStat rehydrationStartedStat;
		private final MutableTotalStat rehydrationReadStat;
		private final MutableTotalStat rehydrationUnreadStat;
		private final MutableCountAndTotalStat rehydrationSuccessStat;
		private final MutableCountAndTotalStat rehydrationFailureStat;
		private final MutableCountStat warningStat;
		private final MutableCountStat errorStat;
		/**
		 * All stats in creation order, including the computed ones, used by getStatistics.
		 */
		private final List<Stat> statistics;

		private final CountAndTotalStat toStubStat;
		private final CountAndTotalStat toRehydrateStat;
		private final TotalStat estimatedSavingStat;

		public Mount(TreePath path) {
			this.path = path;

			StatsBuilder builder = new StatsBuilder();

			stubStat = builder.countAndTotal("stub");
			archivedStat = builder.countAndTotal("archived");
			scannedStat = builder.count("scanned");
			oldStubStat = builder.countAndTotal("oldStub");
			partialStubStat = builder.countAndTotal("partialStub");
			reclaimStubStat = builder.countAndTotal("reclaimStub");
			offlineStubStat = builder.countAndTotal("offlineStub");
			removedStubStat = builder.countAndTotal("removedStub");
			mismatchStubStat = builder.countAndTotal("mismatchStub");
			modifiedStubStat = builder.countAndTotal("modifiedStub");
			notInBackupStubStat = builder.countAndTotal("notInBackupStub");
			notInSelectionStubStat = builder.countAndTotal("notInSelectionStub");
			rehydrateStubStat = builder.countAndTotal("rehydrateStub");
			newStubStat = builder.countAndTotal("newStub");
			nonStubStat = builder.countAndTotal("nonStub");
			newScanErrorStat = builder.count("newScanError");
			oldScanErrorStat = builder.countAndTotal("oldScanError");
			newProcessErrorStat = builder.countAndTotal("newProcessError");
			oldProcessErrorStat = builder.countAndTotal("oldProcessError");
			stubbingSuccessStat = builder.countAndTotal("stubbingSuccess");
			stubbingFailureStat = builder.countAndTotal("stubbingFailure");
			rehydrationStartedStat = builder.count("rehydrationStarted");
			rehydrationReadStat = builder.total("rehydrationRead");
			rehydrationUnreadStat = builder.total("rehydrationUnread");
			rehydrationSuccessStat = builder.countAndTotal("rehydrationSuccess");
			rehydrationFailureStat = builder.countAndTotal("rehydrationFailure");
			warningStat = builder.count("warning");
			errorStat = builder.count("error");

			// To-stub equals new stubs plus partial stubs, e.g. 2 new stubs of 500 bytes total and
			// 1 partial of 300 bytes give count 3, total 800. The add works on the fresh snapshot
			// from newStubStat.value(), so newStubStat itself is not changed.
			toStubStat = builder.computedCountAndTotal("toStub", () -> {
				CountAndTotalStat.Value value = newStubStat.value();

				value.add(partialStubStat.value());

				return value;
			});
			toRehydrateStat = builder.computedCountAndTotal("toRehydrate", rehydrateStubStat::value);
			// Saving is the to-stub total minus the to-rehydrate total, e.g. 800 - 200 = 600; it
			// can go negative when more is selected for rehydration than for stubbing.
			estimatedSavingStat = builder.computedTotal("estimatedSaving", () -> toStubStat.value().total() - toRehydrateStat.value().total());

			// Built after the computed stats so they are saved too, after the stored counters.
			statistics = builder.build();
		}

		TreePath getPath() {
			return path;
		}

		Map<String, Long> getStatistics() {
			// A LinkedHashMap keeps the creation order of the stats in the returned map; the
			// initial capacity is only a hint, since count-and-total stats add two keys each.
			Map<String, Long> map = new LinkedHashMap<>(statistics.size());

			for (Stat stat : statistics) {
				stat.save(map);
			}

			return map;
		}

		/**
		 * Records a stub found from a previous run; size is the file's recorded full size, while
		 * getSizeOnDisk is the part still held locally.
		 */
		void addOldStub(MergeCalculation.OldStub oldStub) {
			long size = oldStub.getItem().getThumbprint().getSize();

			switch (oldStub.getState()) {
				case KEEP:
					// For kept stubs only the part not on disk counts as archived, e.g. size 1000
					// with 300 on disk adds 700; Math.max keeps it at 0 when the on-disk size
					// exceeds the recorded size.
					archivedStat.increment(Math.max(0, size - oldStub.getSizeOnDisk()));
					break;
				case RECLAIM_STUB:
					// Reclaimed stubs are measured by their on-disk bytes, not their full size.
					reclaimStubStat.increment(oldStub.getSizeOnDisk());
					break;
				case REHYDRATE_EXISTING_STUBS_NOT_FOUND_IN_BACKUP:
					notInBackupStubStat.increment(size);
					break;
				case REHYDRATE_EXISTING_STUBS_NOT_FOUND_IN_SELECTION:
					notInSelectionStubStat.increment(size);
					break;
				default:
					// Do nothing
			}

			// Counted as well as the per-state stat above, so one stub can add to both
			// notInBackupStub and rehydrateStub.
			if (oldStub.getState().isSelectedForRehydration()) {
				rehydrateStubStat.increment(size);
			}

			// Any old stub with bytes on disk also counts as partial, which in turn feeds the
			// computed toStub stat.
			if (oldStub.getSizeOnDisk() > 0) {
				partialStubStat.increment(oldStub.getSizeOnDisk());
			}

			// Every old stub counts toward oldStub, stub and scanned, whatever its state.
			oldStubStat.increment(size);

			stubStat.increment(size);

			scannedStat.increment();
		}

		/**
		 * Offline stubs count as stubs, as fully archived at their full size, and as one warning
		 * each.
		 */
		void addOfflineStub(MergeCalculation.OfflineStub stub) {
			long size = stub.getItem().getThumbprint().getSize();

			offlineStubStat.increment(size);

			stubStat.increment(size);

			warningStat.increment();

			scannedStat.increment();

			archivedStat.increment(size);
		}

		/**
		 * Removed stubs add only to their own stat and the scan count, not to stubStat or
		 * archivedStat.
		 */
		void addRemovedStub(MergeCalculation.RemovedStub stub) {
			removedStubStat.increment(stub.getItem().getThumbprint().getSize());

			scannedStat.increment();
		}

		/**
		 * Mismatched stubs count as stubs and raise a warning; their size goes to rehydrateStub
		 * only when selected.
		 */
		void addMismatchStub(MergeCalculation.MismatchStub stub) {
			long size = stub.getItem().getThumbprint().getSize();

			if (stub.isSelectedForRehydration()) {
				rehydrateStubStat.increment(size);
			}

			mismatchStubStat.increment(size);

			stubStat.increment(size);

			warningStat.increment();

			scannedStat.increment();
		}

		/**
		 * Same as addMismatchStub except that no warning is counted.
		 */
		void addModifiedStub(MergeCalculation.ModifiedStub stub) {
			long size = stub.getItem().getThumbprint().getSize();

			if (stub.isSelectedForRehydration()) {
				rehydrateStubStat.increment(size);
			}

			modifiedStubStat.increment(size);

			stubStat.increment(size);

			scannedStat.increment();
		}

		/**
		 * New stub candidates are not counted in stubStat here; stubCreationSuccess adds them once
		 * a stub is actually created.
		 */
		void addNewStub(MergeCalculation.NewStub stub) {
			long size = stub.getItem().getThumbprint().getSize();

			newStubStat.increment(size);

			scannedStat.increment();
		}

		void addNonStub(MergeCalculation.NonStub stub) {
			// Non-stubs use the scanned size, unlike the stub methods, which use the recorded
			// size.
			long size = stub.getItem().getScannedSize();

			nonStubStat.increment(size);

			scannedStat.increment();
		}

		/**
		 * New scan errors have no size, so only counts change; each one counts as one error.
		 */
		void addNewScanError(MergeCalculation.NewScanError error) {
			newScanErrorStat.increment();

			errorStat.increment();

			scannedStat.increment();
		}

		/**
		 * An existing stub that failed to scan still counts as a stub and as archived at its full
		 * size.
		 */
		void addOldScanError(MergeCalculation.OldScanError error) {
			long size = error.getItem().getThumbprint().getSize();

			oldScanErrorStat.increment(size);

			stubStat.increment(size);

			errorStat.increment();

			scannedStat.increment();

			archivedStat.increment(size);
		}

		/**
		 * New process errors add their size to their own stat only, not to stubStat or
		 * archivedStat.
		 */
		void addNewProcessError(MergeCalculation.NewProcessError error) {
			newProcessErrorStat.increment(error.getItem().getThumbprint().getSize());

			errorStat.increment();

			scannedStat.increment();
		}

		/**
		 * Treated like addOldScanError: an existing stub still counted as stub and archived.
		 */
		void addOldProcessError(MergeCalculation.OldProcessError error) {
			long size = error.getItem().getThumbprint().getSize();

			oldProcessErrorStat.increment(size);

			stubStat.increment(size);

			errorStat.increment();

			scannedStat.increment();

			archivedStat.increment(size);
		}

		void stubCreationSuccess(StubCalculation.SuccessEvent success) {
			long size = success.getSize();
			// Saved bytes are capped at the file size, e.g. size 100 with 150 reported saved
			// records 100.
			long saved = Math.min(size, success.getSaved());

			stubbingSuccessStat.increment(saved);

			// Only entries in state NEW_STUB add to stubStat here; the add methods for old,
			// mismatched and modified stubs already add existing stubs when they are scanned.
			if (success.getState() == StubInput.Mount.Entry.State.NEW_STUB) {
				stubStat.increment(size);
			}

			// Counted as archived at its full size in every state.
			archivedStat.increment(size);
		}

		/**
		 * A failed stub still adds its full size to archivedStat, plus one error.
		 */
		void stubCreationFailure(StubCalculation.FailureEvent failure) {
			stubbingFailureStat.increment(failure.getSize());

			errorStat.increment();

			archivedStat.increment(failure.getSize());
		}

		void rehydrateStartedStub(RehydrateCalculation.StartedEvent event) {
			rehydrationStartedStat.increment();
		}

		void rehydrateProgressStub(RehydrateCalculation.RehydrateEvent event) {
			// Adds the bytes reported read by each progress event, so the total grows across
			// several events for one file.
			rehydrationReadStat.add(event.getRead());
		}

		void rehydrateSuccessStub(RehydrateCalculation.SuccessEvent event) {
			long size = event.getSize();

			rehydrationSuccessStat.increment(size);

			// A rehydrated file stops being a stub, so one item of its size is taken back out of
			// stubStat.
			stubStat.decrement(size);
		}

		void rehydrateFailureStub(RehydrateCalculation.FailureEvent event) {
			rehydrationUnreadStat.add(event.getUnread());
			rehydrationFailureStat.increment(event.getSize());

			errorStat.increment();

			// Only what stayed unread is counted as still archived, capped at the file size, e.g.
			// size 100 with 40 unread adds 40.
			archivedStat.increment(Math.min(event.getSize(), event.getUnread()));
		}

		CountAndTotalStat getStubStat() {
			return stubStat;
		}

		CountAndTotalStat getArchivedStat() {
			return archivedStat;
		}

		CountAndTotalStat getOldStubStat() {
			return oldStubStat;
		}

		CountAndTotalStat getPartialStubStat() {
			return partialStubStat;
		}

		CountAndTotalStat getReclaimStubStat() {
			return reclaimStubStat;
		}

		CountAndTotalStat getOfflineStubStat() {
			return offlineStubStat;
		}

		CountAndTotalStat getRemovedStubStat() {
			return removedStubStat;
		}

		CountAndTotalStat getMismatchStubStat() {
			return mismatchStubStat;
		}

		CountAndTotalStat getModifiedStubStat() {
			return modifiedStubStat;
		}

		CountAndTotalStat getNotInBackupStubStat() {
			return notInBackupStubStat;
		}

		CountAndTotalStat getNotInSelectionStubStat() {
			return notInSelectionStubStat;
		}

		CountAndTotalStat getRehydrateStubStat() {
			return rehydrateStubStat;
		}

		CountAndTotalStat getNewStubStat() {
			return newStubStat;
		}

		CountAndTotalStat getNonStubStat() {
			return nonStubStat;
		}

		CountStat getNewScanErrorStat() {
			return newScanErrorStat;
		}

		CountAndTotalStat getOldScanErrorStat() {
			return oldScanErrorStat;
		}

		CountAndTotalStat getNewProcessErrorStat() {
			return newProcessErrorStat;
		}

		CountAndTotalStat getOldProcessErrorStat() {
			return oldProcessErrorStat;
		}

		CountAndTotalStat getStubbingSuccessStat() {
			return stubbingSuccessStat;
		}

		CountAndTotalStat getStubbingFailureStat() {
			return stubbingFailureStat;
		}

		CountStat getRehydrationStartedStat() {
			return rehydrationStartedStat;
		}

		TotalStat getRehydrationReadStat() {
			return rehydrationReadStat;
		}

		TotalStat getRehydrationUnreadStat() {
			return rehydrationUnreadStat;
		}

		CountAndTotalStat getRehydrationSuccessStat() {
			return rehydrationSuccessStat;
		}

		CountAndTotalStat getRehydrationFailureStat() {
			return rehydrationFailureStat;
		}

		CountStat getWarningStat() {
			return warningStat;
		}

		CountStat getErrorStat() {
			return errorStat;
		}

		public CountAndTotalStat getToStubStat() {
			return toStubStat;
		}

		public CountAndTotalStat getToRehydrateStat() {
			return toRehydrateStat;
		}

		public TotalStat getEstimatedSavingStat() {
			return estimatedSavingStat;
		}
	}

	private final StringResource strRes;
	private final ArchivingTaskOptionsModel options;

	/**
	 * Synchronized so handle can be called from several threads at once.
	 */
	private final List<Issue> issues = Collections.synchronizedList(Lists.newArrayList());

	/**
	 * Concurrent map so forMount can create mounts while getStatus or summarize iterates over
	 * them.
	 */
	private final Map<TreePath, Mount> mounts = Maps.newConcurrentMap();

	private final Progress mostRecentArchivePreparationProgress = new ProgressImpl();
	private final Progress mostRecentBackupPreparationProgressForStubbing = new ProgressImpl();
	private final Progress mostRecentBackupPreparationProgressForRehydration = new ProgressImpl();
	private final Progress uploadingProgress = new ProgressImpl();

	/**
	 * Replaced as a whole by setStageInfo; starts in the preparing stage with indeterminate
	 * progress.
	 */
	private StageInfo stageInfo = new StageInfo(ArchivingProgress.Stage.PREPARING, "", ProgressSource.INDETERMINATE);

	/**
	 * Creates a new progress tracker for a running task.  Immediately after construction, the task is in the
	 * <strong>preparing</strong> stage with an empty status message and indeterminate progress.
	 *
	 * @param strRes The string resource to use to obtain localised status messages.
	 * @param options The options to be used for the archiving task.  This is reported while the task is in progress.
	 */
	ProgressTracker(StringResource strRes, ArchivingTaskOptionsModel options) {
		this.strRes = strRes;
		this.options = options;
	}

	Mount forMount(TreePath path) {
		// computeIfAbsent on the concurrent map makes each path map to a single Mount, even when
		// two threads ask for the same path at once.
		return mounts.computeIfAbsent(path, Mount::new);
	}

	Progress getMostRecentArchivePreparationProgress() {
		return mostRecentArchivePreparationProgress;
	}

	Progress getMostRecentBackupPreparationProgressForStubbing() {
		return mostRecentBackupPreparationProgressForStubbing;
	}

	Progress getMostRecentBackupPreparationProgressForRehydration() {
		return mostRecentBackupPreparationProgressForRehydration;
	}

	Progress getUploadingProgress() {
		return uploadingProgress;
	}

	/**
	 * Returns the number of issues that have been encountered so far during archiving.
	 *
	 * @return The number of issues that have been encountered so far during archiving.
	 */
	@Override
	public int count() {
		return issues.size();
	}

	/**
	 * Signals to this object that an issue has occurred.
	 *
	 * @param issue The issue to handle.
	 */
	@Override
	public void handle(Issue issue) {
		issues.add(issue);
	}

	/**
	 * Returns a wrapper containing the status of a task that's running.
	 *
	 * @return The status of a task that's running.
	 */
	public ArchivingProgress getStatus() {
		// Reads the field once, so stage and progress below come from the same StageInfo even if a
		// stage change happens meanwhile.
		StageInfo info = this.stageInfo;

		TaskProgress progress = new TaskProgress();

		// The minimum is fixed at 0, and position and maximum come from the stage's progress
		// source.
		progress.setMinimum(0L);
		progress.setPosition(info.getProgress().getPosition());
		progress.setMaximum(info.getProgress().getTotal());
		progress.setMessage(info.getProgress().getMessage());

		return new ArchivingProgress(options, info.getStage(), progress, getMounts());
	}

	private List<ArchivingMountStats> getMounts() {
		ImmutableList.Builder<ArchivingMountStats> builder = ImmutableList.builder();

		// Order follows the concurrent map's iteration, not the path order.
		for (Mount mount : mounts.values()) {
			builder.add(new ArchivingMountStats(mount.getPath().toStringArray(), mount.getStatistics()));
		}

		return builder.build();
	}

	/**
	 * Returns a wrapper containing the result of a completed archiving task.
	 *
	 * @return The result of a completed archiving task.
	 */
	ArchivingSummary summarize() {
		// Warnings and errors come from two sources: issues reported through handle, plus each
		// mount's warning and error counters.
		IssueSummary issueSummary = IssueSummary.summarize(issues);
		int warningCount = issueSummary.getWarningCount();
		int errorCount = issueSummary.getErrorAndFatalCount();
		int stubCount = 0;
		long stubSize = 0L;

		for (Mount mount : mounts.values()) {
			// Stub count and size are summed over all mounts; rehydrated files have already been
			// taken out by rehydrateSuccessStub.
			CountAndTotalStat.Value stat = mount.getStubStat().value();

			stubCount += stat.count();
			stubSize += stat.total();

			warningCount += mount.getWarningStat().value().count();
			errorCount += mount.getErrorStat().value().count();
		}

		String status;

		// Chooses one of four localised status keys from whether there were errors and whether
		// there were warnings.
		if (errorCount == 0) {
			if (warningCount == 0) {
				status = strRes.getString("successful");
			} else {
				status = strRes.getString("completed.with.warnings");
			}
		} else {
			if (warningCount == 0) {
				status = strRes.getString("completed.with.errors");
			} else {
				status = strRes.getString("completed.with.warnings.and.errors");
			}
		}

		// The chosen status is inserted into the "archiving.status.0" message pattern.
		String taskStatus = MessageFormat.format(strRes.getString("archiving.status.0"), status);
		ArchivingSuccess success = new ArchivingSuccess(stubCount, stubSize, warningCount, errorCount, taskStatus, options, getMounts());

		// Mounts are sorted by the natural order of their paths, unlike getMounts, which follows
		// the map's order.
		return new ArchivingSummary(issues, mounts.values().stream()
				.sorted(Ordering.natural().onResultOf(Mount::getPath))
				.collect(Collectors.toList()), success);
	}

	void preparing(String status) {
		// Without an explicit source, preparing shows indeterminate progress.
		preparing(status, ProgressSource.INDETERMINATE);
	}

	void preparing(String status, ProgressSource progress) {
		setStageInfo(ArchivingProgress.Stage.PREPARING, status, progress);
	}

	void scanning(String status) {
		setStageInfo(ArchivingProgress.Stage.SCANNING, status, ProgressSource.INDETERMINATE);
	}

	void rehydrating(String status) {
		setStageInfo(ArchivingProgress.Stage.REHYDRATING, status, ProgressSource.INDETERMINATE);
	}

	void uploading(String status) {
		// Only the uploading stage reports a determinate source, the shared uploadingProgress, so
		// getStatus shows its position and total.
		setStageInfo(ArchivingProgress.Stage.UPLOADING, status, uploadingProgress);
	}

	void stubbing(String status) {
		setStageInfo(ArchivingProgress.Stage.STUBBING, status, ProgressSource.INDETERMINATE);
	}

	void finalising(String status) {
		setStageInfo(ArchivingProgress.Stage.FINALISING, status, ProgressSource.INDETERMINATE);
	}

	StageInfo getStageInfo() {
		return stageInfo;
	}

	private void setStageInfo(ArchivingProgress.Stage stage, String status, ProgressSource progress) {
		// A new object replaces the old one in one assignment, so readers never see a mix of old
		// and new stage fields.
		stageInfo = new StageInfo(stage, status, progress);

		LOGGER.info(status);
	}
}
