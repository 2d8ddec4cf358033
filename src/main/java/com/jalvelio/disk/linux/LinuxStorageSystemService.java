/*
 * Builds the Linux storage system from the injected metadata readers and writers. The constructor
 * creates one tree path factory and one mount point finder, and every storage system built here
 * shares them. Each getStorageSystem call then builds a new mount input factory, a new stat
 * provider and a new mount output factory, and passes them to LinuxStorageSystem. On the output
 * side, file system operations go to NativeFileSystemUtil, which applies restored timestamps,
 * modes, owners, device nodes and FIFOs.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.stream.DecoupledIOSettings;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.unix.UnixContainerMetaReader;
import com.jalvelio.disk.unix.UnixItemMetaReader;
import com.jalvelio.disk.unix.UnixItemMetaReaderFactory;
import com.jalvelio.disk.unix.UnixMountInputFactory;
import com.jalvelio.disk.unix.output.FilesystemOps;
import com.jalvelio.disk.unix.output.UnixContainerMetaWriter;
import com.jalvelio.disk.unix.output.UnixItemMetaWriter;
import com.jalvelio.disk.unix.output.UnixMountOutputFactory;
import com.jalvelio.settings.SettingStore;
import com.talrotro.linux.system.NativeFileSystemUtil;
import com.talrotro.shared.linux.system.DeviceNumber;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LinuxStorageSystemService implements StorageSystemService {

    private final TreePathFactory treePathFactory;
    private final List<UnixContainerMetaReader> containerMetaReaders;
    private final List<UnixItemMetaReader> itemMetaReaders;
    /**
     * The injected readers and writers are kept as given. The reader factories are turned into
     * readers again on each getStorageSystem call.
     */
    private final List<UnixItemMetaReaderFactory> itemMetaReaderFactories;
    private final List<UnixContainerMetaWriter> containerMetaWriters;
    private final List<UnixItemMetaWriter> itemMetaWriters;
    private final StringResource strRes;
    private final FileService fileService = FileService.INSTANCE;
    private final DecoupledIOSettings decoupledIOSettings;
    private final LinuxMountPointFinder mountPointFinder;

    LinuxStorageSystemService(
            DecoupledIOSettings decoupledIOSettings,
            List<UnixContainerMetaReader> containerMetaReaders,
            List<UnixItemMetaReader> itemMetaReaders,
            List<UnixItemMetaReaderFactory> itemMetaReaderFactories,
            List<UnixContainerMetaWriter> containerMetaWriters,
            List<UnixItemMetaWriter> itemMetaWriters,
            StringResource strRes
    ) {
        this.decoupledIOSettings = decoupledIOSettings;
        this.containerMetaReaders = containerMetaReaders;
        this.itemMetaReaders = itemMetaReaders;
        this.itemMetaReaderFactories = itemMetaReaderFactories;
        this.containerMetaWriters = containerMetaWriters;
        this.itemMetaWriters = itemMetaWriters;
        this.strRes = strRes;
        // Created once, so the finder and every storage system built by this service use the same
        // tree path factory instance.
        this.treePathFactory = new TreePathFactory(true);
        mountPointFinder = new LinuxMountPointFinder(fileService, treePathFactory, strRes);
    }

    @Override
    public String getName() {
        return "linux";
    }

    @Override
    public TreePathFactory getTreePathFactory() {
        return this.treePathFactory;
    }

    @Override
    public synchronized StorageSystem getStorageSystem(SettingStore settingStore) {
        // Delegates with no fake volume roots. Both overloads synchronize on this service, so
        // concurrent callers build their storage systems one at a time.
        return getStorageSystem(settingStore, null);
    }

    @SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
    @Override
    public synchronized StorageSystem getStorageSystem(
            SettingStore settingStore,
            Collection<TreePath> fakeVolumeRoots
    ) {
        // The reader list is rebuilt on every call, so each reader factory runs again. For
        // example, the swap reader factory lists the active swap spaces anew each time.
        UnixMountInputFactory mountInputFactory =
                new UnixMountInputFactory(getItemMetaReaders(), LinuxItemInput::new, strRes);
        mountInputFactory.setDecoupledIOSettings(decoupledIOSettings);
        // The same stat provider instance goes to both the output factory and the storage system.
        StatProvider statProvider = new StatProvider();
        MountOutputFactory mountOutputFactory = new UnixMountOutputFactory(
                fileService,
                createFilesystemOps(),
                statProvider,
                containerMetaWriters,
                itemMetaWriters
        );

        return new LinuxStorageSystem(
                treePathFactory,
                fileService,
                statProvider,
                mountPointFinder,
                true,
                mountInputFactory,
                mountOutputFactory,
                fakeVolumeRoots,
                containerMetaReaders,
                strRes
        );
    }

    private List<UnixItemMetaReader> getItemMetaReaders() {
        // The injected readers are copied first, so adding factory-made readers never changes the
        // field's list. In the result, injected readers come before factory-made ones.
        List<UnixItemMetaReader> readers = new ArrayList<>(this.itemMetaReaders);
        for (UnixItemMetaReaderFactory factory : this.itemMetaReaderFactories) {
            readers.add(factory.create());
        }
        return readers;
    }

    private FilesystemOps createFilesystemOps() {
        // Setting the modification time and changing the owner both pass NOFOLLOW_LINKS, so on a
        // symbolic link they change the link itself, not its target.
        return new FilesystemOps() {

            @Override
            public void setLastModified(Path path, long lastModifiedMs) throws IOException {
                NativeFileSystemUtil.setLastModified(
                        path,
                        lastModifiedMs,
                        new LinkOption[] {LinkOption.NOFOLLOW_LINKS}
                );
            }

            @Override
            public void chmod(Path path, int flag) throws IOException {
                // Keeps only the low twelve mode bits (permissions plus setuid, setgid and sticky)
                // and drops the file type bits. For example, 0100644 becomes 0644.
                NativeFileSystemUtil.chmod(path, flag & 07777);
            }

            @Override
            public void chown(Path path, int uid, int gid) throws IOException {
                NativeFileSystemUtil.chown(
                        path,
                        uid,
                        gid,
                        new LinkOption[] {LinkOption.NOFOLLOW_LINKS}
                );
            }

            @Override
            public void mknodBlock(
                    Path path,
                    int modeWithoutType,
                    int major,
                    int minor
            ) throws IOException {
                // Major and minor are combined into one DeviceNumber for the native call. The mode
                // is passed without file type bits, and the node type follows from which mknod
                // method is called.
                NativeFileSystemUtil.mknodBlock(
                        path,
                        modeWithoutType,
                        new DeviceNumber(major, minor)
                );
            }

            @Override
            public void mknodCharacter(
                    Path path,
                    int modeWithoutType,
                    int major,
                    int minor
            ) throws IOException {
                NativeFileSystemUtil.mknodCharacter(
                        path,
                        modeWithoutType,
                        new DeviceNumber(major, minor)
                );
            }

            @Override
            public void mkfifo(Path path, int modeWithoutType) throws IOException {
                NativeFileSystemUtil.mkfifo(path, modeWithoutType);
            }
        };
    }
}
