/*
 * Creates one CapitaDumpingService per dump run. The factory holds the collaborators shared by all
 * runs: string resources, the database checker service, the file service, the tree path factory
 * and the dump executor. Each create call combines them with that run's arguments, such as the
 * module, cancellation token, tool path, backup date, result sets, dump locations and issue
 * handler.
 */
package com.jalvelio.capita.handlers;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.capita.services.CapitaDumpingService;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.dump.DumpEntry;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.capita.CapitaModule;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

public class CapitaDumpingServiceFactory {
	private final StringResource strRes;

	private final CapitaDumpingService.DatabaseCheckerService databaseCheckerService;

	private final FileService fileService;

	private final TreePathFactory treePathFactory;

	private final CapitaDatabaseDumpExecutor executor;

	public CapitaDumpingServiceFactory(StringResource strRes, CapitaDumpingService.DatabaseCheckerService databaseCheckerService, FileService fileService, TreePathFactory treePathFactory, CapitaDatabaseDumpExecutor executor) {
		this.strRes = strRes;
		this.databaseCheckerService = databaseCheckerService;
		this.fileService = fileService;
		this.treePathFactory = treePathFactory;
		this.executor = executor;
	}

	/**
	 * Each call returns a new service. The Set arguments are passed on without copying, so the
	 * caller and the created service share the same set instances.
	 */
	public CapitaDumpingService create(CapitaModule capitaModule, CancellationToken cancellationToken,
									   Optional<Path> tool, BackupDate currentBackupDate, Set<DumpEntry> successfulDumpFilePaths,
									   Set<DumpEntry> failedDumpFilePaths, Set<TreePath> dumpLocations,
									   IssueHandler issueHandler) {
		return new CapitaDumpingService(capitaModule, databaseCheckerService, cancellationToken, tool, currentBackupDate,
				successfulDumpFilePaths, failedDumpFilePaths, dumpLocations, strRes, fileService, treePathFactory,
				executor, issueHandler);
	}
}
