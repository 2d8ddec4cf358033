/*
 * Resolves tree paths to scan entries on Win32 volumes and opens directories for traversal, with
 * all file system access going through parsers from the factory. locate redirects the path, works
 * out a physical path and reads basic information. It then returns a node for a directory, a node
 * link for a directory whose reparse tag is a link, or an item for anything else. Reparse points
 * the parser reports as skipped, and offline files when skipping is enabled, raise exceptions
 * instead of producing entries.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeLink;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.util.function.Function;

public class Win32TreeEntrySystem implements TreeEntrySystem {

    private final StringResource strRes;
    private final BackupOperatorParserFactory parserFactory;
    private final boolean fileMarkedOfflineSkipped;
    private final Function<TreePath, TreePath> redirectionFunction;
    /**
     * Defaults to the platform separator; the setter rejects null, so getPathJoiner never returns
     * null.
     */
    private Joiner pathJoiner = Joiner.on(File.separator);

    Win32TreeEntrySystem(@Nonnull final StringResource strRes, BackupOperatorParserFactory parserFactory, boolean fileMarkedOfflineSkipped, Function<TreePath, TreePath> redirectionFunction) {
        this.strRes = strRes;
        this.parserFactory = parserFactory;
        this.fileMarkedOfflineSkipped = fileMarkedOfflineSkipped;
        this.redirectionFunction = redirectionFunction;
    }

    @Override
    public Joiner getPathJoiner() {
        return this.pathJoiner;
    }

    @Override
    public void setPathJoiner(Joiner pathJoiner) {
        Preconditions.checkNotNull(pathJoiner, "pathJoiner");
        this.pathJoiner = pathJoiner;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public ScanEntry locate(final TreePath path) throws IOException {
        final TreePath redirected = this.redirectionFunction.apply(path);
        // The redirection function must not return null; a null result fails here before any
        // physical path is built.
        if (redirected == null) throw new NullPointerException();

        // When either the requested or the redirected path has a single element, the full path
        // gets a trailing separator if it lacks one and is passed through getSafeFileName. Deeper
        // paths are joined with the separator as they are.
        final String safePhysicalPath = path.getElementCount() == 1 || redirected.getElementCount() == 1 ? this.getSafePhysicalPath(redirected) : redirected.getFullPath(File.separator);

        // The parser is closed when this block exits, so every read, including those inside the
        // return statements, has to happen within it.
        try (BackupOperatorParserToIdentifyEntry parser = this.parserFactory.createParserToIdentifyEntry(path, safePhysicalPath)) {
            final FileBasicInformation basicInfo = parser.readFileBasicInfo();
            final FileAttributeSet fileAttributes = new FileAttributeSet(basicInfo.getFileAttributes());

            final ImmutableMap.Builder<String, ExtraData> builder = ImmutableMap.builder();

            // The file name the parser reports replaces the last path element, so the entry
            // carries the name as read from disk rather than as requested.
            final TreePath realPath = this.getRealPath(path, parser.readFileNameInfo().getFileName());
            builder.put("WIN32_FILE_BASIC_INFO", basicInfo.toExtraData());

            // Directories return inside this branch and never reach the offline check below, so
            // that setting affects only non-directory entries.
            if (fileAttributes.isDirectory()) {
                if (fileAttributes.isReparsePoint()) {
                    final FileAttributeTagInformation attributeTagInfo = parser.readFileAttributeTagInfo();
                    ReparseTag reparseTag = new ReparseTag(attributeTagInfo.getReparseTag());
                    if (parser.isReparsePointSkipped(reparseTag))
                        throw new Win32ReparsePointExcludedException(this.strRes.format("win32.reparse.point.excluded"));

                    // Directories with a link reparse tag become node links; a directory with
                    // another tag that is not skipped falls through to a plain node.
                    if (reparseTag.isLink())
                        return new ScanNodeLink(realPath, safePhysicalPath, basicInfo.getChangeTime(), basicInfo.getLastWriteTime(), basicInfo.getLastAccessTime(), ExtraMap.of(builder.build()));
                }

                return new ScanNode(realPath, safePhysicalPath, basicInfo.getChangeTime(), basicInfo.getLastWriteTime(), basicInfo.getLastAccessTime(), ExtraMap.of(builder.build()));
            }

            if (fileAttributes.isOffline() && this.fileMarkedOfflineSkipped)
                throw new Win32OfflineFileSkippedException(this.strRes.format("win32.file.marked.offline.skipped"));

            boolean link = false;
            if (fileAttributes.isReparsePoint()) {
                final FileAttributeTagInformation attributeTagInfo = parser.readFileAttributeTagInfo();
                ReparseTag reparseTag = new ReparseTag(attributeTagInfo.getReparseTag());
                if (parser.isReparsePointSkipped(reparseTag))
                    throw new Win32ReparsePointExcludedException(this.strRes.format("win32.reparse.point.excluded"));

                // Only a symbolic link tag marks the item as a link; other reparse tags that are
                // not skipped leave it false.
                link = reparseTag.isSymbolicLink();
            }

            final FileStandardInformation standardInfo = parser.readFileStandardInfo();
            final FileInternalInformation internalInfo = parser.readFileInternalInfo();

            // Unlike the node results, the item also takes the creation time, the end-of-file
            // size, the allocation size and a file id built from the internal information.
            return new ScanItem(new Win32FileId(internalInfo), realPath, safePhysicalPath, basicInfo.getCreationTime(),
                    basicInfo.getChangeTime(), basicInfo.getLastWriteTime(), basicInfo.getLastAccessTime(),
                    standardInfo.getEndOfFile(), standardInfo.getAllocationSize(), link, ExtraMap.of(builder.build()));
        }
    }

    /**
     * Keeps the requested path for the root, or when no file name was read; otherwise renames its
     * last element to the reported name.
     */
    private TreePath getRealPath(TreePath path, String fileName) {
        if (path.isRoot()) {
            return path;
        } else if (Strings.isNullOrEmpty(fileName)) {
            return path;
        } else {
            return path.rename(fileName);
        }
    }

    private String getSafePhysicalPath(TreePath physicalPath) {
        String fullPhysicalPath = physicalPath.getFullPath(File.separator);
        return Win32FileUtils.getSafeFileName(fullPhysicalPath.endsWith(File.separator) ? fullPhysicalPath : fullPhysicalPath + File.separatorChar);
    }

    @Override
    public ContainerInput traverse(ScanContainerEntry container) throws IOException {
        // The parser is not closed here; it is handed open to the container input.
        BackupOperatorParserToTraverseContainer parser = this.parserFactory.createParserToTraverseContainer(container.getPath(), container.getPhysicalPath());
        return new BackupOperatorContainerInput(this.strRes, container.getPath(), parser);
    }

}
