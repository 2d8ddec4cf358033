/*
 * Turns the metadata entries of an ExtraMap into an ordered list of restore steps, each of which
 * reports the Windows access rights it needs and then writes one kind of metadata onto an already
 * open file handle. A Builder, obtained from builder, fat32RootNodeBuilder or a BuilderFactory,
 * collects flags and an ExtraMap; build looks up each known key through StreamFactory and creates
 * a stream for each one present. StreamFactory's inner classes share its disk API, string resource
 * and security flag. The security, reparse, extended-attribute and object-id streams send a stream
 * header plus the stored bytes through a BackupWriteContext, while basic file info goes through
 * setFileInformationByHandle.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.errors.win32.Win32Errors;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talrotro.common.win32.Win32TimeUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Each instance restores one kind of metadata onto a handle that was opened with at least the
 * access getDesiredAccess reports.
 */
interface RestoreMetaStream {
    /**
     * Gets the windows desired access required by {@link #restore(SafeFileHandle)}
     *
     * @return Value to be passed in as desired access to {@code CreateFile/OpenFile}
     */
    int getDesiredAccess();

    /**
     * Writes this stream's metadata through the given handle; failures surface as IOException.
     */
    void restore(SafeFileHandle handle) throws IOException;

    /**
     * Holds the disk API, string resource and security flag that its non-static inner stream
     * classes read from the enclosing instance.
     */
    class StreamFactory {
        private final StringResource strRes;
        private final Win32DiskApi diskApi;
        private final boolean processSecurity;

        /**
         * Private, so instances come only from builder and fat32RootNodeBuilder.
         */
        private StreamFactory(StringResource strRes, Win32DiskApi diskApi, boolean processSecurity) {
            this.strRes = strRes;
            this.diskApi = diskApi;
            this.processSecurity = processSecurity;
        }

        /**
         * Keyed by ExtraMap entry name; Builder looks these keys up for stored basic info and
         * falls back to a default when none is found.
         */
        ImmutableMap<String, MetaStreamFactory> basicMetaFactories() {
            return ImmutableMap.<String, MetaStreamFactory>builder()
                    .put("WIN32_FILE_BASIC_INFO", RestoreBasicFileInfoMetaStream::new)
                    .build();
        }

        /**
         * ImmutableMap keeps insertion order, so build emits security, reparse, extended-attribute
         * and object-id streams in this order when all are present.
         */
        ImmutableMap<String, MetaStreamFactory> extraMetaFactories() {
            return ImmutableMap.<String, MetaStreamFactory>builder()
                    .put("WIN32_SECURITY_DESCRIPTOR", RestoreSecurityDescriptorMetaStream::new)
                    .put("WIN32_REPARSE_POINT", RestoreReparsePointMetaStream::new)
                    .put("WIN32_EA_DATA", RestoreExtendedAttributesMetaStream::new)
                    .put("WIN32_OBJECT_ID", RestoreObjectIdMetaStream::new)
                    .build();
        }

        /**
         * Wraps the given basic info bytes in a stream; the Builder's default suppliers call it.
         */
        RestoreBasicFileInfoMetaStream basicFileInfo(ExtraData data) {
            return new RestoreBasicFileInfoMetaStream(data);
        }

        private class RestoreSecurityDescriptorMetaStream implements RestoreMetaStream {
            private final ExtraData data;

            RestoreSecurityDescriptorMetaStream(ExtraData data) {
                this.data = data;
            }

            @Override
            public int getDesiredAccess() {
                // Writing the DACL and the owner needs these two rights; the SACL part also needs
                // ACCESS_SYSTEM_SECURITY, which is requested only when processSecurity is set.
                int desiredAccess = Win32Constants.WRITE_DAC | Win32Constants.WRITE_OWNER;
                if (processSecurity) {
                    desiredAccess |= Win32Constants.ACCESS_SYSTEM_SECURITY;
                }
                return desiredAccess;
            }

