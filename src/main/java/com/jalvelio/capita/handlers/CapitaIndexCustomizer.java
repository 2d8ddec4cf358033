package com.jalvelio.capita.handlers;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.RewritePathFunction;
import com.jalvelio.indexio.IndexHeader;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * An {@link IndexCustomizer} that rewrites the dump paths of the last backup
 * to the dump paths of the current backup.
 */
public class CapitaIndexCustomizer implements IndexCustomizer {

	private final Set<TreePath> dumpLocations;

	private final Optional<BackupDate> lastBackupDate;

	/**
	 * Construct an {@link CapitaIndexCustomizer} instance.
	 *
	 * @param dumpLocations     the dump paths for the current backup
	 * @param currentBackupDate the current backup date
	 * @param lastBackupDate    the date from the last backup
	 */
	public CapitaIndexCustomizer(Set<TreePath> dumpLocations, BackupDate currentBackupDate,
								 Optional<BackupDate> lastBackupDate) {
		this.dumpLocations = dumpLocations;
		this.lastBackupDate = lastBackupDate;
	}

	/**
	 * Headers are never customised.
	 */
	@Override
	public Optional<IndexHeaderCustomizer> createIndexHeaderCustomizer(TreePath mountPoint,
																	   Optional<IndexHeader> previousIndexHeader) {
		return Optional.empty();
	}

	@Override
	public Optional<Function<IndexEntry, IndexEntry>> createRewriteFunction(IndexHeader header) {
		// Without a previous backup there is nothing to rewrite, so no function is returned.
		if (lastBackupDate.isPresent()) {
			final List<Function<IndexEntry, IndexEntry>> functions = Lists.newArrayList();
			dumpLocations.forEach(treePath -> functions.add(createFunction(treePath, lastBackupDate.get())));
			if (functions.isEmpty()) {
				return Optional.empty();
			}
			Function<IndexEntry, IndexEntry> function = functions.get(0);
			for (int i = 1; i < functions.size(); i++) {
				// Applies the rewrites in the order of dumpLocations, each taking the previous
				// result; e.g. for functions f0, f1, f2 the result is f2(f1(f0(entry))).
				function = Functions.compose(functions.get(i), function);
			}
			return Optional.of(function);
		}
		return Optional.empty();
	}

	private Function<IndexEntry, IndexEntry> createFunction(final TreePath targetPath,
															final BackupDate lastBackupDate) {
		// The last-backup path is the target renamed to the last backup's date string, e.g. a dump
		// path ending in the current date becomes the same path ending in the previous date.
		final TreePath sourcePath = targetPath.rename(lastBackupDate.asString());
		// RewritePathFunction is built only for paths with the same number of elements; otherwise
		// IllegalArgumentException is thrown.
		Preconditions.checkArgument(sourcePath.getElementCount() == targetPath.getElementCount(),
				"source and target must have the same length");
		return new RewritePathFunction(sourcePath, targetPath);
	}

}
