/*
 * Writes restored files, directories and links to a Windows disk through Win32DiskApi and applies
 * saved metadata streams to them. createItem, createNode and the two link methods each return a
 * small output object. Callers use it to create the target, write data (items only) and write
 * metadata, and every step opens the target by handle. Item data goes through Win32ItemWriter,
 * which sizes the file first, sets its disposition while writing and clears it in commit once
 * every byte has arrived. Each open asks for read and write access plus whatever each metadata
 * stream requests.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.errors.win32.Win32Errors;
import com.jalvelio.scan.DefaultItemOutputPath;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.ItemWriter;
import com.jalvelio.scan.LinkOutput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.NodeOutput;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

class Win32MountOutput implements MountOutput {
  private final StringResource strRes;
  private final ThreadControl threadControl;
  private final Win32DiskApi diskApi;
  private final FileService fileService;
  /**
   * Passed to every RestoreMetaStream builder; Win32MountOutputFactory sets it from whether the
   * mount path is a network path.
   */
  private final boolean processSecurity;
  /**
   * Used only by createNode; items and links build their metadata with the static
   * RestoreMetaStream.builder instead.
   */
  private final RestoreMetaStream.BuilderFactory restoreMetaStreamBuilderFactory;

  /**
   * Uses the default metadata builder factory and the shared ThreadControl and FileService
   * instances.
   */
  Win32MountOutput(
      Win32DiskApi diskApi, @Nonnull StringResource strRes, boolean processSecurity) {
    this(
        diskApi,
        strRes,
        ThreadControl.INSTANCE,
        FileService.INSTANCE,
        RestoreMetaStream.defaultBuilderFactory(),
        processSecurity);
  }

  /**
   * Like the constructor above, but with a caller-supplied builder factory for node metadata.
   */
  Win32MountOutput(
      Win32DiskApi diskApi,
      @Nonnull StringResource strRes,
      RestoreMetaStream.BuilderFactory restoreMetaStreamBuilderFactory,
      boolean processSecurity) {
    this(
        diskApi,
        strRes,
        ThreadControl.INSTANCE,
        FileService.INSTANCE,
        restoreMetaStreamBuilderFactory,
        processSecurity);
  }

  private Win32MountOutput(
      Win32DiskApi diskApi,
      @Nonnull StringResource strRes,
      @Nonnull ThreadControl threadControl,
      @Nonnull FileService fileService,
      RestoreMetaStream.BuilderFactory restoreMetaStreamBuilderFactory,
      boolean processSecurity) {
    this.diskApi = diskApi;
    this.fileService = fileService;
    this.strRes = strRes;
    this.threadControl = threadControl;
    this.processSecurity = processSecurity;
    this.restoreMetaStreamBuilderFactory = restoreMetaStreamBuilderFactory;
  }

  @Override
  public void createRoot(TreePath indexPath) throws IOException {
    // An empty index path names no directory, so nothing is created.
    if (indexPath.isEmpty()) {
      return;
    }

    Path rootPath = getNodeOutputPath(indexPath);
    // An existing directory is left as it is; otherwise missing parent directories are created
    // along with it.
    if (!fileService.isDirectory(rootPath)) {
      fileService.createDirectories(rootPath);
    }
  }

  @Override
  public Path getNodeOutputPath(TreePath path) {
    return Paths.get(path.getFullPath(File.separator));
  }

  @Override
  public ItemOutputPath getItemOutputPath(TreePath path) {
    return new DefaultItemOutputPath(path);
  }

  @Override
  public ItemOutput createItem(
      ItemOutputPath path,
      long size,
      String dataFormat,
      long lastModified,
      ExtraMap extraMap,
      boolean restoreExtra) {
    // Any format other than STANDARD throws IllegalArgumentException before anything is opened on
    // disk.
    Preconditions.checkArgument("STANDARD".equals(dataFormat), "Unsupported data format {}", dataFormat);

    // The metadata list is built at once. It includes basic info defaulted from lastModified, the
    // extra streams only when restoreExtra is set, and delete access; of all targets, only items
    // request delete access.
    return new Win32ItemOutput(
        path,
        size,
        RestoreMetaStream.builder(strRes, diskApi, processSecurity)
            .extraMap(extraMap)
            .includeBasic(true)
            .includeExtra(restoreExtra)
            .defaultItemBasicFileInfo(lastModified)
            .deleteAccess(true)
            .build());
  }

  @Override
  public Optional<LinkOutput> createNodeLink(
      TreePath path, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
    // NodeLinkOutputAdapter first creates the target directory; the wrapped link output then
    // applies metadata with node basic-info defaults.
    return Optional.of(
        new NodeLinkOutputAdapter(
            new Win32LinkOutput(
                path,
                RestoreMetaStream.builder(strRes, diskApi, processSecurity)
                    .extraMap(extraMap)
                    .includeBasic(true)
                    .includeExtra(restoreExtra)
                    .defaultNodeBasicFileInfo(lastModified)
                    .build()),
            path));
  }

  @Override
  public Optional<LinkOutput> createItemLink(
      TreePath path, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
    // Same as createNodeLink, but the adapter creates an empty file and the basic-info defaults
    // are those for an item.
    return Optional.of(
        new ItemLinkOutputAdapter(
            new Win32LinkOutput(
                path,
                RestoreMetaStream.builder(strRes, diskApi, processSecurity)
                    .extraMap(extraMap)
                    .includeBasic(true)
                    .includeExtra(restoreExtra)
                    .defaultItemBasicFileInfo(lastModified)
                    .build()),
            path));
  }

  @Override
  public Optional<NodeOutput> createNode(
      TreePath originalPath,
      TreePath alternatePath,
      long lastModified,
      ExtraMap extraMap,
      boolean restoreExtra) {
    // Applies only when a one-element original path is restored under a deeper alternate path,
    // e.g. an original of one element going to an alternate of three.
    if (originalPath.getElementCount() == 1 && alternatePath.getElementCount() > 1) {
      ExtraData fileBasicInfo = extraMap.get("WIN32_FILE_BASIC_INFO");
      if (fileBasicInfo != null) {
        // Works on a copy, so the ExtraData in the incoming map keeps its bytes; FILE_BASIC_INFO
        // fields are read little-endian.
        ByteBuffer data =
            ByteBuffer.wrap(Arrays.copyOf(fileBasicInfo.getData(), fileBasicInfo.getData().length))
                .order(ByteOrder.LITTLE_ENDIAN);

        // FileAttributes field of FILE_BASIC_INFO; drop hidden (2) and system (4) when both are set
        data.position(32);
        int attributes = data.getInt();
        if ((attributes & 2) == 2 && (attributes & 4) == 4) {
          data.position(32);
          data.putInt(attributes & ~6);
          // The local map is replaced by the result of put with the patched copy; when only one of
          // the two bits is set, the original data stays.
          extraMap = extraMap.put("WIN32_FILE_BASIC_INFO", ExtraData.of(data.array()));
        }
      }
    }
    // Node metadata is kept as a builder rather than a list, because Win32NodeOutput builds it
    // twice with different include flags.
    RestoreMetaStream.Builder restoreMetaStreamBuilder =
        restoreMetaStreamBuilderFactory
            .builderForNode(alternatePath, strRes, diskApi, processSecurity)
            .extraMap(extraMap)
            .defaultNodeBasicFileInfo(lastModified);
    // The output goes to the alternate path; the original path serves only for the attribute check
    // above.
    return Optional.of(new Win32NodeOutput(alternatePath, restoreExtra, restoreMetaStreamBuilder));
  }

  /**
   * Starts from GENERIC_READ|GENERIC_WRITE and ORs in each stream's own access, so an empty list
   * still asks for read and write.
   */
  private int getDesiredAccess(List<RestoreMetaStream> metaStreams) {
    int desiredAccess = Win32Constants.GENERIC_READ | Win32Constants.GENERIC_WRITE;
    for (RestoreMetaStream stream : metaStreams) {
      desiredAccess = desiredAccess | stream.getDesiredAccess();
    }
    return desiredAccess;
  }

  /**
   * On failure, decides by what now exists at the path. If nothing exists, the first error is
   * rethrown. If something exists and overwrite is false, FileAlreadyExistsException is thrown.
   * With overwrite, the entry is deleted and created once more, and any failure there also becomes
   * FileAlreadyExistsException.
   */
  private void createDirectory(TreePath outputPath, boolean overwrite) throws IOException {
    String fullPath = outputPath.getFullPath(File.separator);
    try {
      // A path with no parent gets no createDirectory call and is treated as already present.
      if (outputPath.getParent().isPresent()) {
        diskApi.createDirectory(fullPath);
      }
    } catch (Exception ex) {
      // Existence is checked only after a failure, so a directory that was already there also
      // takes the overwrite branch.
      boolean fileExists = diskApi.fileExists(fullPath);
      if (!fileExists) {
        throw ex;
      }
      if (!overwrite) {
        throw new FileAlreadyExistsException(fullPath);
      }
      try {
        fileService.delete(outputPath.toJavaPath());
        diskApi.createDirectory(fullPath);
      } catch (Exception e) {
        throw new FileAlreadyExistsException(fullPath);
      }
    }
  }

  /**
   * The same metadata list is used twice: the writer applies it in commit, and writeMeta applies
   * it on its own.
   */
  private class Win32ItemOutput implements ItemOutput {
    private final ItemOutputPath path;
    private final long size;
    private final List<RestoreMetaStream> metaList;

    private Win32ItemOutput(ItemOutputPath path, long size, List<RestoreMetaStream> metaList) {
      this.path = path;
      this.size = size;
      this.metaList = metaList;
    }

    @Override
    public ItemWriter createWriter(boolean overwrite) throws IOException {
      // Computed once and reused for the retry below.
      int desiredAccess = getDesiredAccess(metaList);

      try {
        return createItemWriter(overwrite, desiredAccess, metaList);
      } catch (AccessDeniedException e) {
        clearAttributes();
        return createItemWriter(overwrite, desiredAccess, metaList);
      }
    }

    private ItemWriter createItemWriter(
        boolean overwrite, int desiredAccess, List<RestoreMetaStream> metaList) throws IOException {
      SafeFileHandle handle = createSafeFileHandle(overwrite, desiredAccess);
      return new Win32ItemWriter(path, handle, size, metaList);
    }

    private SafeFileHandle createSafeFileHandle(boolean overwrite, int desiredAccess)
        throws IOException {
      // Opens the interim path through its safe-name form. Overwrite selects CREATE_ALWAYS;
      // otherwise CREATE_NEW fails when the file exists.
      String safeFileName =
          Win32FileUtils.getSafeFileName(path.getInterimTreePath().getFullPath(File.separator));
      return diskApi.createFile(
          safeFileName,
          desiredAccess,
          overwrite ? Win32Constants.CREATE_ALWAYS : Win32Constants.CREATE_NEW,
          169869312);
    }

    private void clearAttributes() throws IOException {
      String fullPath = path.getInterimTreePath().getFullPath(File.separator);
      String safeFileName = Win32FileUtils.getSafeFileName(fullPath);
      int result = diskApi.setFileAttributes(safeFileName, Win32Constants.FILE_ATTRIBUTE_NORMAL);
      // A non-zero result is a Win32 error code. It is reported with the open-failed message
      // because this runs during opening.
      if (result != 0) {
        throw Win32Errors.interpretIoError(
            strRes, strRes.getString("open.file.failed"), fullPath, result);
      }
    }

    @Override
    public ItemOutputPath getOutputPath() {
      return path;
    }

    @Override
    public void delete() throws IOException {
      // Removes the interim file, the same path the writer opened.
      fileService.delete(path.getInterimTreePath().toJavaPath());
    }

    @Override
    public void writeMeta() throws IOException {
      String fullPath = path.getInterimTreePath().getFullPath(File.separator);
      // Reopens the interim path with OPEN_ALWAYS and applies every stream in list order.
      restore(metaList, fullPath, Win32Constants.OPEN_ALWAYS);
    }
  }

  /**
   * Call order is start, then write until exactly size bytes are in, then commit, then close.
   */
  private class Win32ItemWriter implements ItemWriter {
    private final ItemOutputPath path;
    private final SafeFileHandle handle;
    private final long size;
    private final List<RestoreMetaStream> metaList;
    /**
     * One-slot out-parameter that writeFile fills with the number of bytes actually written.
     */
    private final int[] written = new int[1];
    /**
     * Guards initialize, so a repeated start only rewinds and does not redo the setup.
     */
    private boolean initialized;
    private long position;

    private Win32ItemWriter(
        ItemOutputPath path, SafeFileHandle handle, long size, List<RestoreMetaStream> metaList) {
      this.path = path;
      this.handle = handle;
      this.size = size;
      this.metaList = metaList;
    }

    @Override
    public ItemOutputPath getPath() {
      return path;
    }

    /**
     * position is recorded only after the call succeeds, so on failure it still matches the
     * handle.
     */
    private void setFilePointer(long position) throws IOException {
      int error =
          diskApi.setFilePointerEx(handle.getHandle(), position, 0);
      if (error != 0) {
        throw Win32Errors.interpretIoError(
            strRes,
            strRes.getString("setting.file.pointer.failed"),
            handle.getFileName(),
            error);
      }
      this.position = position;
    }

    private void initialize() throws IOException {
      if (initialized) {
        return;
      }
      initialized = true;
      // The disposition is set to true here and back to false only in commit. The file is extended
      // to its final size before any data is written.
      diskApi.setFileDisposition(handle, true);
      diskApi.setEndOfFile(handle, size);
    }

    @Override
    public void start() throws IOException {
      initialize();
      // Each start rewinds to offset 0 and resets position, so a restarted transfer rewrites from
      // the beginning.
      setFilePointer(0);
    }

    @Override
    public int write(byte[] data, int offset, int length) throws IOException {
      // Rejects a write past the declared size, e.g. position 90 with length 20 and size 100. The
      // check uses the requested length, while position advances by the bytes actually written.
      Preconditions.checkState(
          position + length <= size,
          "writing more than item size: {} > {}",
          position + length,
          size);
      // Checked before every chunk, so an interrupt stops the transfer between writes.
      if (threadControl.isInterrupted()) {
        throw new InterruptedIOException();
      }
      int error = diskApi.writeFile(handle.getHandle(), data, offset, length, written);
      if (error != 0) {
        throw Win32Errors.interpretIoError(
            strRes, strRes.getString("write.file.failed"), handle.getFileName(), error);
      }
      position += written[0];
      return written[0];
    }

    @Override
    public void commit() throws IOException {
      // Requires all bytes to be written, e.g. 100 of 100; after a short write, position stays
      // lower and the check fails.
      Preconditions.checkState(position == size, "item not fully written: {} != {}", position, size);
      // The size is set again and the disposition cleared before any metadata stream touches the
      // same handle; the streams then run in list order.
      diskApi.setEndOfFile(handle, size);
      diskApi.setFileDisposition(handle, false);
      for (RestoreMetaStream stream : metaList) {
        stream.restore(handle);
      }
    }

    @Override
    public void postClose() {}

    @Override
    public void close() throws IOException {
      // Closing only releases the handle; metadata is applied in commit or in
      // Win32ItemOutput.writeMeta.
      handle.close();
    }
  }

  /**
   * Only applies metadata to a path. The wrapping adapters create the file or directory, and
   * writeMeta is empty because create already applied everything.
   */
  private class Win32LinkOutput implements LinkOutput {
    private final TreePath path;
    private final List<RestoreMetaStream> metaList;

    Win32LinkOutput(TreePath path, List<RestoreMetaStream> metaList) {
      this.path = path;
      this.metaList = metaList;
    }

    @Override
    public void create(boolean overwrite) throws IOException {
      // The overwrite flag is not used at this stage.
      restore(metaList, path.getFullPath(File.separator), 3);
    }

    @Override
    public TreePath getOutputPath() {
      return path;
    }

    @Override
    public void writeMeta() {}
  }

  /**
   * create first makes the directory under createDirectory's overwrite rules, then lets the
   * wrapped output apply metadata.
   */
  private class NodeLinkOutputAdapter implements LinkOutput {
    private final LinkOutput output;
    private final TreePath path;

    private NodeLinkOutputAdapter(LinkOutput output, TreePath path) {
      this.output = output;
      this.path = path;
    }

    @Override
    public void create(boolean overwrite) throws IOException {
      createDirectory(path, overwrite);
      output.create(overwrite);
    }

    @Override
    public void writeMeta() throws IOException {
      output.writeMeta();
    }

    @Override
    public TreePath getOutputPath() {
      return output.getOutputPath();
    }
  }

  /**
   * create first makes an empty file under the overwrite rules below, then lets the wrapped output
   * apply metadata.
   */
  private class ItemLinkOutputAdapter implements LinkOutput {
    private final LinkOutput output;
    private final TreePath path;

    private ItemLinkOutputAdapter(LinkOutput output, TreePath path) {
      this.output = output;
      this.path = path;
    }

    @Override
    public void create(boolean overwrite) throws IOException {
      createEmptyFile(path, overwrite);
      output.create(overwrite);
    }

    @Override
    public void writeMeta() throws IOException {
      output.writeMeta();
    }

    @Override
    public TreePath getOutputPath() {
      return output.getOutputPath();
    }

    /**
     * Handles failure like createDirectory: rethrow if nothing exists at the path,
     * FileAlreadyExistsException without overwrite, otherwise delete and create once more.
     */
    private void createEmptyFile(TreePath outputPath, boolean overwrite) throws IOException {
      String fullPath = outputPath.getFullPath(File.separator);
      try {
        Optional<TreePath> parentPath = outputPath.getParent();
        // Only the direct parent is created when it is missing.
        if (parentPath.isPresent()) {
          String fullParentPath = parentPath.get().getFullPath(File.separator);
          if (!diskApi.fileExists(fullParentPath)) {
            diskApi.createDirectory(fullParentPath);
          }
        }
        // The file is created empty with CREATE_NEW and closed at once; the wrapped output reopens
        // it to apply metadata.
        SafeFileHandle ignored =
            diskApi.createFile(
                fullPath,
                Win32Constants.GENERIC_WRITE,
                Win32Constants.CREATE_NEW,
                Win32Constants.FILE_ATTRIBUTE_NORMAL);
        // A null handle is accepted and simply not closed.
        if (ignored != null) {
          ignored.close();
        }
      } catch (Exception ex) {
        boolean fileExists = diskApi.fileExists(fullPath);
        if (!fileExists) {
          throw ex;
        }
        if (!overwrite) {
          throw new FileAlreadyExistsException(fullPath);
        }
        try {
          fileService.delete(outputPath.toJavaPath());
          SafeFileHandle ignored =
              diskApi.createFile(
                  fullPath,
                  Win32Constants.GENERIC_WRITE,
                  Win32Constants.CREATE_NEW,
                  Win32Constants.FILE_ATTRIBUTE_NORMAL);
          if (ignored != null) {
            ignored.close();
          }
        } catch (Exception e) {
          throw new FileAlreadyExistsException(fullPath);
        }
      }
    }
  }

  /**
   * Applies a directory's metadata in two passes from one builder. writeMeta uses the extra
   * streams without basic info; writeFinalMeta uses basic info only, without the extras.
   */
  private class Win32NodeOutput implements NodeOutput {
    private final TreePath outputPath;
    private final boolean restoreExtra;
    private final RestoreMetaStream.Builder builder;

    Win32NodeOutput(
        TreePath outputPath, boolean restoreExtra, RestoreMetaStream.Builder builder) {
      this.outputPath = outputPath;
      this.restoreExtra = restoreExtra;
      this.builder = builder;
    }

    @Override
    public void create(boolean overwrite) throws IOException {
      createDirectory(outputPath, overwrite);
    }

    @Override
    public String getPath() {
      return outputPath.getFullPath(File.separator);
    }

    @Override
    public void writeMeta() throws IOException {
      List<RestoreMetaStream> meta =
          builder.includeExtra(restoreExtra).includeBasic(false).build();
      // If no extra streams apply, the directory is not opened at all.
      if (meta.isEmpty()) {
        return;
      }
      restoreMeta(meta);
    }

    @Override
    public void writeFinalMeta() throws IOException {
      // There is no empty check here, so every call opens the directory.
      List<RestoreMetaStream> meta =
          builder.includeExtra(false).includeBasic(true).build();

      restoreMeta(meta);
    }

    private void restoreMeta(List<RestoreMetaStream> metaList) throws IOException {
      String fullPath = outputPath.getFullPath(File.separator);
      restore(metaList, fullPath, Win32Constants.OPEN_ALWAYS);
    }
  }

  /**
   * Opens the path with the combined access of all streams and applies each stream in list order
   * on that one handle. Try-with-resources closes the handle even when a stream throws.
   */
  private void restore(List<RestoreMetaStream> metaList, String fullPath, int openFlag)
      throws IOException {
    try (SafeFileHandle handle =
        diskApi.createFile(
            fullPath,
            getDesiredAccess(metaList),
            openFlag,
            169869312)) {
      for (RestoreMetaStream stream : metaList) {
        stream.restore(handle);
      }
    }
  }
}
