package com.jalvelio.common.file;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Tests whether the application can use a folder: read it, write files into it, create folders in
 * it. Each test is an {@link AccessAspect} bound to this service; the write and create tests leave
 * nothing behind when they succeed. A failed test throws an IOException whose message is meant for
 * the user.
 */
@Service
public class FileTesterService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileTesterService.class);

    /**
     * Shared by the file and the folder probe, so an entry left behind by either test can be
     * recognised by its name.
     */
    private static final String PROBE_PREFIX = ".access-test-";

    private final StringResource strRes;

    @Autowired
    public FileTesterService(final StringResource strRes) {
        this.strRes = strRes;
    }

    /**
     * One kind of access to a folder.
     */
    @FunctionalInterface
    public interface AccessAspect {

        /**
         * @param folder The folder to test.
         * @throws IOException If the access is not possible; the message says why.
         */
        void test(TreePath folder) throws IOException;

    }

    /**
     * @return An aspect that runs the given aspects in order and fails with the first that fails.
     */
    public static AccessAspect composedAccess(final AccessAspect... aspects) {
        // The varargs array is cloned, so later changes to the caller's array do not alter the
        // composed test; a null aspect is rejected here rather than when the test runs.
        final List<AccessAspect> parts = Arrays.asList(aspects.clone());
        parts.forEach(aspect -> Preconditions.checkNotNull(aspect, "aspect"));
        return folder -> {
            for (final AccessAspect aspect : parts) {
                aspect.test(folder);
            }
        };
    }

    /**
     * The folder exists and its entries can be listed.
     */
    public class FileReadAccess implements AccessAspect {

        @Override
        public void test(final TreePath folder) throws IOException {
            final Path path = existingFolder(folder);
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
                // Asking for the first entry makes the folder actually be read; the answer is
                // ignored, so an empty folder passes.
                entries.iterator().hasNext();
            } catch (final IOException e) {
                throw failure("file.tester.folder.not.readable.0", path, e);
            }
        }

    }

    /**
     * A file can be created, written and deleted in the folder or, where the folder does not exist
     * yet, in its nearest existing parent (a new location is created by the move).
     */
    public class FileWriteAccess implements AccessAspect {

        @Override
        public void test(final TreePath folder) throws IOException {
            // Walks up to the nearest existing folder, so a target that does not exist yet is
            // tested where it would be created.
            final Path path = nearestExistingFolder(folder);
            final Path probe;
            try {
                // The temporary file gets a unique name, so concurrent tests and a probe left
                // behind earlier do not collide.
                probe = Files.createTempFile(path, PROBE_PREFIX, ".tmp");
            } catch (final IOException e) {
                throw failure("file.tester.folder.not.writable.0", path, e);
            }
            try {
                // Writing one byte checks that content can be stored, not only that an entry can
                // be created.
                try (SeekableByteChannel channel = Files.newByteChannel(probe, StandardOpenOption.WRITE)) {
                    channel.write(ByteBuffer.wrap(new byte[] {0}));
                }
            } catch (final IOException e) {
                throw failure("file.tester.folder.not.writable.0", path, e);
            } finally {
                // Runs whether the write succeeded or failed, so the probe never outlives the test
                // unless its deletion fails.
                deleteProbe(probe);
            }
        }

    }

    /**
     * A folder can be created (and deleted again) in the folder or, where the folder does not exist
     * yet, in its nearest existing parent, so the folder itself can be created there.
     */
    public class FolderCreateAccess implements AccessAspect {

        @Override
        public void test(final TreePath folder) throws IOException {
            final Path existing = nearestExistingFolder(folder);
            final Path probe;
            try {
                probe = Files.createTempDirectory(existing, PROBE_PREFIX);
            } catch (final IOException e) {
                throw failure("file.tester.folder.cannot.create.in.0", existing, e);
            }
            // A failed deletion is only logged, so the test still passes once the folder was
            // created.
            deleteProbe(probe);
        }

    }

    private Path nearestExistingFolder(final TreePath folder) throws IOException {
        // Made absolute so that getParent climbs to the file system root; a relative "a/b" would
        // stop after "a" and end in null.
        final Path path = folder.toJavaPath().toAbsolutePath();
        Path existing = path;
        while (existing != null && !Files.exists(existing)) {
            existing = existing.getParent();
        }
        // Reached only when not even the root of the path exists.
        if (existing == null) {
            throw new IOException(strRes.format("file.tester.folder.not.found.0", path));
        }
        // The nearest existing entry may be a file: for "/x/y" with "/x" a file, "/x" is reported.
        if (!Files.isDirectory(existing)) {
            throw new IOException(strRes.format("file.tester.not.a.folder.0", existing));
        }
        return existing;
    }

    private Path existingFolder(final TreePath folder) throws IOException {
        final Path path = folder.toJavaPath();
        if (!Files.exists(path)) {
            throw new IOException(strRes.format("file.tester.folder.not.found.0", path));
        }
        if (!Files.isDirectory(path)) {
            throw new IOException(strRes.format("file.tester.not.a.folder.0", path));
        }
        return path;
    }

    /**
     * Returns instead of throwing, so callers write "throw failure(...)" and the compiler sees the
     * branch end. The cause is logged at debug level only; the user message names just the path.
     */
    private IOException failure(final String key, final Path path, final IOException cause) {
        LOGGER.debug("Access test failed for {}", path, cause);
        return new IOException(strRes.format(key, path), cause);
    }

    /**
     * A probe that is already gone is not an error.
     */
    private void deleteProbe(final Path probe) {
        try {
            Files.deleteIfExists(probe);
        } catch (final IOException e) {
            // The access itself was shown to work; a probe left behind is only logged.
            LOGGER.warn("Could not delete access test entry {}", probe, e);
        }
    }

}
