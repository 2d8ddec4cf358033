/*
 * Locates single entries and opens directory listings on the local Unix filesystem for a scan.
 * locate maps a logical tree path through the redirection function, renders the result as a
 * physical path with the joiner, and lets the path converter stat and classify it. traverse opens
 * a directory stream on a container's physical path and wraps it in a UnixContainerInput, together
 * with the same converter, mount points and container meta readers.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.InvalidPathIOException;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class UnixTreeEntrySystem implements TreeEntrySystem {
  private final StringResource strRes;
  private final FileService fileService;
  private final PathConverter converter;
  private final Function<TreePath, TreePath> redirectionFunction;
  private final List<UnixContainerMetaReader> containerMetaReaders;
  /**
   * Defaults to the platform separator. setPathJoiner can replace it for later locate calls but
   * rejects null.
   */
  private Joiner pathJoiner;
  private final Set<TreePath> mountPoints;

  public UnixTreeEntrySystem(
      Set<TreePath> mountPoints,
      @Nonnull StringResource strRes,
      @Nonnull FileService fileService,
      @Nonnull Function<TreePath, TreePath> redirectionFunction,
      @Nonnull PathConverter converter,
      @Nonnull List<UnixContainerMetaReader> containerMetaReaders) {
    this.strRes = strRes;
    this.fileService = fileService;
    this.converter = converter;
    this.mountPoints = mountPoints;
    this.containerMetaReaders = containerMetaReaders;
    this.pathJoiner = Joiner.on(File.separator);
    this.redirectionFunction = redirectionFunction;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  public Joiner getPathJoiner() {
    return this.pathJoiner;
  }

  public void setPathJoiner(Joiner pathJoiner) {
    Preconditions.checkNotNull(pathJoiner, "pathJoiner");
    this.pathJoiner = pathJoiner;
  }

  private String toPhysicalPath(TreePath treePath) {
    // A one-element path gets a trailing separator: if getFullPath yields "x", the physical path
    // is "x/" on Unix. Longer paths are used as joined.
    if (treePath.getElementCount() == 1) {
      return treePath.getFullPath(this.pathJoiner) + File.separatorChar;
    } else {
      return treePath.getFullPath(this.pathJoiner);
    }
  }

  @Override
  public ScanEntry locate(TreePath path) throws IOException {
    TreePath redirected = this.redirectionFunction.apply(path);
    if (redirected == null) {
      throw new NullPointerException();
    } else {
      String physicalPath = this.toPhysicalPath(redirected);

      try {
        Path safePhysicalPath = Paths.get(physicalPath);
        // The original path, not the redirected one, becomes the entry's tree path, so the entry
        // keeps its logical location while being read from the redirected physical location.
        return this.converter.pathToEntry(path, physicalPath, safePhysicalPath, this.mountPoints);
      } catch (InvalidPathException ex) {
        throw new InvalidPathIOException(ex);
      }
    }
  }

  @Override
  public ContainerInput traverse(ScanContainerEntry container) throws IOException {
    // The stream is not closed here; it is handed to UnixContainerInput along with the container's
    // tree and physical paths.
    DirectoryStream<Path> stream = this.fileService.newDirectoryStream(Paths.get(container.getPhysicalPath()));
    return new UnixContainerInput(container.getPath(), container.getPhysicalPath(), stream, this.converter, this.mountPoints, this.containerMetaReaders, this.strRes);
  }
}
