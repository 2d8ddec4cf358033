/*
 * Immutable entry that records a failure at a tree path: an error type, an optional exception and
 * extra data. forException turns a caught exception into one, mapping access-denied and
 * missing-file exceptions to their own types with no exception kept and wrapping any other
 * exception under type Exception. Like other entries it dispatches itself to visit(ScanError)
 * through each accept overload, and path() rebuilds it at a new location.
 */
package com.jalvelio.scan;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;

import java.io.FileNotFoundException;
import java.nio.file.AccessDeniedException;
import java.nio.file.NoSuchFileException;
import java.util.Optional;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class ScanError implements ScanEntry {

  private final TreePath path;
  private final ErrorType error;
  /**
   * Empty for errors built by the three-argument constructor; present for errors built by
   * forException under type Exception.
   */
  private final Optional<Exception> exception;
  private final ExtraMap extra;

  /**
   * Checks only the path, so error, exception and extra must be non-null when passed; path()
   * relies on this constructor to copy the other fields unchanged.
   */
  public ScanError(TreePath path, ErrorType error, Optional<Exception> exception, ExtraMap extra) {
    checkNotNull(path, "path must have a value");
    this.path = path;
    this.error = error;
    this.exception = exception;
    this.extra = extra;
  }

  /**
   * Used by forException for any exception not mapped to a specific type; the error type is fixed
   * to Exception and the exception is stored as present.
   */
  private ScanError(TreePath path, Exception exception, ExtraMap extra) {
    checkNotNull(path, "path must have a value");
    checkNotNull(exception, "exception must have a value");
    checkNotNull(extra, "extra must have a value");

    this.path = path;
    this.error = ErrorType.Exception;
    this.extra = extra;
    this.exception = Optional.of(exception);
  }

  public ScanError(TreePath path, ErrorType error, ExtraMap extra) {
    checkNotNull(path, "path must have a value");
    checkNotNull(error, "error must have a value");
    checkNotNull(extra, "extra must have a value");

    // The Exception type is refused here because this constructor never attaches an exception,
    // which that type needs.
    checkArgument(error != ErrorType.Exception, "use constructor with exception");

    this.path = path;
    this.error = error;
    this.exception = Optional.empty();
    this.extra = extra;
  }

  @Override
  public String getName() {
    return path.getName();
  }

  @Override
  public TreePath getPath() {
    return path;
  }

  public ErrorType getError() {
    return error;
  }

  public Optional<Exception> getException() {
    return exception;
  }

  @Override
  public ExtraMap getExtra() {
    return extra;
  }

  @Override
  public void accept(ScanEntryVisitor scanEntryVisitor) {
    scanEntryVisitor.visit(this);
  }

  @Override
  public int accept(IntegerScanEntryVisitor scanEntryVisitor) {
    return scanEntryVisitor.visit(this);
  }

  @Override
  public long accept(LongScanEntryVisitor scanEntryVisitor) {
    return scanEntryVisitor.visit(this);
  }

  @Override
  public boolean accept(BooleanScanEntryVisitor scanEntryVisitor) {
    return scanEntryVisitor.visit(this);
  }

  @Override
  public <T> T accept(ObjectScanEntryVisitor<T> scanEntryVisitor) {
    return scanEntryVisitor.visit(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ScanError scanError = (ScanError) o;

    if (error != scanError.error) return false;
    if (!path.equals(scanError.path)) return false;
    // Optional equality defers to the wrapped exceptions, and exceptions do not override equals,
    // so two Exception-type errors match only if they hold the same exception object.
    if (!exception.equals(scanError.exception)) return false;
    if (!extra.equals(scanError.extra)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = path.hashCode();
    result = 31 * result + error.hashCode();
    result = 31 * result + exception.hashCode();
    result = 31 * result + extra.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "ScanError{" +
      "path=" + getPath() +
      ", error=" + error +
      ", exception=" + exception +
      ", extra=" + extra +
      '}';
  }

  /**
   * Returns a copy at the given path with the same error type, exception and extra; this instance
   * is unchanged since every field is final.
   */
  public ScanError path(TreePath path) {
    return new ScanError(path, error, exception, extra);
  }

  public static ScanError forException(TreePath path, Exception exception) {
    checkNotNull(path, "path");
    checkNotNull(exception, "exception");

    // Checked in order by exception class: for example a NoSuchFileException becomes MissingEntry
    // with no exception kept, while an IOException of any other kind falls to the last branch and
    // is stored under type Exception.
    if (exception instanceof AccessDeniedException) {
      return new ScanError(path, ErrorType.AccessDenied, ExtraMap.empty());
    } else if (exception instanceof NoSuchFileException || exception instanceof FileNotFoundException) {
      return new ScanError(path, ErrorType.MissingEntry, ExtraMap.empty());
    } else {
      return new ScanError(path, exception, ExtraMap.empty());
    }
  }

  public enum ErrorType {
    Exception,
    MissingEntry,
    AccessDenied,
  }

}