            @Override
            public void restore(SafeFileHandle handle) throws IOException {
                byte[] content = data.getData();
                // The header declares an unnamed security stream whose size equals the stored
                // bytes, so the header and the content written next form one complete stream for
                // BackupWriteContext.
                Win32StreamId id = new Win32StreamId(Win32StreamId.BACKUP_SECURITY_DATA, Win32StreamAttributeSet.STREAM_CONTAINS_SECURITY, content.length, new byte[0], 0);
                byte[] header = id.toBytes();
                try (BackupWriteContext backupWriteContext = new BackupWriteContext(diskApi, handle, true, strRes)) {
                    backupWriteContext.write(header, 0, header.length);
                    backupWriteContext.write(content, 0, content.length);
                }
            }
        }

        private class RestoreReparsePointMetaStream implements RestoreMetaStream {
            private final ExtraData data;

            RestoreReparsePointMetaStream(ExtraData data) {
                this.data = data;
            }

            @Override
            public int getDesiredAccess() {
                return Win32Constants.FILE_WRITE_ATTRIBUTES;
            }

            @Override
            public void restore(SafeFileHandle handle) throws IOException {
                byte[] content = data.getData();
                ReparseData reparseData = new ReparseData(content);

                // volume mount points are not restored
                if (ReparseDataHelper.isMountPoint(reparseData)) {
                    return;
                }
                // Other reparse data is written as one unnamed stream, like the security stream,
                // but with STREAM_NORMAL_ATTRIBUTE and false as the context's third argument.
                Win32StreamId id = new Win32StreamId(Win32StreamId.BACKUP_REPARSE_DATA, Win32StreamAttributeSet.STREAM_NORMAL_ATTRIBUTE, content.length, new byte[0], 0);
                byte[] header = id.toBytes();
                try (BackupWriteContext backupWriteContext = new BackupWriteContext(diskApi, handle, false, strRes)) {
                    backupWriteContext.write(header, 0, header.length);
                    backupWriteContext.write(content, 0, content.length);
                }
            }
        }

        private class RestoreExtendedAttributesMetaStream implements RestoreMetaStream {
            private final ExtraData data;

            RestoreExtendedAttributesMetaStream(ExtraData data) {
                this.data = data;
            }

            @Override
            public int getDesiredAccess() {
                return Win32Constants.FILE_WRITE_EA;
            }

            @Override
            public void restore(SafeFileHandle handle) throws IOException {
                byte[] content = data.getData();
                Win32StreamId id = new Win32StreamId(Win32StreamId.BACKUP_EA_DATA, Win32StreamAttributeSet.STREAM_NORMAL_ATTRIBUTE, content.length, new byte[0], 0);
                byte[] header = id.toBytes();
                try (BackupWriteContext backupWriteContext = new BackupWriteContext(diskApi, handle, true, strRes)) {
                    backupWriteContext.write(header, 0, header.length);
                    backupWriteContext.write(content, 0, content.length);
                }
            }
        }

        private class RestoreObjectIdMetaStream implements RestoreMetaStream {
            private final ExtraData data;

            RestoreObjectIdMetaStream(ExtraData data) {
                this.data = data;
            }

            @Override
            public int getDesiredAccess() {
                return Win32Constants.FILE_WRITE_ATTRIBUTES;
            }

            @Override
            public void restore(SafeFileHandle handle) throws IOException {
                byte[] content = data.getData();
                Win32StreamId id = new Win32StreamId(Win32StreamId.BACKUP_OBJECT_ID, Win32StreamAttributeSet.STREAM_NORMAL_ATTRIBUTE, content.length, new byte[0], 0);
                byte[] header = id.toBytes();
                try (BackupWriteContext backupWriteContext = new BackupWriteContext(diskApi, handle, true, strRes)) {
                    backupWriteContext.write(header, 0, header.length);
                    backupWriteContext.write(content, 0, content.length);
                }
            }
        }

        private class RestoreBasicFileInfoMetaStream implements RestoreMetaStream {
            private final ExtraData data;

            RestoreBasicFileInfoMetaStream(ExtraData data) {
                this.data = data;
            }

            @Override
            public int getDesiredAccess() {
                return Win32Constants.FILE_WRITE_ATTRIBUTES;
            }

