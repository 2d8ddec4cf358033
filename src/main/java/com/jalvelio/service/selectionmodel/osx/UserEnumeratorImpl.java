package com.jalvelio.service.selectionmodel.osx;

import com.jalvelio.config.OsxCondition;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(OsxCondition.class)
@SuppressFBWarnings("DMI_HARDCODED_ABSOLUTE_FILENAME")
class UserEnumeratorImpl implements BaseSystemExclusions.UserEnumerator {

  /** Default path to start enumeration of users. */
  private static final Path DEFAULT_USERS_PATH = Paths.get("/Users");

  /** Path to start the enumeration of users. */
  private final Path usersPath;

  /** Public (Spring) constructor. */
  public UserEnumeratorImpl() {
    this(DEFAULT_USERS_PATH);
  }

  /**
   * Non-public constructor used to override the default users path for unit testing.
   * @param usersPath Path to override the default.
   */
  @VisibleForTesting
  UserEnumeratorImpl(final Path usersPath) {
    this.usersPath = usersPath;
  }

  @Override
  public void forEachUserDirectory(Consumer<Path> action) throws IOException {

    // Only the direct children of usersPath are listed, and plain files are passed along as well
    // as directories. The stream is closed so the directory handle is released.
    try (Stream<Path> userPaths = Files.list(usersPath)) {
      userPaths.forEach(userPath -> {
        // Path.endsWith compares whole name elements. So "/Users/Shared" is skipped, but
        // "/Users/SharedData" is passed on.
        final boolean isUserHomeDirectory = !(userPath.endsWith(".localized") || userPath.endsWith("Shared"));
        if (isUserHomeDirectory) {
          action.accept(userPath);
        }
      });
    } catch (UncheckedIOException ex) {
      // Files.list reports I/O errors met during iteration as UncheckedIOException. Unwrapping it
      // lets callers get the checked IOException the interface declares. Exceptions thrown by the
      // action pass through the same way when they are UncheckedIOException.
      throw ex.getCause();
    }

  }

}
