/*
 * Runs a native Exchange database consistency check as one component of a VSS snapshot scan.
 * initialise maps the database and log paths through the mount redirections, then drives the
 * checker through its initialise, header-check and log-check steps, reporting each failure to both
 * the logger and the IssueHandler. getItemCheck gives the database's own item an ExchangeItemCheck
 * that shares the same checker and header info, completeCheck terminates the checker and reports
 * corruption, and release closes it. The initialized flag and databaseInfo written by initialise
 * drive the later calls, so initialise must run first.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathUtils;
import com.jalvelio.vss.scan.ItemCheck;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.talrotro.exchange.check.ExchangeDatabaseChecker;
import com.talrotro.exchange.check.ExchangeDatabaseCheckerError;
import com.talrotro.exchange.check.ExchangeDatabaseHeaderInfo;

import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExchangeVssComponentCheck implements VssComponentCheck {
  private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeVssComponentCheck.class);

  private final StringResource strRes;

  private final String mailboxDatabaseCaption;

  private final String mailboxDatabaseName;

  private final TreePath databasePath;

  private final ExchangeDatabaseChecker databaseChecker;

  private final IssueHandler issueHandler;

  /**
   * Builds backslash-joined path strings for the native checker; user-facing messages join with
   * File.separatorChar instead.
   */
  private final Joiner joiner = Joiner.on('\\');

  private final TreePath logPath;

  private final String logBaseName;

  /**
   * Three states: null means initialise has not run, false means a path had no mount, and true
   * means both paths resolved.
   */
  private Boolean initialized;

  /**
   * Filled from the header check at the end of initialise and read by getItemCheck.
   */
  private ExchangeDatabaseHeaderInfo databaseInfo = null;

  public ExchangeVssComponentCheck(
      String mailboxDatabaseCaption,
      String mailboxDatabaseName,
      TreePath databasePath,
      ExchangeDatabaseChecker databaseChecker,
      TreePath logPath,
      String logBaseName,
      StringResource strRes,
      IssueHandler issueHandler) {
    // Only these two arguments are null-checked; the others are stored as given.
    Preconditions.checkNotNull(databasePath, "databasePath");
    Preconditions.checkNotNull(databaseChecker, "databaseChecker");
    this.mailboxDatabaseCaption = mailboxDatabaseCaption;
    this.mailboxDatabaseName = mailboxDatabaseName;
    this.databasePath = databasePath;
    this.databaseChecker = databaseChecker;
    this.logPath = logPath;
    this.logBaseName = logBaseName;
    this.strRes = strRes;
    this.issueHandler = issueHandler;
  }

  /**
   * Logs the formatted issue and then forwards it, so every reported issue reaches both the log
   * and the handler.
   */
  private void warn(Issue issue) {
    LOGGER.warn(issue.format(strRes));
    issueHandler.handle(issue);
  }

  private void error(Issue issue) {
    LOGGER.error(issue.format(strRes));
    issueHandler.handle(issue);
  }

  @Override
  public void initialise(Map<TreePath, Function<TreePath, TreePath>> mountPointRedirectionMap) {
    // The log path is resolved first, so if both paths are offline only the log-path error is
    // reported.
    Optional<TreePath> redirectedLogPath = prependWithRedirect(mountPointRedirectionMap, logPath);
    if (!redirectedLogPath.isPresent()) {
      error(
          Issue.error(
              "exchange.database.checker.0.log.path.offline.1",
              mailboxDatabaseCaption,
              logPath.getFullPath(
                  Joiner.on(File.separatorChar))));
      // false makes getItemCheck return EMPTY and completeCheck return false, so the native
      // checker is never started for this database.
      initialized = false;
      return;
    }

    Optional<TreePath> redirectedDatabasePath =
        prependWithRedirect(mountPointRedirectionMap, databasePath);
    if (!redirectedDatabasePath.isPresent()) {
      error(
          Issue.error(
              "exchange.database.checker.0.database.path.offline.1",
              mailboxDatabaseCaption,
              databasePath.getFullPath(
                  Joiner.on(File.separatorChar))));
      initialized = false;
      return;
    }

    // Set before the native calls, so the component counts as initialised even if those calls
    // fail, and completeCheck will still terminate the checker.
    initialized = true;

    LOGGER.info(
        Issue.warning("exchange.database.checker.checking.database.0", mailboxDatabaseCaption)
            .format(strRes));
    // These locals shadow the fields and hold the redirected paths; getItemCheck still compares
    // against the unredirected databasePath field.
    final String databasePath = redirectedDatabasePath.get().getFullPath(joiner);
    final String logPath = redirectedLogPath.get().getFullPath(joiner);

    LOGGER.debug(
        "Initialising Exchange database checker for database ({}), logs (path={},base={})",
        databasePath,
        logPath,
        logBaseName);

    // A failure here is reported, but the header and log checks below still run.
    ExchangeDatabaseCheckerError initialiseDatabaseCheckerError =
        databaseChecker.initialise(databasePath, logPath, logBaseName);
    if (!initialiseDatabaseCheckerError.equals(ExchangeDatabaseCheckerError.Success)) {
      error(
          Issue.error(
              "exchange.database.checker.encountered.an.issue.during.initialisation.0",
              initialiseDatabaseCheckerError.getIssue().get().format(strRes)));
    }

    // Out-parameter that the header check fills with the database's header info.
    AtomicReference<ExchangeDatabaseHeaderInfo> exchangeDatabaseHeaderInfoReference =
        new AtomicReference<>();
    ExchangeDatabaseCheckerError exchangeDatabaseCheckerError =
        databaseChecker.checkDatabaseHeader(exchangeDatabaseHeaderInfoReference);
    if (!exchangeDatabaseCheckerError.equals(ExchangeDatabaseCheckerError.Success)) {
      error(
          Issue.error(
              "exchange.database.checker.encountered.an.issue.during.header.checking.0",
              exchangeDatabaseCheckerError.getIssue().get().format(strRes)));
    }

    // Out-flag set by the log check; it is read only when that check succeeds.
    AtomicBoolean onlyUnnecessaryLogsCorruptOut = new AtomicBoolean();
    ExchangeDatabaseCheckerError logCheckerError =
        databaseChecker.checkLogs(onlyUnnecessaryLogsCorruptOut);
    if (!logCheckerError.equals(ExchangeDatabaseCheckerError.Success)) {
      error(
          Issue.error(
              "exchange.database.checker.encountered.an.issue.during.log.checking.0",
              logCheckerError.getIssue().get().format(strRes)));
    } else {
      if (onlyUnnecessaryLogsCorruptOut.get()) {
        warn(Issue.warning("exchange.unneeded.transaction.log.is.corrupt"));
      }
    }

    // Stored even when the header check reported an error; getItemCheck then consults
    // isErrorEncountered.
    databaseInfo = exchangeDatabaseHeaderInfoReference.get();
  }

  private Optional<TreePath> prependWithRedirect(
      Map<TreePath, Function<TreePath, TreePath>> mountPointRedirectionMap, TreePath path) {
    // TreePathUtils picks which redirection key applies to this path; when none matches, the path
    // is treated as offline.
    Optional<TreePath> longestMatchingMount =
        TreePathUtils.getLongestMatchingMount(
            path, Optional.empty(), mountPointRedirectionMap.keySet());
    if (!longestMatchingMount.isPresent()) {
      return Optional.empty();
    }

    final Function<TreePath, TreePath> redirectFunction =
        mountPointRedirectionMap.get(longestMatchingMount.get());
    // The chosen function maps the whole original path; a null result fails with
    // NullPointerException.
    TreePath redirectedTreePath = redirectFunction.apply(path);
    Preconditions.checkNotNull(redirectedTreePath, "redirectedTreePath");

    return Optional.of(redirectedTreePath);
  }

  @Override
  public ItemCheck getItemCheck(TreePath itemPath) {
    // Throws IllegalStateException if initialise has not been called.
    Preconditions.checkState(
        initialized != null, "initialise needs to be called, before getting item checks");

    if (!initialized) {
      return ItemCheck.EMPTY;
    }

    // Only the item whose path equals the unredirected database path gets a real check, and only
    // if the header was read without error.
    if (!databaseInfo.isErrorEncountered() && databasePath.equals(itemPath)) {
      return new ExchangeItemCheck(
          strRes, mailboxDatabaseName, databaseChecker, databaseInfo, issueHandler);
    } else {
      return ItemCheck.EMPTY;
    }
  }

  @Override
  public boolean completeCheck() {
    // Covers both "never initialised" and "a path was offline"; neither state has a started
    // checker to terminate.
    if (initialized == null || !initialized) {
      return false;
    }

    ExchangeDatabaseCheckerError terminationResult = databaseChecker.terminate();
    boolean result = terminationResult.equals(ExchangeDatabaseCheckerError.Success);

    if (result) {
      LOGGER.debug("Exchange database checker completed successfully for {}", mailboxDatabaseCaption);
    } else {
      // Falls back to the text "Unknown" when the termination error carries no issue.
      String issueString =
          terminationResult
              .getIssue()
              .map(issue -> issue.format(strRes))
              .orElse("Unknown");
      // Corruption detected at termination is raised as a warning, not as an error.
      warn(
          Issue.warning(
              "exchange.database.checking.service.detected.corruption.for.0.1",
              mailboxDatabaseCaption,
              issueString));
    }

    return result;
  }

  @Override
  public void release() {
    // Catches Throwable so release never propagates a failure; it runs regardless of whether
    // initialise succeeded.
    try {
      databaseChecker.close();
      LOGGER.debug("Exchange database checker closed for {}", mailboxDatabaseCaption);
    } catch (Throwable e) {
      LOGGER.error("Could not close native database checker resource for {}", mailboxDatabaseCaption, e);
    }
  }
}