            @Override
            public void restore(SafeFileHandle handle) throws IOException {
                byte[] content = data.getData();
                // Applies the stored FILE_BASIC_INFO bytes as given; a nonzero return is a Win32
                // error code, turned into an IOException that names the file.
                int error = diskApi.setFileInformationByHandle(handle.getHandle(), Win32Constants.FileBasicInfo, content);
                if (error != 0) {
                    throw Win32Errors.interpretIoError(strRes,
                        strRes.getString("setting.basic.file.information.failed"),
                        handle.getFileName(),
                        error
                    );
                }
            }
        }

        @FunctionalInterface
        interface MetaStreamFactory {
            RestoreMetaStream create(ExtraData data);
        }

        /**
         * Requests DELETE access and writes nothing, so adding it to the list changes only the
         * access asked for.
         */
        private static class DeleteAccessRequiredStream implements RestoreMetaStream {
            @Override
            public int getDesiredAccess() {
                return Win32Constants.DELETE;
            }

            @Override
            public void restore(SafeFileHandle handle) throws IOException {
            }
        }
    }

    static Builder builder(StringResource strRes, Win32DiskApi diskApi, boolean processSecurity) {
        return new Builder(new StreamFactory(strRes, diskApi, processSecurity));
    }

    /**
     * Overriding build resets includeBasic to false just before building, so an earlier
     * includeBasic(true) is ignored and no basic info stream is made for the root.
     */
    static Builder fat32RootNodeBuilder(StringResource strRes, Win32DiskApi diskApi, boolean processSecurity) {
        return new Builder(new StreamFactory(strRes, diskApi, processSecurity)) {
            @Override
            List<RestoreMetaStream> build() {
                includeBasic(false);
                return super.build();
            }
        };
    }

    /**
     * All flags start false, so with only an extraMap set, build returns an empty list.
     */
    class Builder {
        private final StreamFactory streamFactory;
        private ExtraMap extraMap;
        private boolean includeExtra = false;
        private boolean includeBasic = false;
        private boolean deleteAccessRequired = false;
        /**
         * Null until defaultItemBasicFileInfo or defaultNodeBasicFileInfo is called; a later call
         * replaces an earlier one.
         */
        private Supplier<StreamFactory.RestoreBasicFileInfoMetaStream> defaultBasicFileInfoMetaStreamSupplier = null;

        Builder(StreamFactory streamFactory) {
            this.streamFactory = streamFactory;
        }

        Builder extraMap(ExtraMap extraMap) {
            this.extraMap = extraMap;
            return this;
        }

        Builder includeBasic(boolean includeBasic) {
            this.includeBasic = includeBasic;
            return this;
        }

        Builder includeExtra(boolean includeExtra) {
            this.includeExtra = includeExtra;
            return this;
        }

        Builder deleteAccess(boolean deleteAccessRequired) {
            this.deleteAccessRequired = deleteAccessRequired;
            return this;
        }

        Builder defaultItemBasicFileInfo(long lastModified) {
            // The lambda captures lastModified; the default ExtraData is built only if build finds
            // no stored basic info.
            defaultBasicFileInfoMetaStreamSupplier = () -> streamFactory.basicFileInfo(DefaultBasicInfoFunction.FILE.create(lastModified));
            return this;
        }

        Builder defaultNodeBasicFileInfo(long lastModified) {
            defaultBasicFileInfoMetaStreamSupplier = () -> streamFactory.basicFileInfo(DefaultBasicInfoFunction.DIRECTORY.create(lastModified));
            return this;
        }

