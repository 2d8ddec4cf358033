/*
 * Detects an EFI boot by finding an efivarfs mount in the process mountinfo table, and copies the
 * files under it into MetaDataItems. The mount point is looked up once in the constructor and
 * cached. isEfiBoot reports whether one was found, and dumpVariables walks it with a fresh visitor
 * that reads each file whole. Errors are logged, not thrown. A CancellationToken is polled after
 * every visitor callback and can stop the walk early, leaving what was collected so far.
 */
package com.jalvelio.service.fsr.linux.meta;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.google.common.annotations.VisibleForTesting;
import com.talrotro.shared.linux.mount.MountInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EfiMetaDataSupplier {
    
    private static final Logger LOG = LoggerFactory.getLogger(EfiMetaDataSupplier.class);
    
    private static final String EFIVARFS_FILE_SYSTEM_TYPE = "efivarfs";

    private final FileService fileService;
    private final TreePathFactory treePathFactory;
    private final StringResource strRes;
    private final Supplier<InputStream> mountInfoSupplier;
    /**
     * Empty when no efivarfs entry exists or the table could not be read; then isEfiBoot is false
     * and dumpVariables returns an empty list.
     */
    private final Optional<Path> efiVarsMountPoint;

    /**
     * Constructor.
     * 
     * @param fileService service used for filesystem operations
     * @param treePathFactory factory used to create {@link TreePath} instances for backed up efi variables
     * @param strRes string resource resolver
     */
    public EfiMetaDataSupplier(FileService fileService, TreePathFactory treePathFactory, StringResource strRes) {
        this(fileService, treePathFactory, strRes, null);
    }

    @VisibleForTesting
    EfiMetaDataSupplier(FileService fileService, TreePathFactory treePathFactory, StringResource strRes, Supplier<InputStream> mountInfoSupplier) {
        this.fileService = fileService;
        this.treePathFactory = treePathFactory;
        this.strRes = strRes;
        this.mountInfoSupplier = mountInfoSupplier;
        // The lookup runs during construction and reads mountInfoSupplier, so that field must be
        // assigned before this line.
        this.efiVarsMountPoint = getEfiVarsMountPoint();
    }
    
    /**
     * Check if the operating system was booted via EFI.
     * 
     * @return true if a filesystem of type efivarfs is mounted, false otherwise
     */
    public boolean isEfiBoot() {
        return efiVarsMountPoint.isPresent();
    }

    /**
     * Read the EFI variables from the efivarfs mount point.
     * 
     * @return the list of EFI variable files.
     */
    public List<MetaDataItem> dumpVariables(CancellationToken cancellationToken) {
        // A new visitor per call keeps the items of separate dumps apart.
        final VarVisitor visitor = new VarVisitor(cancellationToken);
        efiVarsMountPoint.ifPresent(mountPoint -> {
            try {
                // An IOException here, including one rethrown by postVisitDirectory, is only
                // logged, and the items read before it are still returned.
                fileService.walkFileTree(mountPoint, visitor);
            } catch (IOException ex) {
                LOG.error(strRes.getString("fsb.unable.to.enumerate.efi.variables"), ex);
            }
        });
        return visitor.getItems();
    }

    private Optional<Path> getEfiVarsMountPoint() {
        try (InputStream in = getMountInfoStream()) {
            // Only the first efivarfs entry in table order is used, and its mount point string
            // becomes a Path.
            return MountInfo.parse(in).stream()
                    .filter(e -> EFIVARFS_FILE_SYSTEM_TYPE.equals(e.getFsType()))
                    .map(MountInfo.Entry::getMountPoint)
                    .map(Paths::get)
                    .findFirst();
        } catch (IOException ex) {
            LOG.error(strRes.getString("fsb.unable.to.find.efivarfs.mountpoint"), ex);
        }
        return Optional.empty();
    }

    private InputStream getMountInfoStream() throws FileNotFoundException {
        // A null supplier means the real /proc/self/mountinfo. The try-with-resources in
        // getEfiVarsMountPoint closes either stream.
        return (null == mountInfoSupplier) ?
                new FileInputStream("/proc/self/mountinfo") :
                mountInfoSupplier.get();
    }

    private class VarVisitor implements FileVisitor<Path> {
        private final List<MetaDataItem> items = new ArrayList<>();
        private final CancellationToken cancellationToken;

        public VarVisitor(CancellationToken cancellationToken) {
            this.cancellationToken = cancellationToken;
        }

        public List<MetaDataItem> getItems() {
            return items;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
            return checkCancellation();
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            final Path fileName = file.getFileName();
            if (fileName != null) {
                // Keyed only by file name under the segments linux_fsb and efi, e.g. a file named
                // Foo gets linux_fsb, efi, Foo.
                final TreePath treePath = treePathFactory.create("linux_fsb", "efi", fileName.toString());
                try {
                    LOG.trace("Backing up EFI variable {}", fileName);
                    items.add(new MetaDataItem(treePath, Files.readAllBytes(file)));
                } catch (IOException ex) {
                    LOG.error(strRes.format("fsb.unable.to.backup.efi.variable.0", fileName), ex);
                    // A failed read is logged and the variable is skipped; the walk goes on unless
                    // cancellation was requested.
                    return checkCancellation();
                }
            }
            return checkCancellation();
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException ex) {
            // A file that cannot be opened is logged by name and skipped in the same way.
            LOG.error(strRes.format("fsb.unable.to.backup.efi.variable.0", file.getFileName()), ex);
            return checkCancellation();
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException ex) throws IOException {
            // A directory iteration error is rethrown, which ends the whole walk; dumpVariables
            // then logs it.
            if (ex != null)
                throw ex;
            return checkCancellation();
        }
        
        /**
         * TERMINATE makes walkFileTree stop visiting, so the item list stays partial.
         */
        private FileVisitResult checkCancellation() {
            if (cancellationToken.isCancelled()) {
                LOG.info(strRes.getString("fsb.cancelled.enumeration.of.efi.variables"));
                return FileVisitResult.TERMINATE;
            } else {
                return FileVisitResult.CONTINUE;
            }
        }
    }
}
