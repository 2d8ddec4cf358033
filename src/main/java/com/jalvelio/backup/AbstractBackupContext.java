/*
 * Shared base for backup contexts that work with a storage server for one account and one backup
 * date. The constructor only stores its collaborators. Every server call afterwards passes the
 * same credentials and backup date, so one instance serves a single backup run. Transport-key
 * requests and download contexts reuse the same cancellation token, retry manager and telemetry
 * session. The three analysis submitters report how the run ended, tagged with the client backup
 * type that each subclass supplies.
 */
package com.jalvelio.backup;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.BackupAnalysis;
import com.jalvelio.cloud.CancellationCheck;
import com.jalvelio.cloud.ClientBackupType;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.DuplicatedIssue;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.BackupOutput;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class AbstractBackupContext
	implements BackupContext
{
	protected final AccountCredentials credentials;
	protected final long backupDateInSeconds;
	protected final TreePathFactory treePathFactory;

	protected final BackupOutput backupOutput;
	protected final SecurityServiceProvider securityServiceProvider;
	protected final StringResource strRes;

	protected final CancellationToken cancellationToken;
	protected final RetryManager retryManager;

	/**
	 * This is the one field that is neither final nor private, so a subclass may replace the
	 * server; each method below reads it at call time.
	 */
	protected StorageServer storageServer;

	/**
	 * Turns the per-mount results of a summary into duplicated issues, used only when reporting a
	 * successful run.
	 */
	private final BackupAnalysisIssueConsolidator backupAnalysisIssueConsolidator;

	private final TelemetrySession telemetrySession;

	public AbstractBackupContext( StorageServer storageServer, AccountCredentials credentials, long backupDateInSeconds, TreePathFactory treePathFactory, BackupOutput backupOutput,
	                              SecurityServiceProvider securityServiceProvider, BackupAnalysisIssueConsolidator backupAnalysisIssueConsolidator,
	                              StringResource strRes, CancellationToken cancellationToken, RetryManager retryManager,
	                              TelemetrySession telemetrySession )
	{
		this.storageServer = storageServer;
		this.credentials = credentials;
		this.backupDateInSeconds = backupDateInSeconds;
		this.treePathFactory = treePathFactory;
		this.backupOutput = backupOutput;
		this.securityServiceProvider = securityServiceProvider;
		this.strRes = strRes;

		this.cancellationToken = cancellationToken;
		this.retryManager = retryManager;

		this.backupAnalysisIssueConsolidator = backupAnalysisIssueConsolidator;
		this.telemetrySession = telemetrySession;
	}

	public long getBackupDateInSeconds()
	{
		return this.backupDateInSeconds;
	}

	/**
	 * Asks the server's backups manager for the transport key of this account and backup date and
	 * wraps it as a SecureKey. The call gets the retry manager, the telemetry session and a
	 * cancellation check built from the token, and IO and storage-platform errors propagate to the
	 * caller.
	 */
	public SecureKey createTransportKey()
		throws IOException, StoragePlatformException
	{
		return new SecureKey(
			storageServer.getBackupsManager()
				.getTransportKey(
					credentials,
					backupDateInSeconds,
					retryManager,
					CancellationCheck.throwInterruptedExceptionIfCancelled( cancellationToken ),
					telemetrySession
				)
		);
	}

	/**
	 * Each call builds a new online download context for the given date. It shares this context's
	 * credentials, server, cancellation token, retry manager and telemetry session.
	 */
	public BackupDownloadContext getBackupDownloadContext( BackupDate backupDate )
	{
		return new OnlineBackupDownloadContext( credentials, storageServer, backupDate, cancellationToken, retryManager, telemetrySession );
	}

	/**
	 * Turns the output's meta path into an absolute file path string, then parses that string into
	 * a tree path.
	 */
	public TreePath getMetaPath()
	{
		return treePathFactory.parse( backupOutput.getMetaPath().toFile().getAbsolutePath() );
	}

	/**
	 * Stores the item's data under the item's own path through the backup output; IO errors go to
	 * the caller.
	 */
	public void setMetaContent( MetaDataItem metaDataItem )
		throws IOException
	{
		backupOutput.saveMeta( metaDataItem.getPath(), metaDataItem.getData() );
	}

	public void submitSuccessfulBackupAnalysis( BackupAnalysis backupAnalysis, long elapsedTimeInSeconds, BackupSummary backupSummary, List<Issue> fileLogIssues )
	{
		// File log issues are converted to duplicated issues so they can be joined in one list
		// with the consolidated mount issues.
		List<DuplicatedIssue> duplicatedFileLogIssues = DuplicatedIssue.asDuplicatedIssueStream( fileLogIssues.stream() ).collect( Collectors.toList() );

		// Issues held in the mount results of the summary are consolidated before being submitted together with the file log issues
		List<DuplicatedIssue> issues = Stream.concat(
			backupAnalysisIssueConsolidator.getConsolidatedIssuesIn( backupSummary.getMountResults() ).stream(),
			duplicatedFileLogIssues.stream()
		).collect( Collectors.toList() );

		// The combined list sends the consolidated mount issues ahead of the file log issues. The
		// elapsed time is taken as given by the caller, while every count, size and the message
		// come from the summary.
		this.storageServer.getAnalysisManager().submitSuccessfulBackupAnalysis(
			backupAnalysis,
			credentials,
			backupDateInSeconds,
			getClientBackupType(),
			elapsedTimeInSeconds,
			backupSummary.getSelectedItemCount(),
			backupSummary.getSelectedSize(),
			backupSummary.getTransferredSize(),
			backupSummary.getWarningCount(),
			backupSummary.getErrorCount(),
			backupSummary.getMessage(),
			issues
		);
	}

	/**
	 * An interrupted run is reported with only its duration and one report line; unlike the
	 * successful case, no summary counts or issues are sent.
	 */
	public void submitInterruptedBackupAnalysis( BackupAnalysis backupAnalysis, long backupDurationInSeconds, String outputReportLine )
	{
		this.storageServer.getAnalysisManager().submitInterruptedBackupAnalysis(
			backupAnalysis,
			credentials,
			backupDateInSeconds,
			getClientBackupType(),
			backupDurationInSeconds,
			outputReportLine
		);
	}

	/**
	 * Same arguments as the interrupted report, but sent through the failed-analysis call.
	 */
	public void submitFailedBackupAnalysis( BackupAnalysis backupAnalysis, long backupDurationInSeconds, String outputReportLine )
	{
		this.storageServer.getAnalysisManager().submitFailedBackupAnalysis(
			backupAnalysis,
			credentials,
			backupDateInSeconds,
			getClientBackupType(),
			backupDurationInSeconds,
			outputReportLine
		);
	}

	/**
	 * Supplied by each subclass; it is passed with every analysis submission made in this class.
	 */
	public abstract ClientBackupType getClientBackupType();
}
