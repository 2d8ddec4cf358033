/*
 * Wraps another BackupOperatorParser and caches in fields the results of the basic, attribute tag,
 * internal, standard and name info reads. Each of these is fetched from the delegate until it
 * returns a non-null value, and is then served from its field. The handle, reparse check, stream
 * iterator, read context and close pass straight through on every call. The cache is never
 * cleared, not even by close.
 */
package com.jalvelio.disk.win32;

import java.io.IOException;
import java.util.Iterator;

/**
 * Memoizes results from a {@link BackupOperatorParser} so they can subsequently be
 * reused.
 */
class MemoizeBackupOperatorParser implements BackupOperatorParser{
  private final BackupOperatorParser parser;
  
  /**
   * Each field stays null until its read returns a non-null value; a thrown IOException leaves it
   * null, so the next call asks the delegate again.
   */
  private FileBasicInformation attrs;
  private FileAttributeTagInformation attrTag;
  private FileInternalInformation interInfo;
  private FileStandardInformation stdInfo;
  private FileNameInformation nameInfo;
  
  /**
   * Creates a new instance of this class.
   * 
   * @param parser a {@link BackupOperatorParser} to manage; cannot be {@code null}.
   */
  MemoizeBackupOperatorParser(BackupOperatorParser parser) {
    this.parser = parser;
  }
  
  @Override
  public SafeFileHandle getHandle() {
    return parser.getHandle();
  }
  
  @Override
  public FileBasicInformation readFileBasicInfo() throws IOException {
    if (attrs == null) {
      attrs = parser.readFileBasicInfo();
    }
    
    return attrs;
  }
  
  @Override
  public FileAttributeTagInformation readFileAttributeTagInfo() throws IOException {
    if (attrTag == null) {
      attrTag = parser.readFileAttributeTagInfo();
    }
    
    return attrTag;
  }
  
  @Override
  public boolean isReparsePointSkipped(ReparseTag reparseTag) {
    return parser.isReparsePointSkipped(reparseTag);
  }
  
  @Override
  public FileInternalInformation readFileInternalInfo() throws IOException {
    if (interInfo == null) {
      interInfo = parser.readFileInternalInfo();
    }
    
    return interInfo;
  }
  
  @Override
  public FileStandardInformation readFileStandardInfo() throws IOException {
    if (stdInfo == null) {
      stdInfo = parser.readFileStandardInfo();
    }
    
    return stdInfo;
  }
  
  @Override
  public FileNameInformation readFileNameInfo() throws IOException {
    if (nameInfo == null) {
      nameInfo = parser.readFileNameInfo();
    }
    
    return nameInfo;
  }
  
  @Override
  public Iterator<FileStreamInformation> readFileStreamInfo() throws IOException {
    // Not cached: each call returns whatever iterator the delegate hands out, so callers never
    // share a stored iterator.
    return parser.readFileStreamInfo();
  }
  
  @Override
  public BackupReadContext newReadContext() {
    return parser.newReadContext();
  }
  
  @Override
  public void close() throws IOException {
    parser.close();
  }
}
