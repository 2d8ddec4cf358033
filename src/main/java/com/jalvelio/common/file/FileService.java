package com.jalvelio.common.file;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The file system operations of the application, in one place so that callers can be tested against a
 * replacement. Most methods pass straight through to {@link Files}; the others add deletion of whole
 * trees, zipping of a folder and a few conveniences over {@link File}.
 * <p>
 * The class holds no state: {@link #INSTANCE} serves code that is not wired by Spring, and the
 * service's configuration offers the same instance as a bean.
 */
public class FileService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileService.class);

    /**
     * One instance can be shared because the class holds no fields.
     */
    public static final FileService INSTANCE = new FileService();

    /**
     * Protected: subclasses may override single operations, and other code uses INSTANCE.
     */
    protected FileService() {
    }

    // ----- queries

    public boolean exists(final Path path, final LinkOption... options) {
        return Files.exists(path, options);
    }

    public boolean exists(final File file) {
        // Follows links, as Files.exists does when no options are given.
        return exists(file.toPath());
    }

    public boolean isDirectory(final Path path, final LinkOption... options) {
        return Files.isDirectory(path, options);
    }

    public boolean isRegularFile(final Path path, final LinkOption... options) {
        return Files.isRegularFile(path, options);
    }

    public boolean isSymbolicLink(final Path path) {
        return Files.isSymbolicLink(path);
    }

    public boolean isAbsolute(final Path path) {
        return path.isAbsolute();
    }

    public long size(final Path path) throws IOException {
        return Files.size(path);
    }

    public <A extends BasicFileAttributes> A readAttributes(final Path path, final Class<A> type,
            final LinkOption... options) throws IOException {
        return Files.readAttributes(path, type, options);
    }

    /**
     * @return The last modification time, or empty if nothing exists at the path.
     * @throws IOException If the path exists but its time cannot be read.
     */
    public Optional<FileTime> getLastModifiedTime(final Path path) throws IOException {
        // Checked first, so a missing file gives an empty result instead of NoSuchFileException.
        if (!Files.exists(path)) {
            return Optional.empty();
        }
        return Optional.of(Files.getLastModifiedTime(path));
    }

    public Path setLastModifiedTime(final Path path, final FileTime time) throws IOException {
        return Files.setLastModifiedTime(path, time);
    }

    /**
     * @return The unallocated bytes of the partition holding the path; 0 if the path does not exist.
     */
    public long getFreeSpace(final String path) {
        // Building a File only makes a name. Nothing is created or checked on disk.
        return new File(path).getFreeSpace();
    }

    /**
     * @return The size in bytes of the partition holding the path; 0 if the path does not exist.
     */
    public long getTotalSpace(final String path) {
        return new File(path).getTotalSpace();
    }

    public Path toPath(final String path) {
        return Paths.get(path);
    }

    /**
     * Normalises each path (removes redundant "." and ".." elements and separators) so that equal
     * folders compare equal as strings. Order is kept; blank entries are dropped.
     */
    public List<String> normalise(final Collection<String> paths) {
        // Input is trimmed before it is parsed. For example, " ./a/../b/ " becomes "b".
        return paths.stream()
                .filter(path -> path != null && !path.trim().isEmpty())
                .map(path -> Paths.get(path.trim()).normalize().toString())
                .collect(Collectors.toList());
    }

    // ----- listing

    /**
     * @return The entries of a directory; an empty list if the path is not a readable directory.
     */
    public List<File> listFiles(final File directory) {
        // listFiles returns null for a missing path, a path that is not a directory, or an I/O
        // error. All of these give an empty list.
        final File[] files = directory.listFiles();
        // Always a new ArrayList, so callers may add or remove entries.
        return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    }

    public List<File> listFiles(final Path directory) {
        return listFiles(directory.toFile());
    }

    /**
     * @return The entries of a directory, read completely before returning.
     */
    public List<Path> list(final Path directory) throws IOException {
        // Files.list holds the directory open. The try closes it once all entries are read.
        try (Stream<Path> entries = Files.list(directory)) {
            return entries.collect(Collectors.toList());
        }
    }

    /**
     * @return A lazily filled stream of the entries of a directory, which the caller must close.
     */
    public Stream<Path> filesStream(final Path directory) throws IOException {
        // Left open here. The directory stays open until the caller closes the stream.
        return Files.list(directory);
    }

    public DirectoryStream<Path> newDirectoryStream(final Path directory) throws IOException {
        return Files.newDirectoryStream(directory);
    }

    public DirectoryStream<Path> newDirectoryStream(final Path directory,
            final DirectoryStream.Filter<? super Path> filter) throws IOException {
        return Files.newDirectoryStream(directory, filter);
    }

    public Path walkFileTree(final Path start, final FileVisitor<? super Path> visitor) throws IOException {
        return Files.walkFileTree(start, visitor);
    }

    // ----- reading and writing

    public byte[] readAllBytes(final Path path) throws IOException {
        return Files.readAllBytes(path);
    }

    public byte[] readAllBytes(final File file) throws IOException {
        return readAllBytes(file.toPath());
    }

    public Path write(final Path path, final byte[] bytes, final OpenOption... options) throws IOException {
        return Files.write(path, bytes, options);
    }

    public SeekableByteChannel newByteChannel(final Path path, final OpenOption... options) throws IOException {
        return Files.newByteChannel(path, options);
    }

    public InputStream newInputStream(final Path path, final OpenOption... options) throws IOException {
        return Files.newInputStream(path, options);
    }

    public OutputStream newOutputStream(final Path path, final OpenOption... options) throws IOException {
        return Files.newOutputStream(path, options);
    }

    public BufferedReader newBufferedReader(final Path path, final Charset charset) throws IOException {
        return Files.newBufferedReader(path, charset);
    }

    // ----- creating, moving and linking

    public Path createDirectory(final Path directory, final FileAttribute<?>... attributes) throws IOException {
        return Files.createDirectory(directory, attributes);
    }

    public Path createDirectories(final Path directory, final FileAttribute<?>... attributes) throws IOException {
        return Files.createDirectories(directory, attributes);
    }

    public Path move(final Path source, final Path target, final CopyOption... options) throws IOException {
        return Files.move(source, target, options);
    }

    public Path createSymbolicLink(final Path link, final Path target,
            final FileAttribute<?>... attributes) throws IOException {
        return Files.createSymbolicLink(link, target, attributes);
    }

    public Path createLink(final Path link, final Path existing) throws IOException {
        return Files.createLink(link, existing);
    }

    /**
     * Sets the DOS hidden attribute where the file system has one (Windows). Other file systems hide
     * files only by a leading dot in the name, which this method does not add; there it only logs.
     */
    public void setHidden(final Path path) throws IOException {
        final DosFileAttributeView dosView = Files.getFileAttributeView(path, DosFileAttributeView.class);
        // Null when the file system has no DOS attribute view.
        if (dosView == null) {
            LOGGER.debug("No DOS attributes on the file system of {}, hidden attribute not set", path);
            return;
        }
        dosView.setHidden(true);
    }

    // ----- deleting

    public void delete(final Path path) throws IOException {
        Files.delete(path);
    }

    public boolean deleteIfExists(final Path path) throws IOException {
        return Files.deleteIfExists(path);
    }

    /**
     * Deletes a file, or a directory with everything below it. Items that cannot be deleted are
     * logged and skipped, so the rest is still removed; their parent directories then stay too.
     *
     * @param root A file or the root directory of the tree to delete.
     * @param stringResource For the messages logged.
     * @param cancellationToken Checked at every item; when set, deletion stops and leaves the rest.
     * @return The number of files and directories deleted; 0 if nothing exists at the root.
     */
    public int deleteFiles(final Path root, final StringResource stringResource,
            final CancellationToken cancellationToken) {
        Preconditions.checkNotNull(root, "root");
        // With NOFOLLOW_LINKS, a link whose target is gone still counts as present, so the link
        // itself can be deleted.
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return 0;
        }
        // Failures on single items are logged and the deletion goes on.
        final DirectoryDeleter deleter = new DirectoryDeleter(stringResource, VisitedDirectoryTraits.allIn(root),
                new DirectoryDeleter.FailureHandler() {
                    @Override
                    public FileVisitResult onFileDeleteFailure(final Path file, final IOException exception) {
                        LOGGER.warn("Could not delete file {}", file, exception);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult onDirectoryDeleteFailure(final Path directory,
                            final IOException exception) {
                        LOGGER.warn("Could not delete directory {}", directory, exception);
                        return FileVisitResult.CONTINUE;
                    }
                }).setCancellationToken(cancellationToken);
        try {
            return deleter.deleteDirectory();
        } catch (final IOException e) {
            LOGGER.warn("Could not delete the file tree below {}", root, e);
            // Not rethrown. The caller sees the failure only in the log and in a count of 0.
            return 0;
        }
    }

    /**
     * Deletes the files below a directory that match a filter; directories, and files not matching,
     * are kept. Files that cannot be deleted are logged and skipped.
     *
     * @param root A file or the root directory of the tree to search.
     * @param stringResource For the messages logged.
     * @param cancellationToken Checked at every item; when set, deletion stops and leaves the rest.
     * @param filter Chooses the files to delete.
     * @return The number of files deleted; 0 if nothing exists at the root.
     */
    public int deleteFiles(final Path root, final StringResource stringResource,
            final CancellationToken cancellationToken, final Predicate<Path> filter) {
        Preconditions.checkNotNull(root, "root");
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return 0;
        }
        // Atomic only because the anonymous visitor needs a holder it can change. The walk itself
        // runs on this thread.
        final AtomicInteger deletedCount = new AtomicInteger();
        try {
            // walkFileTree does not follow links by default, so files behind a link to a directory
            // are neither visited nor deleted.
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult preVisitDirectory(final Path directory, final BasicFileAttributes attrs) {
                    // Checked before going into a directory, so cancellation stops the walk before
                    // the next directory is opened.
                    return checkCancelled();
                }

                @Override
                public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) {
                    final FileVisitResult result = checkCancelled();
                    // After cancellation the file is kept, and TERMINATE ends the walk.
                    if (result == FileVisitResult.CONTINUE && filter.test(file)) {
                        try {
                            Files.delete(file);
                            deletedCount.incrementAndGet();
                        } catch (final IOException e) {
                            LOGGER.warn("Could not delete file {}", file, e);
                        }
                    }
                    // A failed delete still returns CONTINUE, so the walk goes on.
                    return result;
                }

                @Override
                public FileVisitResult visitFileFailed(final Path file, final IOException exception) {
                    LOGGER.warn("Could not read {}", file, exception);
                    // An unreadable entry is skipped rather than ending the walk.
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(final Path directory, final IOException exception) {
                    // A non-null exception means the directory could be listed only in part.
                    // Entries that were read have still been visited.
                    if (exception != null) {
                        LOGGER.warn("Could not list directory {}", directory, exception);
                    }
                    return checkCancelled();
                }

                private FileVisitResult checkCancelled() {
                    if (cancellationToken.isCancelled()) {
                        // TERMINATE ends the walk, so this message is logged only once.
                        LOGGER.info(stringResource.getString("deletion.of.file.tree.has.been.cancelled"));
                        return FileVisitResult.TERMINATE;
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (final IOException e) {
            // Files deleted before the walk failed are still counted.
            LOGGER.warn("Could not walk the file tree below {}", root, e);
        }
        return deletedCount.get();
    }

    // ----- zipping

    /**
     * Zips the files below a directory in memory. Entry names are relative to the directory and use
     * "/" as separator; empty directories are not stored.
     *
     * @return The bytes of the zip archive.
     */
    public byte[] zipDirectory(final Path directory) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            final List<Path> files;
            try (Stream<Path> walk = Files.walk(directory)) {
                // Sorting gives the same entry order for the same tree. The walk is closed before
                // anything is written.
                files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            for (final Path file : files) {
                // For example, directory /d and file /d/sub/a.txt give "sub/a.txt". The separator
                // becomes "/" on every platform.
                final String name = directory.relativize(file).toString().replace(File.separatorChar, '/');
                final ZipEntry entry = new ZipEntry(name);
                // Keeps the file's own modification time, not the time of zipping.
                entry.setLastModifiedTime(Files.getLastModifiedTime(file));
                zip.putNextEntry(entry);
                // Copies the file into the current entry. closeEntry ends that entry before the
                // next one starts.
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        // Read after the try, because closing the zip stream writes the archive's central
        // directory. Bytes taken before that are incomplete.
        return bytes.toByteArray();
    }

}
