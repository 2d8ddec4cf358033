/*
 * Opens Win32 files for backup work and gives each caller a parser limited to one task:
 * identifying an entry or reparse point, backing up a node link, traversing a directory, or
 * backing up an item's streams. Every parser is a BackupOperatorParserImpl wrapped in
 * MemoizeBackupOperatorParser, and some get a further SparseBackupOperatorParser wrapper; the
 * constructor settings apply to all of them. For a full item, createParserToBackupItem first
 * probes the reparse stream through handleReparsePoint. That step decides whether reparse data or
 * file content is backed up, may record reparse identifiers as meta streams, and may yield a stub,
 * and the file may then be reopened. SafeInitializer closes the open parser if any step throws.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ItemMetaStream;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupOperatorParserFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupOperatorParserFactory.class);

    private final Win32DiskApi diskApi;
    private final StringResource strRes;
    /**
     * When true, createSimpleParser widens every parser's access with withSystemSecurity(), and
     * the impl passes that choice on to its read contexts.
     */
    private final boolean processSecurity;
    private final boolean fileMarkedOfflineSkipped;
    /**
     * Used twice per item: to detect a stub inside third-party reparse data, and to supply the
     * stream selector when a stub was found.
     */
    private final Win32ItemStubInput stubInput;
    private final BackupReparseDataSupport backupReparseDataSupport;
    private final boolean useLegacyTraversal;

    public BackupOperatorParserFactory(
            Win32DiskApi diskApi,
            StringResource strRes, boolean processSecurity,
            boolean fileMarkedOfflineSkipped,
            Win32ItemStubInput stubInput, BackupReparseDataSupport backupReparseDataSupport,
            boolean useLegacyTraversal) {

        this.diskApi = diskApi;
        this.strRes = strRes;
        this.processSecurity = processSecurity;
        this.fileMarkedOfflineSkipped = fileMarkedOfflineSkipped;
        this.stubInput = stubInput;
        this.backupReparseDataSupport = backupReparseDataSupport;
        this.useLegacyTraversal = useLegacyTraversal;
    }

    /**
     * Opened with ReadAttributes and the open-reparse-point flag, and, like the two methods below,
     * returned as the memoized simple parser without the sparse wrapper.
     */
    BackupOperatorParserToIdentifyEntry createParserToIdentifyEntry(TreePath path, String physicalPath) throws IOException {

        return createSimpleParser(path, physicalPath, BasicFileAccess.ReadAttributes, true);
    }

    BackupOperatorParserToIdentifyReparseItem createParserToIdentifyReparseItem(TreePath path, String physicalPath) throws IOException {

        return createSimpleParser(path, physicalPath, BasicFileAccess.ReadAttributes, true);
    }

    BackupOperatorParserToIdentifyReparseNode createParserToIdentifyReparseNode(TreePath path, String physicalPath) throws IOException {

        return createSimpleParser(path, physicalPath, BasicFileAccess.ReadAttributes, true);
    }

    /**
     * Unlike the identify methods, the link parser gets the sparse wrapper, still with
     * ReadAttributes access and the reparse point itself opened.
     */
    BackupOperatorParserToBackupNodeLink createParserToBackupNodeLink(TreePath path, String physicalPath) throws IOException {

        return createSparseParser(path, physicalPath, BasicFileAccess.ReadAttributes, true);
    }

    /**
     * Directory traversal opens with ReadData and without the open-reparse-point flag, and passes
     * this factory on so that the traversal can create parsers for its children.
     */
    BackupOperatorParserToTraverseContainer createParserToTraverseContainer(TreePath path, String physicalPath) throws IOException {

        BackupOperatorParser simpleParser = createSparseParser(path, physicalPath, BasicFileAccess.ReadData, false);

        return new BackupOperatorParserToTraverseContainer(
                diskApi,
                simpleParser,
                this,
                path,
                fileMarkedOfflineSkipped,
                useLegacyTraversal);
    }

    /**
     * Builds the simple parser before wrapping it, so if opening throws, nothing is wrapped and
     * the IOException propagates.
     */
    private BackupOperatorParser createSparseParser(TreePath path, String physicalPath,
            FileAccess access,
            boolean openReparsePoint) throws IOException {

        BackupOperatorParser innerParser = createSimpleParser(
                path, physicalPath, access, openReparsePoint);

        return new SparseBackupOperatorParser(innerParser);
    }

    /**
     * The handle is opened inside the BackupOperatorParserImpl constructor, so an IOException here
     * means that no parser exists to close. The exclusion rule is a method reference, so
     * backupReparseDataSupport is consulted at each isReparsePointSkipped call.
     */
    private BackupOperatorParser createSimpleParser(TreePath path, String physicalPath, FileAccess access,
            boolean openReparsePoint) throws IOException {

        return new MemoizeBackupOperatorParser(
                new BackupOperatorParserImpl(
                diskApi,
                strRes, path, physicalPath,
                processSecurity ? access.withSystemSecurity() : access,
                openReparsePoint, backupReparseDataSupport::isReparsePointExcluded));
    }

    /**
     * The file is first opened with ReadData and the open-reparse-point flag so that its reparse
     * stream can be inspected. Until detach, SafeInitializer owns the open parser, so an exception
     * at any earlier step closes it.
     */
    BackupOperatorParserToBackupItem createParserToBackupItem(TreePath path, String physicalPath) throws IOException {

        BackupOperatorParser simpleParser = createSimpleParser(path, physicalPath, BasicFileAccess.ReadData, true);

        try (SafeInitializer initializer = new SafeInitializer(simpleParser)) {

            ImmutableList.Builder<ItemMetaStream> streams = ImmutableList.builder();

            ReparsePointResult reparsePointResult = handleReparsePoint(path, simpleParser, streams);

            // For file content, the reparse-point handle is closed and the file is reopened
            // without the open-reparse-point flag; if reopening throws, the initializer holds
            // nothing. For example, a Microsoft tag that backupMicrosoftReparseData declines
            // reaches this point after its 8-byte identifier was added to streams.
            if (reparsePointResult.isBackupFileContent()) {
                simpleParser = initializer.replace(() ->
                        createSimpleParser(path, physicalPath, BasicFileAccess.ReadData, false));
            }

            // Read from whichever handle is now current, so after a reopen it describes the file
            // as opened without the reparse flag.
            FileBasicInformation basicInfo = simpleParser.readFileBasicInfo();

            // Added after handleReparsePoint, so any reparse identifier stream comes before this
            // one in the built list.
            streams.add(ItemMetaStream.constant("WIN32_FILE_BASIC_INFO", basicInfo.toExtraData()));

            Optional<InstantDataStubInfo> stubOptional = reparsePointResult.getStubOptional();

            BackupOperatorParser sparseParser = new SparseBackupOperatorParser(simpleParser);

            // From here the returned object owns the parser; without detach, the try block's close
            // would close the handle being returned.
            initializer.detach();

            // Only a detected stub enables the stub stream selector; otherwise
            // StreamSelector.FALSE is passed.
            return new BackupOperatorParserToBackupItem(sparseParser,
                    stubOptional.isPresent() ? stubInput.getStubStreamSelector() : Win32ItemStubInput.StreamSelector.FALSE,
                    stubOptional,
                    streams.build());
        }
    }

    /**
     * Non-reparse files return BACKUP_REPARSE_DATA at once, which keeps the caller on its current
     * handle. Microsoft tags are decided by backupMicrosoftReparseData. Other tags first try stub
     * detection and then backupThirdPartyReparseData. Whenever reparse data is not backed up, the
     * tag header is kept as a meta stream.
     */
    private ReparsePointResult handleReparsePoint(TreePath path, BackupOperatorParser parser,
            ImmutableList.Builder<ItemMetaStream> streams) throws IOException {

        FileBasicInformation basicInfo = parser.readFileBasicInfo();
        FileAttributeSet fileAttributeSet = new FileAttributeSet(basicInfo.getFileAttributes());

        if (!fileAttributeSet.isReparsePoint()) {
            return ReparsePointResult.BACKUP_REPARSE_DATA;
        }
        byte[] data = new byte[280];

        int read = readReparseId(parser, data);

        // Both a missing stream (0) and an empty one (-1) are logged and treated as file content.
        // The attributes are printed as unsigned hex: an attribute value of -1 prints as ffffffff
        // instead of a sign-extended 16-digit value.
        if (read <= 0) {
            String state = read == 0 ? "missing" : "empty";
            String fileAttributeHex = Long.toHexString(Integer.toUnsignedLong(fileAttributeSet.getAttributes()));
            LOGGER.warn(strRes.format("empty.reparse.data.0.1.2",
                    new Object[]{path.getFullPath(File.separator), state, fileAttributeHex}));
            return ReparsePointResult.BACKUP_FILE_CONTENT;
        }

        ReparseData reparseData = new ReparseData(data);
        ReparseTag tag = reparseData.getReparseTag();

        // Microsoft reparse data carries an 8-byte header, third-party data a 24-byte header including a GUID
        if (tag.isMicrosoft()) {
            // Throws IllegalStateException when fewer than 8 bytes arrived, so the copy below
            // never takes unread bytes as header.
            Preconditions.checkState(read >= 8, "invalid microsoft reparse data");

            if (backupReparseDataSupport.backupMicrosoftReparseData(tag)) {
                return ReparsePointResult.BACKUP_REPARSE_DATA;
            }
            // Only the 8-byte header is kept, as a meta stream, when the reparse data itself is
            // not backed up.
            streams.add(ItemMetaStream.constant("WIN32_REPARSE_ID_MICROSOFT",
                    ExtraData.of(Arrays.copyOfRange(data, 0, 8))));
            return ReparsePointResult.BACKUP_FILE_CONTENT;
        }

        // Same guard for the 24-byte third-party header, checked before the stub lookup reads the
        // buffer.
        Preconditions.checkState(read >= 24, "invalid 3rd party reparse data");

        // A stub found in the reparse data takes priority over the third-party decision and keeps
        // backupFileContent false, so the reparse-point handle stays in use.
        Optional<InstantDataStubInfo> stubOptional = stubInput.getStubFromReparseData(data, read);

        if (stubOptional.isPresent()) {
            return new ReparsePointResult(stubOptional.get());
        }

        if (backupReparseDataSupport.backupThirdPartyReparseData(tag, reparseData.getReparseGuid())) {
            return ReparsePointResult.BACKUP_REPARSE_DATA;
        }
        streams.add(ItemMetaStream.constant("WIN32_REPARSE_ID_OTHER",
                ExtraData.of(Arrays.copyOfRange(data, 0, 24))));
        return ReparsePointResult.BACKUP_FILE_CONTENT;
    }

    /**
     * Returns the number of reparse bytes read, 0 if no reparse stream exists, -1 if it is empty.
     */
    private int readReparseId(BackupOperatorParser parser, byte[] data) throws IOException {

        // Streams are walked in order, and each non-matching stream is skipped so the next header
        // can be read; try-with-resources closes the context on every exit, including the early
        // return.
        try (BackupReadContext context = parser.newReadContext()) {

            BackupOperatorStream stream = context.nextStream();

            while (stream != null) {

                // stream id 8 holds the reparse data
                if (stream.getId() == 8) {
                    int read = stream.read(data);
                    return read == 0 ? -1 : read;
                }
                stream.skip();

                stream = context.nextStream();
            }
            return 0;
        }
    }

    /**
     * Two shared constants cover the plain outcomes; a stub result is built per item and always
     * has backupFileContent false.
     */
    private static class ReparsePointResult {

        private static final ReparsePointResult BACKUP_REPARSE_DATA = new ReparsePointResult(false);
        private static final ReparsePointResult BACKUP_FILE_CONTENT = new ReparsePointResult(true);

        private final boolean backupFileContent;
        private final InstantDataStubInfo stub;

        private ReparsePointResult(boolean backupFileContent) {

            this.backupFileContent = backupFileContent;
            this.stub = null;
        }

        ReparsePointResult(InstantDataStubInfo stub) {
            this.backupFileContent = false;
            this.stub = stub;
        }

        boolean isBackupFileContent() {

            return backupFileContent;
        }

        Optional<InstantDataStubInfo> getStubOptional() {
            return Optional.ofNullable(stub);
        }
    }

    /**
     * Holds at most one parser and closes it on close unless detach cleared it first; a second
     * close does nothing, because the target is cleared even when closing throws.
     */
    private static class SafeInitializer implements Closeable {

        private BackupOperatorParser target;

        SafeInitializer(BackupOperatorParser target) {

            this.target = target;
        }

        BackupOperatorParser getTarget() {
            return target;
        }

        void detach() {
            target = null;
        }

        /**
         * Closes the current target before the replacement is created, so this holder never has
         * two handles open; if closing throws, the factory is never called.
         */
        BackupOperatorParser replace(Factory factory) throws IOException {

            close();

            BackupOperatorParser t = factory.create();
            this.target = t;
            return t;
        }

        @Override
        public void close() throws IOException {
            if (target == null) {
                return;
            }
            try {
                target.close();
            } finally {
                detach();
            }
        }

        interface Factory {

            BackupOperatorParser create() throws IOException;
        }
    }
}
