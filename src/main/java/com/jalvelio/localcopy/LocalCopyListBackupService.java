/*
 * Picks the local copies that fall within retention by walking online backups newest first, up to
 * the configured count, and taking the local backup with the same date as each one.
 */
package com.jalvelio.localcopy;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocalCopyListBackupService {
	private final LocalCopyFeatureService localCopyFeatureService;

	@Autowired
	LocalCopyListBackupService(LocalCopyFeatureService localCopyFeatureService) {
		this.localCopyFeatureService = localCopyFeatureService;
	}

	/**
	 * Sorts and reverses the caller's list in place. With excludeOffline true, IMPORT_PENDING and
	 * UNCLASSIFIED entries are not candidates. The result holds at most one LOCAL entry per online
	 * entry processed.
	 */
	public List<BackupInfo> listLocalBackupsInRetention(final List<BackupInfo> backups, boolean excludeOffline) {
		backups.sort(Comparator.comparing(BackupInfo::getDate));
		Collections.reverse(backups);

		List<BackupInfo> retentionBackups = Lists.newArrayList();
		List<BackupInfo> onlineBackups = backups.stream()
				.filter(backupInfo -> {
					BackupType type = backupInfo.getType();
					return type == BackupType.ONLINE ||
							type == BackupType.ROLLUP ||
							type == BackupType.FINALISE_PENDING ||
							(!excludeOffline && (type == BackupType.IMPORT_PENDING || type == BackupType.UNCLASSIFIED));
				}).collect(Collectors.toList());

		List<BackupInfo> localBackups = backups.stream()
				.filter(backupInfo -> backupInfo.getType() == BackupType.LOCAL)
				.collect(Collectors.toList());

		int backupsKept = 0;
		// If copiesToKeep is zero or negative, the loop breaks on its first check and the result
		// is empty.
		int backupsToKeep = localCopyFeatureService.getModel().getCopiesToKeep();

		boolean foundPending = false;
		do {
			if (backupsKept >= backupsToKeep || backupsKept >= onlineBackups.size()) {
				break;
			}

			BackupInfo backupInfo = onlineBackups.get(backupsKept);
			BackupType type = backupInfo.getType();
			backupsKept++;
			// Example with copiesToKeep 2 and candidates [pending a, pending b, online c]: a gives
			// kept 1 and limit 3, and is processed. b gives kept 2 and limit 4, and is skipped. c
			// gives kept 3, which is below 4, so it is processed.
			if (type == BackupType.IMPORT_PENDING) {
				// We increment the max items to keep here to ensure that
				// we keep enough copies if there exists more than one pending backup
				backupsToKeep++;
				//
				// A pending import is skipped unless it is the first
				// backup processed.
				//
				if (foundPending) {
					continue;
				}
			}
			// The flag is set by whichever backup is processed first, so any later pending import
			// is skipped even if no pending import came before it.
			foundPending = true;

			// Matching uses exact Instant equality, and only the first local backup with that date
			// is added.
			localBackups.stream().filter(info -> info.getDate().equals(backupInfo.getDate())).findFirst().ifPresent(retentionBackups::add);
			// A rollup ends the walk, so older online backups are never matched even when the
			// count allows more.
			if (type == BackupType.ROLLUP) {
				break;
			}
		} while (true);
		return retentionBackups;
	}
}
