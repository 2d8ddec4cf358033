/*
 * Logs each scan error it consumes. When the error's path is an explicit inclusion root, it logs a
 * "skipping included file/folder" message instead of the generic formatted one. For Exception
 * errors at such a root, a debug line also records the exception. AccessDenied errors have no
 * exception of their own, so a new one is built to carry the formatted text. Any other kind is
 * logged generically with no inclusion check.
 */
package com.jalvelio.scan;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionEntryVisitor;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;
import com.jalvelio.selection.SelectionModel;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.File;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanErrorLogger implements Consumer<ScanError> {
    private final static Logger LOGGER = LoggerFactory.getLogger(ScanErrorLogger.class);
    /**
     * This is an inner class, so it reads this logger's selectionModel and strRes.
     */
    private final SelectionErrorLogger selectionErrorLogger = new SelectionErrorLogger();
    private final SelectionModel selectionModel;
    private final ScanErrorFormatter formatter;
    private final StringResource strRes;

    public ScanErrorLogger(final StringResource strRes, final SelectionModel selectionModel) {
        // Only strRes is null-checked, so a null selectionModel fails later, inside processed.
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.formatter = new ScanErrorFormatter(strRes);
        this.selectionModel = selectionModel;
    }

    @Override
    public void accept(ScanError scanError) {
        final TreePath treePath = scanError.getPath();

        switch (scanError.getError()) {
            case Exception:
                // The inclusion-root message uses the display path, whereas the formatter's
                // generic message uses the full path.
                final String path = scanError.getPath().getDisplayPath(File.separator);
                final Exception exception = scanError.getException().get();

                // When processed returns true, the error has already been logged at error level,
                // so only a debug line is added here.
                if (!selectionErrorLogger.processed(treePath, path, exception)) {
                    LOGGER.error(formatter.format(scanError), exception);
                } else {
                    LOGGER.debug("Scan error encountered for " + path, exception);
                }
                break;

            case AccessDenied:
                final String displayPath = scanError.getPath().getDisplayPath(File.separator);
                final String msg = formatter.format(scanError);
                // The wrapping exception's message is the formatted text, so an included-root
                // message nests the formatter's wording inside its own template.
                if (!selectionErrorLogger.processed(treePath, displayPath, new Exception(msg))) {
                    LOGGER.error(msg);
                }
                break;

            default:
                // Other kinds are logged without a stack trace and without checking inclusion
                // roots.
                LOGGER.error(formatter.format(scanError));
        }
    }

    // Reports errors on explicitly included roots as skipped included files or folders.
    private class SelectionErrorLogger {
        /**
         * Included-root messages go to a logger named after this inner class rather than the outer
         * one.
         */
        private final Logger LOGGER = LoggerFactory.getLogger(SelectionErrorLogger.class);

        boolean processed(final TreePath treePath,
                          final String path,
                          final Exception exception) {
            // Searches the inclusion roots on every call and takes the first one whose path equals
            // the error path.
            final Iterable<InclusionEntry> inclusionEntries = selectionModel.listInclusionRoots();
            final Optional<InclusionEntry> includedEntry = Iterables.tryFind(inclusionEntries,
                    entry -> entry.getPath().equals(treePath));

            if (includedEntry.isPresent()) {
                // The visitor chooses file or folder wording from the type of the matched entry.
                includedEntry.get().accept(new InclusionEntryVisitor() {
                    @Override
                    public void visit(InclusionItem item) {
                        LOGGER.error(strRes.format("skipping.included.file.0.1", path, exception.getMessage()), exception);
                    }

                    @Override
                    public void visit(InclusionNode node) {
                        LOGGER.error(strRes.format("skipping.included.folder.0.1", path, exception.getMessage()), exception);
                    }
                });

                return true;
            } else {
                return false;
            }
        }
    }
}
