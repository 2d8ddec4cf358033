package com.jalvelio.service.browse;

import com.jalvelio.dto.browse.FileDesc;
import com.sun.jna.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This machine's folders and files as the UI's file chooser sees them: each entry is described by
 * its absolute path, which is also its id, so the chooser can ask again for any entry it holds.
 */
public class FileBrowseService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileBrowseService.class);

    public FileDesc getFile(String id) {
        return describe(Paths.get(id));
    }

    /**
     * The entries of a folder, folders first and then by name; an unreadable folder has none.
     */
    public List<FileDesc> getFiles(String id) {
        Path folder = Paths.get(id);
        List<FileDesc> files = new ArrayList<>();
        try (Stream<Path> entries = Files.list(folder)) {
            // false sorts before true, so entries where isDirectory is true come first.
            entries.sorted(Comparator.comparing((Path path) -> !Files.isDirectory(path))
                            .thenComparing(path -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                    .map(this::describe)
                    .forEach(files::add);
        } catch (IOException e) {
            // A failure to open the folder gives an empty list, not an exception.
            LOGGER.warn("could not list {}: {}", folder, e.toString());
        }
        return files;
    }

    public List<FileDesc> getRoots() {
        return StreamSupport.stream(folderRoots().spliterator(), false).map(this::describe).toList();
    }

    public FileDesc getChild(String parent, String fileName) {
        return describe(Paths.get(parent).resolve(fileName));
    }

    /**
     * Whether the folder is the file's parent.
     */
    public boolean isParent(String folder, String file) {
        // Both sides are made absolute and normalized, so "x/y/../z" has parent "x". A root file
        // has no parent, which gives false.
        Path parent = Paths.get(file).toAbsolutePath().normalize().getParent();
        return parent != null && parent.equals(Paths.get(folder).toAbsolutePath().normalize());
    }

    public FileDesc getHomeDirectory() {
        return describe(home());
    }

    /**
     * Where a chooser opens: the user's documents folder on Windows where there is one, else home.
     */
    public FileDesc getDefaultDirectory() {
        Path documents = home().resolve("Documents");
        // The Documents folder is used only on Windows. Everywhere else it is always home.
        return describe(Platform.isWindows() && Files.isDirectory(documents) ? documents : home());
    }

    private static Path home() {
        return Paths.get(System.getProperty("user.home"));
    }

    private static Iterable<Path> folderRoots() {
        // The roots of the default file system: each drive on Windows, "/" on Unix-like systems.
        return Paths.get("").getFileSystem().getRootDirectories();
    }

    private FileDesc describe(Path file) {
        // The id is the normalized absolute path, so "a/../b" and "b" give the same id.
        Path path = file.toAbsolutePath().normalize();
        // Only a root has no parent, e.g. "/" or "C:\".
        boolean root = path.getParent() == null;
        boolean directory = Files.isDirectory(path);
        FileDesc desc = new FileDesc();
        desc.setId(path.toString());
        desc.setPath(path.toString());
        desc.setExists(Files.exists(path));
        desc.setAbsolute(true);
        desc.setDirectory(directory);
        desc.setTraversable(directory);
        desc.setFileSystem(true);
        desc.setRoot(root);
        desc.setFileSystemRoot(root);
        desc.setCreateFileSystemRoot(root);
        desc.setDrive(root && Platform.isWindows());
        desc.setWindows(Platform.isWindows());
        desc.setHiddenFile(isHidden(path));
        desc.setCanWrite(Files.isWritable(path));
        // A root has no file name, so its whole path is shown instead.
        desc.setSystemDisplayName(root ? path.toString() : path.getFileName().toString());
        desc.setCanonicalFile(canonical(path).toString());
        desc.setParentFile(root ? null : path.getParent().toString());
        return desc;
    }

    private static boolean isHidden(Path path) {
        try {
            // A root is never reported hidden.
            return path.getParent() != null && Files.isHidden(path);
        } catch (IOException e) {
            return false;
        }
    }

    private static Path canonical(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException e) {
            // A path that does not exist (yet) is its own canonical form.
            return path;
        }
    }
}
