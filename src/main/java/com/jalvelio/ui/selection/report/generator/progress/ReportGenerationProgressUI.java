/*
 * Report-specific behavior for the progress dialog: localized titles, confirm-dialog keys, button
 * changes on failure and cancel, and the save flow after success. When the task completes, the
 * success result is cached and the OK button is pressed programmatically. A file chooser then
 * opens on a per-brand folder under the user's home. The chosen file, the zipped contents and the
 * report time are posted as a SaveReportEvent for the progress controller to extract.
 */
package com.jalvelio.ui.selection.report.generator.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.ElapsedTimeFormatters;
import com.jalvelio.dto.tasks.SelectionReportProgress;
import com.jalvelio.dto.tasks.SelectionReportTaskSuccess;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.filechooser.local.UiLocalFileChooserFactory;
import com.jalvelio.ui.progress.AbstractProgressUI;
import com.jalvelio.ui.progress.ConfirmDialog;
import com.jalvelio.ui.selection.report.generator.SaveReportEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportGenerationProgressUI extends
        AbstractProgressUI<SelectionReportProgress, SelectionReportTaskSuccess> {

    private final UiLocalFileChooserFactory uiLocalFileChooserFactory;
    private final UIEventService uiEventService;
    private final FileService fileService;
    private final String brandName;
    private final ReportGenerationProgressUiPanel progressUiPanel;
    /**
     * Holds the success result only between completed and the end of saveReport, where it is
     * cleared.
     */
    private SelectionReportTaskSuccess cachedTaskSuccess;

    private static final Logger LOGGER = LoggerFactory.getLogger(
            ReportGenerationProgressUI.class);

    ReportGenerationProgressUI(final boolean allowHide,
                               final StringResource strRes,
                               final UiPreconditions uiPreconditions,
                               final ReportGenerationProgressUiPanel progressUiPanel,
                               final ElapsedTimeFormatters elapsedTimeFormatters,
                               final boolean cancelUpdatesMasterStatus,
                               final UiLocalFileChooserFactory uiLocalFileChooserFactory,
                               final UIEventService uiEventService,
                               final FileService fileService,
                               final String brandName) {
        super(allowHide,
              strRes,
              uiPreconditions,
              progressUiPanel,
              elapsedTimeFormatters,
              getHideDialogKeys(),
              getCancelDialogKeys(),
              cancelUpdatesMasterStatus);
        this.uiLocalFileChooserFactory = uiLocalFileChooserFactory;
        this.uiEventService = uiEventService;
        this.fileService = fileService;
        this.brandName = brandName;
        hideSpeedandSizeBlocks();
        this.progressUiPanel = progressUiPanel;
    }

    /**
     * Both key builders here are static because their results are passed as arguments to the
     * superclass constructor, before any instance method could run.
     */
    private static ConfirmDialog.MessageKeys getHideDialogKeys() {
        return ConfirmDialog.createMessageKeys("ui.report.generation.hideDialog.title",
                                               "ui.report.generation.hideDialog.message",
                                               "ui.report.generation.hideDialog.confirm",
                                               "ui.report.generation.hideDialog.abort");
    }

    private static ConfirmDialog.MessageKeys getCancelDialogKeys() {
        return ConfirmDialog.createMessageKeys("ui.selection.report.generation.cancelDialog.title",
                                               "ui.selection.report.generation.cancelDialog.message",
                                               "ui.selection.report.generation.cancelDialog.confirm",
                                               "ui.selection.report.generation.cancelDialog.abort");
    }

    @Override
    public String getTaskString() {
        return strRes.getString("ui.report.task.title");
    }

    @Override
    public UiText getTaskProgressTitleText() {
        return UiText.resource("ui.selection.report.generation.progress.title");
    }

    @Override
    public UiText getTaskNotFoundTitleText() {
        return UiText.resource("ui.selection.report.generation.task.not.found.title");
    }

    @Override
    public UiText getTaskCompletedTitleText() {
        return UiText.resource("ui.selection.report.generation.completed.title");
    }

    @Override
    public UiText getTaskCancelledTitleText() {
        return UiText.resource("ui.selection.report.generation.cancelled.title");
    }

    @Override
    public UiText getTaskFailedTitleText() {
        return UiText.resource("ui.selection.report.generation.failed.title");
    }

    @Override
    public void progress(final SelectionReportProgress progress) {
        // Every progress update is shown under the PREPARING state, with the status text derived
        // from the progress object.
        updateMasterStatus(State.PREPARING, getProgressStatus(progress));
    }

    @Override
    public void failed() {
        super.failed();

        // After a failure or a cancellation the logs button is hidden; on failure the OK button
        // also paints its focus indicator.
        progressUiPanel.getLogsButton().setVisible(false);
        progressUiPanel.getOkButton().setFocusPainted(true);
    }

    public void failed(final String message) {
        String localMessage = message;

        // A null or empty message falls back to the localized generic failure text; for the
        // message disk full, the status becomes <html>Error: disk full</html>.
        if (localMessage == null || localMessage.isEmpty()) {
            localMessage = strRes.getString("selection.report.generation.generic.failure.message");
        }

        updateStatus("<html>Error: " + localMessage + "</html>");
    }

    @Override
    public void completed(final SelectionReportTaskSuccess success) {
        // Cached before super.completed because saveReport reads it after the base completion
        // handling and the OK click.
        cachedTaskSuccess = success;

        super.completed(success);

        // doClick fires the OK button's action listeners as if the user had pressed it, before the
        // chooser opens.
        progressUiPanel.getOkButton().doClick();

        saveReport();
    }

    @Override
    public void cancelled() {
        super.cancelled();

        progressUiPanel.getLogsButton().setVisible(false);
    }

    private void saveReport() {
        // Null when the folder cannot be created, and that null is passed to the chooser
        // unchanged.
        final File reportDir = createReportDirectory();

        // The chooser is parented on the window containing this UI's content. If it yields a file,
        // a SaveReportEvent carries that file, the cached zip bytes and the report time; otherwise
        // nothing is posted.
        uiLocalFileChooserFactory.showFileChooser(UiUtilities.getWindowAncestor(super.getContent()),
                                                  reportDir)
                                 .ifPresent(file -> uiEventService.post(new SaveReportEvent(file,
                                                                                            cachedTaskSuccess.getContent(),
                                                                                            cachedTaskSuccess.getReportTime())));

        // Cleared whether or not a file was chosen, so another save needs a new completed call.
        cachedTaskSuccess = null;
    }

    private File createReportDirectory() {
        // The folder name is the brand name with spaces removed plus _SystemReport, so brand My
        // Brand gives <user.home>/MyBrand_SystemReport.
        final Path reportDir = Paths.get(System.getProperty("user.home"),
                                            brandName.replace(" ", "")
                                                     .concat("_SystemReport"));

        try {
            fileService.createDirectories(reportDir);

            return reportDir.toFile();
        } catch (IOException ex) {
            LOGGER.error(MessageFormat.format(strRes.getString(
                    "ui.selection.report.could.not.write.dir"),
                                              reportDir),
                         ex);
            // A creation failure is logged with the directory path and returns null instead of
            // throwing.
            return null;
        }
    }
}
