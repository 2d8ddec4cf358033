/*
 * Lists one directory for a scan and reads extra data for the directory itself. Each readEntry
 * call converts the next directory child into a ScanEntry through the PathConverter, passing along
 * the set of mount point paths, and readMeta gathers extra data from the container meta readers
 * using the directory's physical path. The iterator is taken from the DirectoryStream once, in the
 * constructor, so the children can be walked only once. close releases the stream when the caller
 * is done.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.PossibleNullPointerDereferenceException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.UnprocessableFileTypeException;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanNodeLink;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see UnixMountInput
 */
class UnixContainerInput implements ContainerInput {
    private static final Logger LOGGER = LoggerFactory.getLogger(UnixContainerInput.class);

    private final TreePath path;
    private final String physicalPath;
    private final DirectoryStream<Path> stream;
    /**
     * DirectoryStream allows only one iterator, so this one is the single cursor over the children
     * and the stream must not be iterated anywhere else.
     */
    private final Iterator<Path> iterator;
    private final PathConverter converter;
    private final Set<TreePath> mountPoints;
    private final List<UnixContainerMetaReader> containerMetaReaders;
    private final StringResource strRes;

    UnixContainerInput(
            TreePath path, String physicalPath, DirectoryStream<Path> stream,
            PathConverter converter, Set<TreePath> mountPoints,
            List<UnixContainerMetaReader> containerMetaReaders, StringResource strRes
    ) {
        this.path = path;
        this.physicalPath = physicalPath;
        this.stream = stream;
        this.iterator = stream.iterator();
        this.converter = converter;
        this.mountPoints = mountPoints;
        this.containerMetaReaders = containerMetaReaders;
        this.strRes = strRes;
    }

    @Override
    public Optional<ItemStream> readStream() {
        //container does not have a stream
        return Optional.empty();
    }

    @Override
    public MetaResult readMeta() {
        // Each reader that returns an item adds it under its key. A reader that throws IOException
        // is logged and counted rather than rethrown, so the remaining readers still run; for
        // example, three readers with one failing give a MetaResult with failure count 1.
        ExtraMap extraMap = ExtraMap.empty();
        int failureCount = 0;
        for (UnixContainerMetaReader reader : containerMetaReaders) {
            try {
                Optional<ExtraItem> extraItem = reader.read(physicalPath);
                if (extraItem.isPresent()) {
                    extraMap = extraMap.put(extraItem.get().key, extraItem.get().value);
                }
            } catch (IOException ex) {
                LOGGER.error(reader.createErrorMessage(physicalPath, strRes), ex);
                failureCount++;
            }
        }
        return new MetaResult(extraMap, failureCount);
    }

    @Override
    public ScanEntry readEntry() {
        try {
            // Loops rather than returning directly so that children whose type cannot be processed
            // are skipped and the next child is tried. Returns null when no children are left.
            while (iterator.hasNext()) {
                Path next = iterator.next();
                Path fileName = next.getFileName();
                // getFileName returns null only for a path with no name elements, such as a root,
                // which a directory child should not be; this is reported as an error instead of
                // failing later in append.
                if (fileName == null) {
                    throw new PossibleNullPointerDereferenceException("fileName");
                }
                TreePath childPath = path.append(fileName.toString());
                // Avoids a doubled separator when the parent is the root: with separator '/',
                // parent '/' and child 'etc' gives '/etc', while parent '/home' and child 'u'
                // gives '/home/u'.
                String childPhysicalPath = physicalPath + (physicalPath.equals(File.separator) ? "" : File.separatorChar) + fileName;
                try {
                    return converter.pathToEntry(childPath, childPhysicalPath, next, mountPoints);
                } catch (UnprocessableFileTypeException ignored) {
                    // skip file types that cannot be processed
                } catch (IOException ex) {
                    // A mount point that cannot be converted is still returned as a ScanNodeLink
                    // with zero numeric fields and empty extras, so the scan records it rather
                    // than an error. Any other failed child becomes a ScanError that carries the
                    // exception.
                    if (mountPoints.contains(childPath)) {
                        LOGGER.debug("Could not stat mount directory", ex);
                        // return a link for the unreadable mount directory
                        return new ScanNodeLink(childPath, childPhysicalPath, 0, 0, 0, ExtraMap.empty());
                    }
                    return ScanError.forException(childPath, ex);
                }
            }
            return null;
        } catch (DirectoryIteratorException ex) {
            LOGGER.warn(strRes.getString("could.not.access.dir"), ex);
            return null;
        }
    }

    @Override
    public void close() throws IOException {
        this.stream.close();
    }
}
