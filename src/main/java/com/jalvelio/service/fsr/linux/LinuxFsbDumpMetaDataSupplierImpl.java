/*
 * Collects the metadata items stored with a Linux FSB dump: a system model, EFI variables, an LVM
 * dump, and raw copies of /etc/fstab and /proc/self/mountinfo. The helper suppliers are built once
 * in the constructor and kept for the object's life; the system model supplier is given the EFI
 * boot flag read at that point and a btrfs filesystem supplier. The Spring constructor assembles
 * that btrfs supplier from the shared data directory, while the second constructor accepts one
 * directly.
 */
package com.jalvelio.service.fsr.linux;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.service.fsr.linux.meta.BtrfsCommand;
import com.jalvelio.service.fsr.linux.meta.BtrfsException;
import com.jalvelio.service.fsr.linux.meta.BtrfsFilesystemSupplier;
import com.jalvelio.service.fsr.linux.meta.BtrfsMounter;
import com.jalvelio.service.fsr.linux.meta.BtrfsMountpointLocator;
import com.jalvelio.service.fsr.linux.meta.EfiMetaDataSupplier;
import com.jalvelio.service.fsr.linux.meta.SystemModelMetaDataSupplier;
import com.jalvelio.shared.startup.SharedProgramDataDirectoryLocation;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LinuxFsbDumpMetaDataSupplierImpl implements LinuxFsbDumpMetaDataSupplier {

    private static final Logger log = LoggerFactory.getLogger(LinuxFsbDumpMetaDataSupplierImpl.class);

    private final Lvm lvm;
    private final EfiMetaDataSupplier efiMetaDataSupplier;
    private final SystemModelMetaDataSupplier systemMetaDataSupplier;
    private final TreePathFactory treePathFactory;
    private final FileService fileService;
    private final StringResource strRes;

    @Autowired
    LinuxFsbDumpMetaDataSupplierImpl(StringResource strRes, TreePathFactory treePathFactory, ObjectMapper objectMapper, FileService fileService, SharedProgramDataDirectoryLocation dataDir) {
        // The btrfs supplier is built in a static helper because arguments to an explicit
        // this(...) call cannot use instance methods.
        this(strRes, treePathFactory, objectMapper, fileService, getBtrfsFilesystemSupplier(strRes, fileService, dataDir));
    }

    @VisibleForTesting
    LinuxFsbDumpMetaDataSupplierImpl(StringResource strRes, TreePathFactory treePathFactory, ObjectMapper objectMapper, FileService fileService, BtrfsFilesystemSupplier btrfsFilesystemSupplier) {

        this.strRes = strRes;

        lvm = new Lvm(fileService, treePathFactory, strRes);
        efiMetaDataSupplier = new EfiMetaDataSupplier(fileService, treePathFactory, strRes);
        // The EFI supplier must already exist here, since its isEfiBoot result is read once and
        // passed in, fixing the flag for this instance.
        systemMetaDataSupplier = new SystemModelMetaDataSupplier(efiMetaDataSupplier.isEfiBoot(), strRes, objectMapper, treePathFactory, btrfsFilesystemSupplier);
        this.treePathFactory = treePathFactory;
        this.fileService = fileService;
    }

    @Override
    public List<MetaDataItem> getFsbDumpMetaData(CancellationToken cancellationToken) {

        // Items are appended in a fixed order: system model if present, EFI variables, LVM output,
        // fstab, then mountinfo; an unreadable file is simply left out.
        List<MetaDataItem> metaDataItems = new ArrayList<>();

        systemMetaDataSupplier.getSystemModelMetaData().ifPresent(metaDataItems::add);
        metaDataItems.addAll(efiMetaDataSupplier.dumpVariables(cancellationToken));
        metaDataItems.addAll(lvm.dump(cancellationToken));

        getFile("/etc/fstab", treePathFactory.create("linux_fsb", "fstab")).ifPresent(metaDataItems::add);
        getFile("/proc/self/mountinfo", treePathFactory.create("linux_fsb", "mountinfo")).ifPresent(metaDataItems::add);

        return metaDataItems;
    }

    /**
     * Reads the whole file into one item at targetPath; an IOException is logged and yields empty
     * so the rest of the dump still proceeds, while other exceptions propagate.
     */
    private Optional<MetaDataItem> getFile(String localPath, TreePath targetPath) {
        try {
            byte[] data = fileService.readAllBytes(Paths.get(localPath));
            return Optional.of(new MetaDataItem(targetPath, data));
        } catch (IOException ex) {
            log.error(strRes.format("fsb.unable.to.read.file.0", localPath), ex);
            return Optional.empty();
        }
    }

    private static BtrfsFilesystemSupplier getBtrfsFilesystemSupplier(StringResource strRes, FileService fileService, SharedProgramDataDirectoryLocation dataDir) {
        return BtrfsFilesystemSupplier.getInstance(strRes, getBtrfsCommand(strRes), BtrfsMounter.getFactory(dataDir, fileService), BtrfsMountpointLocator.getInstance());
    }

    /**
     * A command reported as unavailable is still returned, with only a debug log; only a
     * BtrfsException from creation switches to the none instance, so construction does not fail on
     * btrfs problems.
     */
    private static BtrfsCommand getBtrfsCommand(StringResource strRes) {
        try {
            BtrfsCommand cmd = BtrfsCommand.getInstance();
            if (!cmd.isAvailable()) {
                log.debug("btrfs not found");
            }
            return cmd;
        } catch (BtrfsException ex) {
            log.error(strRes.getString("fsb.btrfs.command.failed"), ex);
            return BtrfsCommand.getNoneInstance();
        }
    }
}
