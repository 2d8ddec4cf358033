/*
 * Adapts the cleanup tasklet's Storage interface onto the shared FileService and PathService
 * beans, so the tasklet reaches the filesystem only through these injected services. Each method
 * passes its arguments straight to one delegate call and returns that call's result or lets its
 * IOException propagate. The two final service fields are the only state. The directory and
 * regular-file checks pass an empty LinkOption array, so no link option is requested. Deleting a
 * tree maps to deleteFiles, which also receives the string resource and cancellation token
 * unchanged.
 */
package com.jalvelio.cleanup;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.path.PathService;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class CleanupTaskletStorageService implements CleanupTasklet.Storage {

  private final FileService fileService;
  private final PathService pathService;

  @Autowired
  CleanupTaskletStorageService(final FileService fileService,
      final PathService pathService) {
    this.fileService = fileService;
    this.pathService = pathService;
  }

  @Override
  public String getAbsolutePath(final Path directoryPath) {
    return pathService.getAbsolutePath(directoryPath);
  }

  @Override
  public boolean isDirectory(final Path path) {
    return fileService.isDirectory(path, new LinkOption[0]);
  }

  @Override
  public boolean isRegularFile(final Path path) {
    return fileService.isRegularFile(path, new LinkOption[0]);
  }

  @Override
  public void deleteIfExists(final Path path) throws IOException {
    fileService.deleteIfExists(path);
  }

  @Override
  public DirectoryStream<Path> newDirectoryStream(final Path path) throws IOException {
    return fileService.newDirectoryStream(path);
  }

  @Override
  public int deleteFileTree(final Path path, final StringResource strRes,
      final CancellationToken cancellationToken) {
    // The int is deleteFiles' own return value, handed back to the tasklet as is.
    return fileService.deleteFiles(path, strRes, cancellationToken);
  }
}
