/*
 * Turns files into InstantData stubs and reads stubs back. Stubbing writes a reparse point holding
 * the stub info, marks the file sparse, zeroes its contents and sets it offline. getStub
 * classifies scanned items as stubbed, not stubbable (with a reason) or a candidate. Stub info is
 * found either by walking backup streams for reparse data or by parsing a raw reparse buffer.
 * Every handle comes from openFile, whose share, write and buffer settings are picked from the
 * three nested enums.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.Memory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanItem;
import com.google.common.base.Preconditions;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.AccessDeniedException;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Win32ItemStubControl implements Win32ItemStubInput, RsRecallStubInfoParser
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Win32ItemStubControl.class);
    /**
     * Share value used by ShareMode.ALL.
     */
    private static final int FILE_SHARE_ALL = 7;
    private static final int FILE_WRITE_DATA = 0x2;
    private static final int FILE_WRITE_ATTRIBUTES = 0x100;
    private static final int FILE_FLAG_NO_BUFFERING = 0x20000000;
    private static final int FILE_ATTRIBUTE_READONLY = 0x1;
    private static final int FILE_ATTRIBUTE_OFFLINE = 0x1000;
    /**
     * Backup stream id that readStubInfo and the stream selector treat as reparse data.
     */
    private static final int BACKUP_REPARSE_DATA = 8;
    /**
     * Reparse tag written by writeStubData and required by getStubFromReparseData.
     */
    private static final int INSTANT_DATA_REPARSE_TAG = 80;

    private final StringResource strRes;
    private final Win32DiskApi diskApi;

    Win32ItemStubControl(StringResource strRes, Win32DiskApi diskApi)
    {
        this.strRes = strRes;
        this.diskApi = diskApi;
    }

    /**
     * Reason text used when the stub attribute is set but no InstantData stub is found.
     */
    private String getStubAttributeName()
    {
        return "reparse point";
    }

    private boolean isStubAttributeSet(FileAttributeSet attributes)
    {
        return attributes.isReparsePoint();
    }

    private Optional<InstantDataStubInfo> readStubInfo(BackupOperatorStream stream)
        throws IOException
    {
        if (stream.getId() != BACKUP_REPARSE_DATA)
        {
            // not intended for the reparse point..
            return Optional.empty();
        }

        // The count actually read is passed on, so the parser can reject data that is too short
        // with an EOFException.
        byte[] data = new byte[280];
        int length = stream.read(data);
        return getStubFromReparseData(data, length);
    }

    private void writeStubData(SafeFileHandle handle, byte[] data) throws IOException
    {
        // Little-endian layout: 4-byte tag, 2-byte data length, 2 zero bytes, the 16-byte GUID,
        // then the data. For example, 100 bytes of data give a 124-byte buffer.
        byte[] buffer = Memory.newByteArray(8 + 16 + data.length);
        ByteBuffer wrap = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        wrap.putInt(INSTANT_DATA_REPARSE_TAG);
        wrap.putShort((short) data.length);
        wrap.putShort((short) 0);
        wrap.put(InstantDataStubInfo.REPARSE_GUID.toBytes());
        wrap.put(data);

        diskApi.setReparsePoint(handle, buffer);
    }

    private byte[] getStubData(UUID accountId, long lastModified, Thumbprint thumbprint, int originalAttributes)
    {
        // Only compound hashes with a 32KB block size are accepted; anything else throws
        // IllegalArgumentException.
        Preconditions.checkArgument(thumbprint.getHash().getType() == HashType.COMPOUND,
            "invalid thumbprint type");
        Preconditions.checkArgument(thumbprint.getHash().getBlockSize() == InstantDataStubInfo._32KB,
            "invalid thumbprint block size");

        return InstantDataStubInfo.create(InstantDataStubInfo.SIGNATURE,
            InstantDataStubInfo.VERSION_3,
            thumbprint.getHash().getType().byteValue,
            thumbprint.getHash().getData(),
            thumbprint.getHash().getTypeByte(),
            thumbprint.getSize(),
            lastModified,
            accountId,
            originalAttributes)
            .toBytes();
    }

    private boolean isPossiblyResidentInMFT(long fileSize)
    {
        // Files smaller than 1024 bytes may be stored resident in the NTFS MFT
        return fileSize < 1024;
    }

    /**
     * Opens the file exclusively with data-write access and stubs it. On AccessDeniedException it
     * clears read-only and retries once with wasSetToWritable true, restoring read-only if the
     * retry fails. If read-only was not set or could not be cleared, the original exception is
     * rethrown.
     */
    public long stub(String physicalPath, UUID accountId, long lastModified, Thumbprint thumbprint)
        throws IOException
    {
        try (SafeFileHandle handle = openFile(physicalPath,
            ShareMode.NONE,
            WriteMode.DATA,
            BufferMode.BUFFERED))
        {
            return stub(handle, accountId, lastModified, thumbprint, false);
        }
        catch (AccessDeniedException accessDenied)
        {
            if (!unsetReadOnly(physicalPath))
            {
                // File wasn't read-only, so the access problem remains
                throw accessDenied;
            }

            // Now that file is known to be non-read-only, can try again..
            try (SafeFileHandle handle = openFile(physicalPath,
                ShareMode.NONE,
                WriteMode.DATA,
                BufferMode.BUFFERED))
            {
                return stub(handle, accountId, lastModified, thumbprint, true);
            }
            catch (RuntimeException | IOException ex)
            {
                // Couldn't stub.. set back to read-only as before..
                setReadOnly(physicalPath);
                throw ex;
            }
        }
    }

    /**
     * Tries to unset the read only attribute.
     *
     * @return true if the attribute was unset, false if it was not set or could not be unset.
     */
    private boolean unsetReadOnly(String physicalPath)
    {
        try (SafeFileHandle handle = openFile(physicalPath, ShareMode.NONE, WriteMode.ATTRIBUTES,
            BufferMode.UNBUFFERED))
        {
            FileBasicInformation basicInfo = diskApi.getFileBasicInfo(handle);
            FileAttributeSet attributeSet = new FileAttributeSet(basicInfo.getFileAttributes());
            if (attributeSet.isReadOnly())
            {
                // XOR clears the bit because this branch runs only when it is set. For example,
                // attributes 0x5 become 0x4.
                int unsetAttributes = attributeSet.getAttributes() ^ FILE_ATTRIBUTE_READONLY;
                diskApi.setFileAttributes(handle, unsetAttributes);
            }
            else
            {
                return false;
            }
        }
        catch (IOException ex)
        {
            // The failure is logged rather than thrown, so the caller rethrows the original
            // AccessDeniedException.
            LOGGER.error(strRes.format("could.not.make.file.writable.0", new Object[]{physicalPath}), ex);
            return false;
        }
        return true;
    }

    /**
     * Best effort: a failure is logged as a warning, so the exception from the failed stubbing
     * attempt still propagates.
     */
    private void setReadOnly(String physicalPath)
    {
        try (SafeFileHandle handle = openFile(physicalPath, ShareMode.ALL, WriteMode.ATTRIBUTES,
            BufferMode.UNBUFFERED))
        {
            FileBasicInformation basicInfo = diskApi.getFileBasicInfo(handle);
            FileAttributeSet attributeSet = new FileAttributeSet(basicInfo.getFileAttributes());
            int newAttributes = attributeSet.getAttributes() | FILE_ATTRIBUTE_READONLY;
            diskApi.setFileAttributes(handle, newAttributes);
        }
        catch (IOException ex)
        {
            LOGGER.warn(strRes.format("could.not.make.file.readonly.0", new Object[]{physicalPath}), ex);
        }
    }

    private long stub(SafeFileHandle hitemUnbuffered,
        UUID accountId,
        long lastModified,
        Thumbprint thumbprint,
        boolean wasSetToWritable) throws IOException
    {
        // Size and last write time must both match the values from the scan. For example, a
        // thumbprint size of 5000 against an EndOfFile of 5001 aborts before anything is written.
        FileStandardInformation standardInfo = diskApi.getFileStandardInfo(hitemUnbuffered);
        if (standardInfo.getEndOfFile() != thumbprint.getSize())
        {
            // file size changed since it was scanned
            throw new InstantDataStubModifiedException(strRes);
        }

        FileBasicInformation basicInfo = diskApi.getFileBasicInfo(hitemUnbuffered);
        if (basicInfo.getLastWriteTime() != lastModified)
        {
            // file was written since it was scanned
            throw new InstantDataStubModifiedException(strRes);
        }

        // When read-only was cleared for writing it is added back here, so the attributes stored
        // in the stub and written back to the file include it again.
        FileAttributeSet attributeSet = new FileAttributeSet(basicInfo.getFileAttributes())
            .or(new FileAttributeSet(wasSetToWritable ? FILE_ATTRIBUTE_READONLY : 0));
        // An existing reparse point is allowed only if it reads as an InstantData stub. In that
        // case leftover allocation is zeroed and the attributes are restored without writing a new
        // stub.
        if (isStubAttributeSet(attributeSet))
        {
            // double stubbing
            if (readStub(thumbprint.getSize(), lastModified, hitemUnbuffered).isStubbed())
            {
                if (standardInfo.getAllocationSize() > 0)
                {
                    // stub still holds allocated data - zero it
                    diskApi.setFileZeroData(hitemUnbuffered, 0, Long.MAX_VALUE);
                }
                // Restore the read-only attribute
                if (wasSetToWritable)
                {
                    diskApi.setFileBasicInfo(hitemUnbuffered,
                        basicInfo.getChangeTime(),
                        basicInfo.getCreationTime(),
                        basicInfo.getLastAccessTime(),
                        basicInfo.getLastWriteTime(),
                        attributeSet.getAttributes());
                }
                // Allocation size as read before any zeroing in this call.
                return standardInfo.getAllocationSize();
            }
            else
            {
                // reparse point is not an InstantData stub
                throw new InstantDataStubModifiedException(strRes);
            }
        }

        byte[] data = getStubData(accountId,
            lastModified,
            thumbprint,
            attributeSet.getAttributes());

        // The reparse point is written first, then the file is made sparse and the whole range
        // from 0 to Long.MAX_VALUE is zeroed.
        writeStubData(hitemUnbuffered, data);
        diskApi.setFileSparse(hitemUnbuffered, true);
        diskApi.setFileZeroData(hitemUnbuffered, 0, Long.MAX_VALUE);
        // Small files are extended and then truncated back to their original length
        if (thumbprint.getSize() < 4096)
        {
            // For example, a 300-byte file is set to 4096 and then back to 300; files of 4096
            // bytes or more skip this step.
            diskApi.setFileLength(hitemUnbuffered, 4096);
            diskApi.setFileLength(hitemUnbuffered, thumbprint.getSize());
        }

        // The timestamps captured before modification are written back so the stub keeps its
        // original times, and the offline attribute is added.
        diskApi.setFileBasicInfo(hitemUnbuffered,
            basicInfo.getChangeTime(),
            basicInfo.getCreationTime(),
            basicInfo.getLastAccessTime(),
            basicInfo.getLastWriteTime(),
            attributeSet.or(new FileAttributeSet(FILE_ATTRIBUTE_OFFLINE)).getAttributes());

        // Notify parent folders of the change
        diskApi.refreshParentFolders(hitemUnbuffered);

        // Returns the allocation size read at the start, before the contents were zeroed.
        return standardInfo.getAllocationSize();
    }

    boolean isItemRehydrated(String physicalPath) throws IOException
    {
        try (SafeFileHandle handle = openFile(physicalPath, ShareMode.ALL, WriteMode.NONE, BufferMode.UNBUFFERED))
        {
            // A missing stub stream counts the same as an end offset of 0, so a file without a
            // stub reports as rehydrated.
            long hydrationEndOffset = findAndReadStubStream(handle).map(x ->
                x.getStateSection().getHydrationEndOffset()).orElse(0L);
            if (hydrationEndOffset == 0)
            {
                // file is rehydrated
                LOGGER.debug("Item {} rehydrated (awaiting stub info removal)", physicalPath);
                return true;
            }
            LOGGER.debug("Item {} not rehydrated", physicalPath);
            return false;
        }
    }

    @Override
    public MountInput.StubResult getStub(ScanItem item) throws IOException
    {
        // Attributes come from the scan-time extra data, not from the file. Checks run in order
        // and the first match decides: stub attribute, sparse, encrypted, compressed, system, then
        // size. For example, a sparse system file gives "sparse", and a plain 1000-byte file gives
        // "possibly resident in MFT".
        ExtraData data = item.getExtra().get("WIN32_FILE_BASIC_INFO");
        BasicFileAttributeData basic = new BasicFileAttributeData(data.getData());
        FileAttributeSet attributeSet = new FileAttributeSet(basic.getFileAttributes());
        if (isStubAttributeSet(attributeSet))
        {
            try (SafeFileHandle handle = openFile(item.getPhysicalPath(), ShareMode.ALL, WriteMode.NONE,
                BufferMode.BUFFERED))
            {
                return readStub(item.getSize(), item.getLastModified(), handle);
            }
        }
        if (attributeSet.isSparse())
        {
            return MountInput.StubResult.no("sparse");
        }
        if (attributeSet.isEncrypted())
        {
            return MountInput.StubResult.no("encrypted");
        }
        if (attributeSet.isCompressed())
        {
            return MountInput.StubResult.no("compressed");
        }
        if (attributeSet.isSystem())
        {
            return MountInput.StubResult.no("system");
        }
        if (isPossiblyResidentInMFT(item.getSize()))
        {
            return MountInput.StubResult.no("possibly resident in MFT");
        }
        return MountInput.StubResult.candidate();
    }

    @Override
    public StreamSelector getStubStreamSelector()
    {
        // Uses the same stream id test as readStubInfo.
        return stream -> stream.getId() == BACKUP_REPARSE_DATA;
    }

    @Override
    public Optional<InstantDataStubInfo> getStubFromReparseData(byte[] data, int length)
        throws IOException
    {
        // At least 4 bytes are needed to read the tag. For example, a length of 3 throws
        // EOFException, while a different tag returns empty without checking the remaining length.
        if (length < 4)
        {
            throw new EOFException(strRes.getString("eof.reparse.data"));
        }

        ReparseData reparseData = new ReparseData(data);
        if (INSTANT_DATA_REPARSE_TAG != reparseData.getReparseTag().getValue())
        {
            return Optional.empty();
        }
        // tag, length, reserved and GUID header
        if (length < ReparseData.REPARSE_GUID_DATA_BUFFER_HEADER_SIZE)
        {
            throw new EOFException(strRes.getString("eof.reparse.data"));
        }

        if (!InstantDataStubInfo.REPARSE_GUID.equals(reparseData.getReparseGuid()))
        {
            return Optional.empty();
        }

        InstantDataStubInfoParser parser = new InstantDataStubInfoParser(strRes);
        // Only the bytes between the header end and length are parsed, so unused trailing buffer
        // space is excluded.
        InstantDataStubInfo info = parser.parse(Arrays.copyOfRange(data, ReparseData.REPARSE_GUID_DATA_BUFFER_HEADER_SIZE, length));
        return Optional.of(info);
    }

    @Override
    public Optional<RsRecallStubInfo> getRecallStubInfoFromReparseData(byte[] data, int length)
        throws IOException
    {
        // Keeps only the state section's hydration end offset and block size; a buffer without a
        // stub stays empty.
        return getStubFromReparseData(data, length)
            .map(x ->
            {
                InstantDataStubInfo.StateSection stateSection = x.getStateSection();
                return new RsRecallStubInfo(stateSection.getHydrationEndOffset(),
                    stateSection.getBlockSize());
            });
    }

    private MountInput.StubResult readStub(long size, long lastModified, SafeFileHandle handle)
        throws IOException
    {
        // A found stub becomes a stubbed result checked against the expected size and last
        // modified time; otherwise the result is "no" with the reparse point reason.
        return findAndReadStubStream(handle)
            .map(x -> new InstantDataStub(strRes, x, size, lastModified))
            .map(MountInput.StubResult::stubbed)
            .orElseGet(() -> MountInput.StubResult.no(getStubAttributeName()));
    }

    private Optional<InstantDataStubInfo> findAndReadStubStream(SafeFileHandle handle)
        throws IOException
    {
        return findAndReadStubStream(() -> new BackupReadContextImpl(diskApi, handle, false, strRes));
    }

    /**
     * Walks backup streams in order and returns the first that yields stub info, skipping each
     * other stream before moving on. The try-with-resources closes the context on every path,
     * including the early return.
     */
    Optional<InstantDataStubInfo> findAndReadStubStream(Supplier<BackupReadContext> contextFactory) throws IOException
    {
        try (BackupReadContext context = contextFactory.get())
        {
            BackupOperatorStream stream;
            while ((stream = context.nextStream()) != null)
            {
                Optional<InstantDataStubInfo> info = readStubInfo(stream);
                if (info.isPresent())
                {
                    return info;
                }
                stream.skip();
            }
        }
        return Optional.empty();
    }

    private SafeFileHandle openFile(String physicalPath,
        ShareMode shareMode,
        WriteMode writeMode,
        BufferMode bufferMode) throws IOException
    {
        // SYNCHRONIZE | FILE_READ_ATTRIBUTES, OPEN_EXISTING,
        // backup semantics | open reparse point | open no recall
        return diskApi.createFile(physicalPath,
            Win32Constants.SYNCHRONIZE | Win32Constants.FILE_READ_ATTRIBUTES | writeMode.getDesiredAccess(),
            shareMode.getMode(),
            Win32Constants.OPEN_EXISTING,
            0x2300000 | bufferMode.getFlag());
    }

    private enum ShareMode
    {
        ALL(FILE_SHARE_ALL),
        NONE(0);

        private final int mode;

        ShareMode(int mode)
        {
            this.mode = mode;
        }

        public int getMode()
        {
            return mode;
        }
    }

    private enum WriteMode
    {
        NONE(0),
        ATTRIBUTES(FILE_WRITE_ATTRIBUTES),
        /**
         * Data mode also grants attribute writes, since stubbing sets attributes and basic info
         * through the same handle.
         */
        DATA(FILE_WRITE_ATTRIBUTES | FILE_WRITE_DATA);

        private final int desiredAccess;

        WriteMode(int desiredAccess)
        {
            this.desiredAccess = desiredAccess;
        }

        public int getDesiredAccess()
        {
            return desiredAccess;
        }
    }

    private enum BufferMode
    {
        BUFFERED(0),
        UNBUFFERED(FILE_FLAG_NO_BUFFERING);

        private final int flag;

        BufferMode(int flag)
        {
            this.flag = flag;
        }

        public int getFlag()
        {
            return flag;
        }
    }
}
