/*
 * Builds the objects used to read scanned Windows entries. For an item it decodes the basic-info
 * extra data into attributes and picks one path: encrypted files use DiskItemInput, cloud
 * placeholders with no local data are rejected, and all other files are read through a
 * backup-operator parser wrapped with meta streams. Links get a parser-backed link input. The stub
 * and rehydration methods pass straight through to stubControl and rehydrationInputFactory.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.disk.DiskItemInput;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.ItemRehydrationInput;
import com.jalvelio.scan.LinkInput;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNodeLink;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Win32InputFactory {

    private final StringResource strRes;

    private final BackupOperatorParserFactory parserFactory;

    private final Win32ItemStubControl stubControl;

    private final Win32ItemRehydrationInputFactory rehydrationInputFactory;

    private final DecoupledStreamProvider decoupledStreamProvider;

    private final boolean checkDiskSizeForUnsupportedCloudFiles;

    private final Logger logger;

    Win32InputFactory(
            StringResource strRes,
            BackupOperatorParserFactory parserFactory,
            Win32ItemStubControl stubControl,
            Win32ItemRehydrationInputFactory rehydrationInputFactory,
            DecoupledStreamProvider decoupledStreamProvider,
            boolean checkDiskSizeForUnsupportedCloudFiles) {

        this.strRes = strRes;
        this.parserFactory = parserFactory;
        this.stubControl = stubControl;
        this.rehydrationInputFactory = rehydrationInputFactory;
        this.decoupledStreamProvider = decoupledStreamProvider;
        this.checkDiskSizeForUnsupportedCloudFiles = checkDiskSizeForUnsupportedCloudFiles;
        this.logger = LoggerFactory.getLogger(Win32InputFactory.class);
    }

    ItemInput createInput(ScanItem item) throws IOException {

        // Win32DirectoryStream puts this entry on every ScanItem it creates; an item without it
        // fails here with NullPointerException.
        final ExtraData fileBasicInfo = Preconditions.checkNotNull(item.getExtra().get("WIN32_FILE_BASIC_INFO"));
        final BasicFileAttributeData attributeData = new BasicFileAttributeData(fileBasicInfo.getData());
        final FileAttributeSet attributeSet = new FileAttributeSet(attributeData.getFileAttributes());

        if (attributeSet.isEncrypted()) {
            // EFS-encrypted files: fall back to the ordinary disk-backed ItemInput implementation
            return new DiskItemInput(item, decoupledStreamProvider);
        }

        // This runs after the encryption test, so an encrypted placeholder still goes to
        // DiskItemInput and is not rejected.
        if (isUnsupportedCloudFile(item, attributeSet, checkDiskSizeForUnsupportedCloudFiles, parserFactory, logger)) {
            logger.debug("Unsupported cloud type: '{}' ({})", item, attributeSet);
            throw new Win32CloudFileFileSkippedException(strRes.getString("cloud.files.not.supported"));
        }

        // This parser is handed to the item input and is not closed here, unlike the one opened in
        // isCloudFile.
        final BackupOperatorParserToBackupItem parser = parserFactory.createParserToBackupItem(
                item.getPath(), item.getPhysicalPath());

        return new BackupOperatorItemInputWithMetaStreams(
                strRes,
                item.getPath(),
                parser,
                new InstantDataStubFactoryImpl(strRes, item.getSize(), attributeData.getLastWriteTime())
        );
    }

    /**
     * Empty files never count as unsupported, whatever their attributes, so no parser is opened
     * for them.
     */
    static boolean isUnsupportedCloudFile(
            ScanItem item, FileAttributeSet attributeSet, boolean checkDiskSize,
            BackupOperatorParserFactory parserFactory, Logger logger) {

        return (item.getSize() > 0) &&
                isCloudFile(attributeSet, item, checkDiskSize, parserFactory, logger);
    }

    private static boolean isCloudFile(
            FileAttributeSet attributeSet, ScanItem item, boolean checkDiskSize,
            BackupOperatorParserFactory parserFactory, Logger logger) {

        // A file with recall-on-data-access set but no reparse point is treated as a possible
        // cloud placeholder.
        final boolean isPotentiallyOneDrive = !attributeSet.isReparsePoint() && attributeSet.isRecallOnDataAccess();

        if (isPotentiallyOneDrive) {

            // With the size check on, a placeholder counts as cloud-only only when nothing is
            // allocated on disk: size 4096 with allocation 0 is rejected, while allocation 4096 is
            // backed up normally. With the check off, every such file is rejected.
            if (checkDiskSize) {

                try (BackupOperatorParserToBackupItem parser =
                             parserFactory.createParserToBackupItem(item.getPath(), item.getPhysicalPath())) {

                    final long sizeOnDisk = parser.readFileStandardInfo().getAllocationSize();

                    return sizeOnDisk <= 0L;

                } catch (IOException e) {

                    // A failed size read counts as not cloud, so the file goes on through the
                    // normal parser path.
                    logger.debug(
                            "Failed to read allocation size for '{}' ({}), marking as regular file and back to main flow",
                            item.getName(), e.getMessage());

                    return false;
                }
            }

            return true;
        }

        return false;
    }

    LinkInput createInput(ScanNodeLink link) throws IOException {

        final BackupOperatorParserToBackupNodeLink parser = parserFactory.createParserToBackupNodeLink(
                link.getPath(), link.getPhysicalPath());

        return new BackupOperatorLinkInput(strRes, link.getPath(), parser);
    }

    ItemRehydrationInput createItemRehydrationInput(String physicalPath) throws IOException {

        return rehydrationInputFactory.createRehydrationInput(physicalPath);
    }

    MountInput.StubResult getStub(ScanItem item) throws IOException {

        return stubControl.getStub(item);
    }

    long stub(String physicalPath, UUID accountId, long lastModified, Thumbprint thumbprint) throws IOException {

        return stubControl.stub(physicalPath, accountId, lastModified, thumbprint);
    }

    boolean isItemRehydrated(String physicalPath) throws IOException {

        return stubControl.isItemRehydrated(physicalPath);
    }
}