        List<RestoreMetaStream> build() {
            // extraMap is required even when every include flag is false; a default supplier is
            // required whenever basic info is included, even if the map holds its own basic info.
            Preconditions.checkState(extraMap != null, "extraMap required");
            Preconditions.checkState(!includeBasic || defaultBasicFileInfoMetaStreamSupplier != null, "default basic info meta stream supplier");
            ImmutableList.Builder<RestoreMetaStream> builder = ImmutableList.builder();

            if (includeExtra) {
                // A fresh factory map is built on each call; keys missing from extraMap are
                // skipped, so the list holds only metadata that was stored.
                for (Map.Entry<String, StreamFactory.MetaStreamFactory> e : streamFactory.extraMetaFactories().entrySet()) {
                    ExtraData data = extraMap.get(e.getKey());
                    if (data != null) {
                        StreamFactory.MetaStreamFactory factory = e.getValue();
                        builder.add(factory.create(data));
                    }
                }
            }

            if (includeBasic) {
                // Example: an extraMap holding WIN32_FILE_BASIC_INFO adds that stream and leaves
                // defaultNeeded false; without that entry, the supplier's FILE or DIRECTORY
                // default is added instead.
                boolean defaultNeeded = true;
                for (Map.Entry<String, StreamFactory.MetaStreamFactory> e : streamFactory.basicMetaFactories().entrySet()) {
                    ExtraData data = extraMap.get(e.getKey());
                    if (data != null) {
                        StreamFactory.MetaStreamFactory factory = e.getValue();
                        builder.add(factory.create(data));
                        defaultNeeded = false;
                    }
                }
                if (defaultNeeded) {
                    builder.add(defaultBasicFileInfoMetaStreamSupplier.get());
                }
            }

            if (deleteAccessRequired) {
                builder.add(new StreamFactory.DeleteAccessRequiredStream());
            }

            // The resulting order is extra streams, then basic info, then the delete-access
            // marker, and ImmutableList keeps that order.
            return builder.build();
        }

        /**
         * FILE sets the normal attribute and DIRECTORY sets the directory attribute in the default
         * basic info.
         */
        private enum DefaultBasicInfoFunction {
            FILE(BasicFileAttributeData.FILE_ATTRIBUTE_NORMAL),
            DIRECTORY(BasicFileAttributeData.FILE_ATTRIBUTE_DIRECTORY);
            private final int attributes;

            DefaultBasicInfoFunction(int attributes) {
                this.attributes = attributes;
            }

            /**
             * Lays out FILE_BASIC_INFO as four 8-byte FILETIME fields followed by a 4-byte
             * attribute word, 36 bytes in all; creation, access and change times stay zero, which
             * SetFileInformationByHandle treats as leaving them unchanged.
             */
            ExtraData create(long lastModified) {
                byte[] bytes = new byte[FileBasicInformation.SIZE_IN_BYTES];
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                buffer.order(ByteOrder.LITTLE_ENDIAN);

                buffer.putLong(0); // FILETIME CreationTime;
                buffer.putLong(0); // FILETIME LastAccessTime;
                // Java milliseconds since 1970 become a FILETIME count of 100-nanosecond ticks
                // since 1601.
                buffer.putLong(Win32TimeUtils.javaTimeToWindowsFileTime(lastModified)); // FILETIME LastWriteTime;
                buffer.putLong(0); // FILETIME ChangeTime;
                buffer.putInt(attributes); // DWORD  FileAttributes;

                return ExtraData.of(bytes);
            }
        }
    }

    /**
     * Chooses a Builder for each output node, so filesystem-specific rules can depend on the path.
     */
    interface BuilderFactory {
        Builder builderForNode(TreePath outputPath, StringResource strRes, Win32DiskApi diskApi, boolean processSecurity);
    }

    /**
     * Ignores the output path and returns a plain builder for every node.
     */
    static BuilderFactory defaultBuilderFactory() {
        return new BuilderFactory() {
            @Override
            public Builder builderForNode(TreePath outputPath, StringResource strRes, Win32DiskApi diskApi, boolean processSecurity) {
                return RestoreMetaStream.builder(strRes, diskApi, processSecurity);
            }
        };
    }

    static BuilderFactory fat32BuilderFactory() {
        return new BuilderFactory() {
            @Override
            public Builder builderForNode(TreePath outputPath, StringResource strRes, Win32DiskApi diskApi, boolean processSecurity) {
                if (isRoot(outputPath)) {
                    return RestoreMetaStream.fat32RootNodeBuilder(strRes, diskApi, processSecurity);
                }
                return RestoreMetaStream.builder(strRes, diskApi, processSecurity);
            }

            // A path with zero elements is the root; every other path gets the plain builder.
            boolean isRoot(TreePath path) {
                return path.getElementCount() == 0;
            }
        };
    }
}
