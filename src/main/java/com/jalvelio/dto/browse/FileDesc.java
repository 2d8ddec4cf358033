/*
 * Describes one file-system entry as a mutable Serializable bean: boolean flags for its kind and
 * state (hidden, drive, root, directory, traversable, writable, existing, absolute and others)
 * plus string forms of its id, path, display names, canonical file, parent file and child. Each
 * field has a plain getter and setter with no validation or derivation, so none of the values is
 * computed from another here. Values reflect only what the filling code set. Equality, hashing and
 * toString cover all twenty-one fields, so two descriptors match only when every flag and every
 * string matches.
 */
package com.jalvelio.dto.browse;

import java.io.Serializable;
import java.util.Objects;

/**
 * All fields are booleans or Strings, so default Java serialization covers the whole object
 * without custom logic.
 */
public class FileDesc implements Serializable {

  /**
   * The is-prefixed fields are read through isX() and written through setX(), so JavaBeans
   * introspection reports properties such as fileSystem and hiddenFile, not isFileSystem.
   */
  private boolean isFileSystem;

  private boolean isHiddenFile;

  private boolean isFileSystemRoot;

  private boolean isDrive;

  private boolean isFloppyDrive;

  private boolean isComputerNode;

  private boolean isRoot;

  private boolean isTraversable;

  private boolean isDirectory;

  private String systemDisplayName;

  private String systemTypeDescription;

  private String id;

  private String path;

  private boolean windows;

  private boolean canWrite;

  /**
   * The canonical and parent files are kept as strings rather than File objects, and nothing here
   * checks that they agree with path.
   */
  private String canonicalFile;

  private String parentFile;

  private String child;

  private boolean createFileSystemRoot;

  private boolean exists;

  private boolean absolute;

  public String getPath () {
    return this.path;
  }

