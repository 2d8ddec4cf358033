/*
 * Forwards every BackupOperatorParser call unchanged to the wrapped parser, except newReadContext.
 * That method wraps the delegate's context in a PeekableBackupReadContext and narrows the declared
 * return type to it. Nothing is cached, so each read goes to the delegate.
 */
package com.jalvelio.disk.win32;

import java.io.IOException;
import java.util.Iterator;

/**
 * Peekable version of {@link BackupOperatorParser}.
 */
class PeekableBackupOperatorParser implements BackupOperatorParser{
  /**
   * The only state; all behaviour comes from this delegate.
   */
  private final BackupOperatorParser parser;
  
  /**
   * Creates a new instance of this class.
   * 
   * @param parser a {@link BackupOperatorParser}; cannot be {@code null}.
   */
  PeekableBackupOperatorParser(BackupOperatorParser parser) {
    this.parser = parser;
  }
  
  @Override
  public SafeFileHandle getHandle() {
    return parser.getHandle();
  }
  
  @Override
  public FileBasicInformation readFileBasicInfo() throws IOException {
    return parser.readFileBasicInfo();
  }
  
  @Override
  public FileAttributeTagInformation readFileAttributeTagInfo() throws IOException {
    return parser.readFileAttributeTagInfo();
  }
  
  @Override
  public boolean isReparsePointSkipped(ReparseTag reparseTag) {
    return parser.isReparsePointSkipped(reparseTag);
  }
  
  @Override
  public FileInternalInformation readFileInternalInfo() throws IOException {
    return parser.readFileInternalInfo();
  }
  
  @Override
  public FileStandardInformation readFileStandardInfo() throws IOException {
    return parser.readFileStandardInfo();
  }
  
  @Override
  public FileNameInformation readFileNameInfo() throws IOException {
    return parser.readFileNameInfo();
  }
  
  @Override
  public Iterator<FileStreamInformation> readFileStreamInfo() throws IOException {
    return parser.readFileStreamInfo();
  }
  
  @Override
  public PeekableBackupReadContext newReadContext() {
    // Each call makes a new wrapper around a fresh delegate context, and callers get the peekable
    // type without a cast.
    return new PeekableBackupReadContext(parser.newReadContext());
  }
  
  @Override
  public void close() throws IOException {
    parser.close();
  }
}
