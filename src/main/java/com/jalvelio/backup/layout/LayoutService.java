package com.jalvelio.backup.layout;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.layout.Layout;
import com.jalvelio.layout.LayoutReader;
import com.jalvelio.layout.LayoutWriter;
import com.jalvelio.layout.OsDetailSupplier;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds, reads and writes backup layouts. A backup directory holds one "&lt;date&gt;.layout" file
 * next to its mount indexes; backup directories lie below a data folder, one or two levels down
 * (e.g. history/&lt;account&gt;/&lt;date&gt;).
 */
@Component
public class LayoutService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LayoutService.class);
    /**
     * Package-visible so other classes in this package can match the same suffix.
     */
    static final String LAYOUT_EXTENSION = ".layout";
    /** The data folder, an account folder, then the backup folder. */
    private static final int MAX_SEARCH_DEPTH = 2;

    private final StringResource strRes;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final SecurityServiceProvider securityServiceProvider;
    private final OsDetailSupplier osDetailSupplier;

    @Autowired
    public LayoutService(StringResource strRes,
                         FileService fileService,
                         ObjectMapper objectMapper,
                         SecurityServiceProvider securityServiceProvider,
                         OsDetailSupplier osDetailSupplier) {
        this.strRes = strRes;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.securityServiceProvider = securityServiceProvider;
        this.osDetailSupplier = osDetailSupplier;
    }

    /**
     * Reads a layout file; its directory is taken as the backup directory.
     *
     * @param layoutPath the layout file
     * @return the layout bound to its location
     * @throws IOException if it could not be read or parsed
     */
    public LayoutInfo loadLayoutInfo(Path layoutPath) throws IOException {
        final byte[] data = fileService.readAllBytes(layoutPath);
        final Layout layout = new LayoutReader(osDetailSupplier, objectMapper, data).read();
        // Made absolute so that a relative path holding only a file name still yields its
        // directory.
        return new LayoutInfo(fileService, objectMapper, layoutPath.toAbsolutePath().getParent(), layoutPath, layout);
    }

    /**
     * @param backupPath a backup directory
     * @return its layout file, if it has one (the first by name when there are several).
     * @throws IOException if the directory could not be listed
     */
    public Optional<Path> findLayoutPath(Path backupPath) throws IOException {
        // A missing path or a plain file gives empty rather than a listing error.
        if (!fileService.isDirectory(backupPath)) {
            return Optional.empty();
        }
        // Taking the smallest name makes the choice independent of listing order. isRegularFile
        // leaves out directories named "*.layout".
        return fileService.list(backupPath).stream()
                .filter(path -> path.getFileName().toString().endsWith(LAYOUT_EXTENSION))
                .filter(path -> fileService.isRegularFile(path))
                .min(Comparator.comparing(path -> path.getFileName().toString()));
    }

    /**
     * Lists the layouts of the backup directories below a data folder, oldest first. Backups whose
     * layout cannot be read are logged and left out.
     *
     * @param path    the data folder
     * @param strRes  strings for the log messages
     * @return the readable layouts
     * @throws IOException if a folder could not be listed
     */
    public List<LayoutInfo> listLayouts(Path path, StringResource strRes) throws IOException {
        final ImmutableList.Builder<LayoutInfo> layouts = ImmutableList.builder();
        // A data folder that is missing or not a directory gives an empty list.
        if (fileService.isDirectory(path)) {
            collectLayouts(path, 0, strRes, layouts);
        }
        // Equal dates keep the order found, since sorting an ordered stream is stable.
        return sortByDate(layouts.build());
    }

    /**
     * Lists the layouts below a data folder that the given key opens, oldest first.
     *
     * @param path       the data folder
     * @param identifier names the folder in log messages (e.g. "CACHED")
     * @param userKey    the account's encryption key
     * @return the layouts the key opens
     * @throws IOException if a folder could not be listed
     */
    public List<LayoutInfo> listAccessibleLayouts(Path path, String identifier, SecureKey userKey) throws IOException {
        final ImmutableList.Builder<LayoutInfo> accessible = ImmutableList.builder();
        // One decryption service is used for every layout and closed after the loop, even when a
        // check throws.
        try (DecryptionService decryption = securityServiceProvider.create()) {
            // The log strings come from this service's own StringResource.
            for (LayoutInfo layoutInfo : listLayouts(path, strRes)) {
                try {
                    if (layoutInfo.checkKey(decryption, userKey)) {
                        accessible.add(layoutInfo);
                    } else {
                        LOGGER.warn("{} backup {} cannot be opened with the account key", identifier,
                                layoutInfo.getBackupPath());
                    }
                } catch (InterruptedIOException e) {
                    // Interruption is rethrown so that cancellation is not taken for an unreadable
                    // backup. Layouts not yet checked are then skipped.
                    throw e;
                } catch (IOException e) {
                    // Any other read or decryption error is handled like a wrong key: warned about
                    // and left out.
                    LOGGER.warn("{} backup {} cannot be opened with the account key", identifier,
                            layoutInfo.getBackupPath(), e);
                }
            }
        }
        return accessible.build();
    }

    /**
     * @param layout a layout
     * @return its bytes as stored in a layout file.
     * @throws IOException if it could not be serialised
     */
    public byte[] layoutBytes(Layout layout) throws IOException {
        return LayoutWriter.toByteArray(objectMapper, layout);
    }

    private void collectLayouts(Path directory, int depth, StringResource strRes,
                                ImmutableList.Builder<LayoutInfo> layouts) throws IOException {
        final Optional<Path> layoutPath = findLayoutPath(directory);
        // A directory holding a layout counts as a backup and is never searched further, even when
        // its layout fails to load.
        if (layoutPath.isPresent()) {
            try {
                layouts.add(loadLayoutInfo(layoutPath.get()));
            } catch (InterruptedIOException e) {
                // Rethrown so that interruption stops the whole search instead of being logged as
                // one bad backup.
                throw e;
            } catch (IOException | IllegalStateException e) {
                // The failure is logged and the backup skipped, so one unreadable layout does not
                // hide the others.
                LOGGER.error(strRes.format("could.not.load.backup", directory), e);
            }
            return;
        }
        // The data folder is depth 0. Its children are depth 1 and grandchildren depth 2, so no
        // directory deeper than that is looked into.
        if (depth >= MAX_SEARCH_DEPTH) {
            return;
        }
        // Only directories are descended into. Listing order sets the order found, before sorting
        // by date.
        for (Path child : fileService.list(directory)) {
            if (fileService.isDirectory(child)) {
                collectLayouts(child, depth + 1, strRes, layouts);
            }
        }
    }

    /**
     * Oldest first, by the layout's backup date.
     */
    private static List<LayoutInfo> sortByDate(List<LayoutInfo> layouts) {
        return layouts.stream()
                .sorted(Comparator.comparing(LayoutInfo::getDate))
                .collect(ImmutableList.toImmutableList());
    }
}