  public void setPath (String path) {
    this.path = path;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public boolean isFileSystem () {
    return this.isFileSystem;
  }

  public void setFileSystem (boolean fileSystem) {
    this.isFileSystem = fileSystem;
  }

  public boolean isHiddenFile () {
    return this.isHiddenFile;
  }

  public void setHiddenFile (boolean hiddenFile) {
    this.isHiddenFile = hiddenFile;
  }

  public boolean isFileSystemRoot () {
    return this.isFileSystemRoot;
  }

  public void setFileSystemRoot (boolean fileSystemRoot) {
    this.isFileSystemRoot = fileSystemRoot;
  }

  public boolean isDrive () {
    return this.isDrive;
  }

  public void setDrive (boolean drive) {
    this.isDrive = drive;
  }

  public boolean isFloppyDrive () {
    return this.isFloppyDrive;
  }

  public void setFloppyDrive (boolean floppyDrive) {
    this.isFloppyDrive = floppyDrive;
  }

  public boolean isComputerNode () {
    return this.isComputerNode;
  }

  public void setComputerNode (boolean computerNode) {
    this.isComputerNode = computerNode;
  }

  public boolean isRoot () {
    return this.isRoot;
  }

  public void setRoot (boolean root) {
    this.isRoot = root;
  }

  public boolean isDirectory () {
    return this.isDirectory;
  }

  public void setDirectory (boolean directory) {
    this.isDirectory = directory;
  }

  public boolean isTraversable () {
    return this.isTraversable;
  }

  public void setTraversable (boolean traversable) {
    this.isTraversable = traversable;
  }

  public String getSystemDisplayName () {
    return this.systemDisplayName;
  }

  public void setSystemDisplayName (String systemDisplayName) {
    this.systemDisplayName = systemDisplayName;
  }

  public String getSystemTypeDescription () {
    return this.systemTypeDescription;
  }

  public void setSystemTypeDescription (String systemTypeDescription) {
    this.systemTypeDescription = systemTypeDescription;
  }

  public void setWindows(boolean windows) {
    this.windows = windows;
  }

  public boolean isWindows() {
    return windows;
  }

  /**
   * Under JavaBeans naming these boolean accessors map to the properties canWrite and exists.
   */
  public boolean isCanWrite() {
    return canWrite;
  }

  public void setCanWrite(boolean canWrite) {
    this.canWrite = canWrite;
  }

  public String getCanonicalFile() {
    return canonicalFile;
  }

  public void setCanonicalFile(String canonicalFile) {
    this.canonicalFile = canonicalFile;
  }

  public String getParentFile() {
    return parentFile;
  }

  public void setParentFile(String parentFile) {
    this.parentFile = parentFile;
  }

  public void setChild(String child) {
    this.child = child;
  }

  public String getChild() {
    return child;
  }

  public void setCreateFileSystemRoot(boolean createFileSystemRoot) {
    this.createFileSystemRoot = createFileSystemRoot;
  }

  /**
   * This boolean uses a get prefix instead of is; JavaBeans introspection still maps the getter
   * and setter pair to a property named createFileSystemRoot.
   */
  public boolean getCreateFileSystemRoot() {
    return createFileSystemRoot;
  }

  public boolean isExists() {
    return exists;
  }

  public void setExists(boolean exists) {
    this.exists = exists;
  }

  public void setAbsolute(boolean absolute) {
    this.absolute = absolute;
  }

  public boolean isAbsolute() {
    return absolute;
  }

  @Override
  public boolean equals (Object o) {
    if (this == o) {
      return true;
    }
    // Uses instanceof, so an instance of a subclass can compare equal to a FileDesc with the same
    // field values.
    if (!(o instanceof FileDesc)) {
      return false;
    }
    FileDesc fileDesc = (FileDesc) o;
    // The booleans are compared first, so a differing flag returns false before any string
    // comparison runs; the strings go through Objects.equals, so two nulls count as equal.
    return isFileSystem == fileDesc.isFileSystem &&
        isHiddenFile == fileDesc.isHiddenFile &&
        isFileSystemRoot == fileDesc.isFileSystemRoot &&
        isDrive == fileDesc.isDrive &&
        isFloppyDrive == fileDesc.isFloppyDrive &&
        isComputerNode == fileDesc.isComputerNode &&
        isRoot == fileDesc.isRoot &&
        isTraversable == fileDesc.isTraversable &&
        isDirectory == fileDesc.isDirectory &&
        windows == fileDesc.windows &&
        canWrite == fileDesc.canWrite &&
        createFileSystemRoot == fileDesc.createFileSystemRoot &&
        exists == fileDesc.exists &&
        absolute == fileDesc.absolute &&
        Objects.equals(systemDisplayName, fileDesc.systemDisplayName) &&
        Objects.equals(systemTypeDescription, fileDesc.systemTypeDescription) &&
        Objects.equals(id, fileDesc.id) &&
        Objects.equals(path, fileDesc.path) &&
        Objects.equals(canonicalFile, fileDesc.canonicalFile) &&
        Objects.equals(parentFile, fileDesc.parentFile) &&
        Objects.equals(child, fileDesc.child);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the twenty-one fields that equals compares, so equal descriptors always get
    // equal hashes; Objects.hash boxes them into a new array on every call.
    return Objects.hash(isFileSystem, isHiddenFile, isFileSystemRoot, isDrive, isFloppyDrive, isComputerNode, isRoot, isTraversable, isDirectory, systemDisplayName, systemTypeDescription, id, path, windows, canWrite, canonicalFile, parentFile, child, createFileSystemRoot, exists, absolute);
  }

  @Override
  public String toString() {
    // Strings are wrapped in quotes and booleans are not, so a null path prints as path='null'.
    return "FileDesc{" +
        "isFileSystem=" + isFileSystem +
        ", isHiddenFile=" + isHiddenFile +
        ", isFileSystemRoot=" + isFileSystemRoot +
        ", isDrive=" + isDrive +
        ", isFloppyDrive=" + isFloppyDrive +
        ", isComputerNode=" + isComputerNode +
        ", isRoot=" + isRoot +
        ", isTraversable=" + isTraversable +
        ", isDirectory=" + isDirectory +
        ", systemDisplayName='" + systemDisplayName + '\'' +
        ", systemTypeDescription='" + systemTypeDescription + '\'' +
        ", id='" + id + '\'' +
        ", path='" + path + '\'' +
        ", windows=" + windows +
        ", canWrite=" + canWrite +
        ", canonicalFile='" + canonicalFile + '\'' +
        ", parentFile='" + parentFile + '\'' +
        ", child='" + child + '\'' +
        ", createFileSystemRoot=" + createFileSystemRoot +
        ", exists=" + exists +
        ", absolute=" + absolute +
        '}';
  }
}
