/*
 * Tracks a report generation task for the progress dialog and saves the finished report. Overrides
 * of the inherited TaskProgressController callbacks keep the task start time in taskTime, and each
 * final outcome posts a ReportGenerationCompletedEvent through the UI event service. Separately,
 * handleSaveReportEvent takes a SaveReportEvent from the Guava event bus that the factory
 * registers this controller on. It unzips the report next to the chosen file, renames its HTML
 * page to the chosen name and opens it.
 */
package com.jalvelio.ui.selection.report.generator.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.tasks.SelectionReportProgress;
import com.jalvelio.dto.tasks.SelectionReportTaskSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.events.TaskProgressEventsController;
import com.jalvelio.ui.files.FilesUiDesktopUtilities;
import com.jalvelio.ui.progress.ProgressDialog;
import com.jalvelio.ui.progress.TaskProgressController;
import com.jalvelio.ui.selection.report.generator.ReportGenerationCompletedStatus;
import com.jalvelio.ui.selection.report.generator.SaveReportEvent;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportGenerationProgressController extends
        TaskProgressController<SelectionReportProgress, SelectionReportTaskSuccess> implements
                                                                                     ProgressDialog.Controller {

    private static final String HTML_EXT = ".html";

    private final UIEventService uiEventService;
    private final StringResource stringResource;
    private final FilesUiDesktopUtilities filesUiDesktopUtilities;
    private final FileService fileService;
    /**
     * Start time from getStarted of the latest progress or success update. started resets it to 0,
     * so a task cancelled or failed before any update reports 0.
     */
    private long taskTime;

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportGenerationProgressController.class);

    ReportGenerationProgressController(final ReportGenerationProgressView view,
                                       final UIEventService uiEventService,
                                       final TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController,
                                       final StringResource stringResource,
                                       final FilesUiDesktopUtilities filesUiDesktopUtilities,
                                       final FileService fileService) {
        super(view, taskProgressEventsController);
        this.uiEventService = uiEventService;
        this.stringResource = stringResource;
        this.filesUiDesktopUtilities = filesUiDesktopUtilities;
        this.fileService = fileService;
    }

    @Override
    public boolean isCancelled(TaskErrorResult failure) {
        // exit code reported when report generation was interrupted
        return failure.getExitCode() == 21;
    }

    @Override
    public void hide() {
        // Publishes a hide event through the UI event service rather than acting on the view here.
        uiEventService.post(new ReportGenerationProgressHideEvent());
    }

    @Override
    public void viewLogs() {
        done();
    }

    @Override
    protected void started(final String taskId) {
        taskTime = 0;

        super.started(taskId);
    }

    @Override
    protected void progress(final String taskId, final SelectionReportProgress progress) {
        taskTime = progress.getStarted();

        super.progress(taskId, progress);
    }

    @Override
    protected void success(final String taskId, final SelectionReportTaskSuccess success) {
        // Recorded before the base class runs and before the event is built, because the event
        // carries this time along with the zipped report bytes.
        taskTime = success.getStarted();

        super.success(taskId, success);

        uiEventService.post(new ReportGenerationCompletedEvent(taskTime,
                                                               ReportGenerationCompletedStatus.SUCCESSFUL,
                                                               success.getContent()));
    }

    @Override
    protected void cancelled(final String taskId) {
        super.cancelled(taskId);

        // Cancelled and failed outcomes carry no report bytes, only the last recorded start time.
        uiEventService.post(new ReportGenerationCompletedEvent(taskTime,
                                                               ReportGenerationCompletedStatus.CANCELLED,
                                                               null));
    }

    @Override
    protected void failed(final String taskId, final TaskResult result) {
        super.failed(taskId, result);

        uiEventService.post(new ReportGenerationCompletedEvent(taskTime,
                                                               ReportGenerationCompletedStatus.FAILED,
                                                               null));
    }

    /**
     * Extracts zip contents to given file
     *
     * @param zipInputStream
     *            Zip containing file to be extracted
     * @param fileName
     *            File name to be extracted
     * @throws IOException
     */
    private void extractAndWriteFile(final ZipInputStream zipInputStream, final Path fileName)
            throws IOException {
        // Only the output file is closed here; the zip stream stays open for the remaining
        // entries.
        try (FileOutputStream outPutFile = new FileOutputStream(fileName.toString())) {
            int length;
            final byte[] buffer = new byte[2048];

            // read returns -1 at the end of the current entry, not of the whole archive, so the
            // loop copies one entry and getNextEntry then moves on.
            while ((length = zipInputStream.read(buffer)) > 0) {
                outPutFile.write(buffer, 0, length);
            }
        }
    }

    /**
     * Maps an entry name to a path inside the report directory and rejects names that normalize to
     * somewhere else. For base /home/u/reports, entry report.html gives
     * /home/u/reports/report.html. Entry ../x.html normalizes to /home/u/x.html, fails startsWith
     * and throws IOException, which ends extraction in handleSaveReportEvent.
     */
    private Path resolveZipEntry(final Path reportDir, final String zipName) throws IOException {
        final Path baseDir = reportDir.toAbsolutePath().normalize();
        final Path target = baseDir.resolve(zipName).normalize();

        if (!target.startsWith(baseDir)) {
            throw new IOException("Zip entry is outside the report directory: " + zipName);
        }
        return target;
    }

    /**
     * Ensures the name ends in .html, checked case-insensitively: Report.HTML is kept as is, while
     * report becomes report.html; both are resolved against parent.
     */
    private Path getReportName(final String filename, final Path parent) {
        if (filename.toLowerCase().endsWith(HTML_EXT)) {
            return parent.resolve(filename);
        } else {
            return parent.resolve(filename.concat(HTML_EXT));
        }
    }

    @Subscribe
    private void handleSaveReportEvent(final SaveReportEvent saveReportEvent) {
        final byte[] contents = saveReportEvent.getContents();
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(contents);
        final ZipInputStream zipInputStream = new ZipInputStream(byteArrayInputStream);

        try {
            Path savePath = saveReportEvent.getFile().toPath();
            // Both checks throw NullPointerException, which the IOException handler does not
            // catch. A root path has no file name, and a bare relative name such as report has no
            // parent.
            final Path fileName = Preconditions.checkNotNull(savePath.getFileName(), "report filename required");
            final Path reportDir = Preconditions.checkNotNull(savePath.getParent(),
                                                        "report parent required");
            final Path reportFile = getReportName(fileName.toString(), reportDir);
            fileService.createDirectories(reportDir);
            ZipEntry zipEntry;
            String htmlDocName = null;

            // Every entry is extracted. The HTML entry kept is the last one whose name ends in
            // lowercase .html, matched case-sensitively, unlike in getReportName.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                final String zipName = zipEntry.getName();

                extractAndWriteFile(zipInputStream, resolveZipEntry(reportDir, zipName));
                if (zipName.endsWith(HTML_EXT)) {
                    htmlDocName = zipName;
                }

            }

            // move htmlDoc to the expected location and display in the systems browser
            if (htmlDocName != null) {
                // The extracted HTML file is moved from its entry name to the chosen report name,
                // asking for an atomic move that replaces any existing file.
                fileService.move(reportDir.resolve(htmlDocName),
                                             reportFile,
                                             StandardCopyOption.ATOMIC_MOVE,
                                             StandardCopyOption.REPLACE_EXISTING);

                // Falls back to showing the directory when the browser cannot be opened; with no
                // HTML entry, the directory is shown directly.
                if (!filesUiDesktopUtilities.openInBrowser(reportFile.toUri())) {
                    filesUiDesktopUtilities.openInFileManager(reportDir.toString());
                }
            } else {
                filesUiDesktopUtilities.openInFileManager(reportDir.toString());
            }
        } catch (IOException ex) {
            // Any I/O failure, including a rejected entry path, stops processing and is only
            // logged; files already extracted stay on disk.
            LOGGER.error(stringResource.getString("ui.report.error.decompressing"), ex);
        }
    }
}
