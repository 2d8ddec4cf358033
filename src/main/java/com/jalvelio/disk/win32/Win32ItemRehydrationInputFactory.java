/*
 * Opens a file for recall and reads its reparse data to find the hydration end offset and block
 * size. It then wraps the open handle in an Input, which recalls data through RsRecallDiskApi and
 * decides whether a failed recall means the file is already hydrated. The returned Input owns the
 * handle and releases it in close. If creation fails with an IOException, the handle is closed
 * before the exception is rethrown.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.errors.win32.Win32Errors;
import com.jalvelio.scan.ItemRecallInfo;
import com.jalvelio.scan.ItemRehydrationInput;

import java.io.IOException;
import java.util.Optional;

class Win32ItemRehydrationInputFactory
{
    /**
     * Result codes from getReparsePoint: success, and the code for a file that has no reparse
     * point.
     */
    private static final int NO_ERROR = 0;
    private static final int ERROR_NOT_A_REPARSE_POINT = 4390;

    private final StringResource strRes;
    private final RsRecallDiskApi diskApi;
    private final RsRecallStubInfoParser stubInfoParser;

    Win32ItemRehydrationInputFactory(StringResource strRes, RsRecallDiskApi diskApi,
        RsRecallStubInfoParser stubInfoParser)
    {
        this.strRes = strRes;
        this.diskApi = diskApi;
        this.stubInfoParser = stubInfoParser;
    }

    /**
     * Both values default to 0 when the file has no stub information, so a plain file yields an
     * Input with offset 0 and block size 0.
     */
    ItemRehydrationInput createRehydrationInput(String physicalPath) throws IOException
    {
        // SYNCHRONIZE | FILE_READ_ATTRIBUTES, share all, OPEN_EXISTING,
        // no buffering | sequential scan | backup semantics | open reparse point
        SafeFileHandle handle = diskApi.createFile(physicalPath,
            Win32Constants.SYNCHRONIZE | Win32Constants.FILE_READ_ATTRIBUTES,
            7,
            Win32Constants.OPEN_EXISTING,
            0x2A200000);
        try
        {
            long hydrationEndOffset = 0;
            int blockSize = 0;

            Optional<RsRecallStubInfo> stubInfoOptional = getStubInfo(handle);
            if (stubInfoOptional.isPresent())
            {
                RsRecallStubInfo stubInfo = stubInfoOptional.get();
                hydrationEndOffset = stubInfo.getHydrationEndOffset();
                blockSize = stubInfo.getBlockSize();
            }

            // A stub that still has data to hydrate needs a block size. For example, offset 65536
            // with block size 0 is rejected, while offset 0 with block size 0 is accepted.
            if (hydrationEndOffset > 0 && blockSize == 0)
            {
                throw new BadInstantDataStubException(strRes.format("instantdata.stub.file.invalid.block.size",
                    new Object[0]));
            }

            return new Input(handle, hydrationEndOffset, blockSize);
        }
        catch (IOException ex)
        {
            // No Input has taken ownership yet, so the handle must be closed here or it stays
            // open.
            handle.close();
            throw ex;
        }
    }

    /**
     * Returns empty when the file has no reparse point and throws for any other nonzero error. On
     * success the whole 256-byte buffer goes to the parser, which decides whether the data is a
     * recall stub.
     */
    private Optional<RsRecallStubInfo> getStubInfo(SafeFileHandle handle) throws IOException
    {
        byte[] reparseData = new byte[256];
        int error = diskApi.getReparsePoint(handle, reparseData);
        if (error == ERROR_NOT_A_REPARSE_POINT)
        {
            return Optional.empty();
        }
        if (error != NO_ERROR)
        {
            throw Win32Errors.interpretIoError(strRes,
                strRes.getString("get.reparse.point.failed"),
                handle.getFileName(),
                error);
        }
        return stubInfoParser.getRecallStubInfoFromReparseData(reparseData, reparseData.length);
    }

    /**
     * Holds the open handle and the stub values read when it was created; close releases the
     * handle.
     */
    private class Input implements ItemRehydrationInput
    {
        private final SafeFileHandle handle;
        private final long hydrationEndOffset;
        private final int blockSize;

        Input(SafeFileHandle handle, long hydrationEndOffset, int blockSize)
        {
            this.handle = handle;
            this.hydrationEndOffset = hydrationEndOffset;
            this.blockSize = blockSize;
        }

        public long getHydrationEndOffset()
        {
            return this.hydrationEndOffset;
        }

        public int getBlockSize()
        {
            return this.blockSize;
        }

        /**
         * INVALID_FUNCTION is accepted only if the file no longer looks stubbed. In that case the
         * result keeps the returned block index with 0 as the second value. Otherwise
         * FilterDriverNotFoundException is thrown. Any other status returns the API's recall info
         * unchanged.
         */
        public ItemRecallInfo recall(ItemRecallInfo recallInfo) throws IOException
        {
            RsRecallResult result = diskApi.recallFile(handle, recallInfo);
            if (result.getStatus() == RsRecallResult.Status.INVALID_FUNCTION)
            {
                if (isUnstubbed())
                {
                    return new ItemRecallInfo(result.getRecallInfo().getBlockIndex(), 0);
                }
                throw new FilterDriverNotFoundException(strRes);
            }
            return result.getRecallInfo();
        }

        /**
         * Reads the reparse data again. The file counts as unstubbed when it has no reparse point,
         * when the parser finds no recall stub, or when the stub's hydration end offset is 0.
         */
        private boolean isUnstubbed() throws IOException
        {
            byte[] reparseData = new byte[256];
            int error = diskApi.getReparsePoint(handle, reparseData);
            if (error == ERROR_NOT_A_REPARSE_POINT)
            {
                return true;
            }

            Optional<RsRecallStubInfo> stubInfoOptional = stubInfoParser.getRecallStubInfoFromReparseData(reparseData,
                reparseData.length);
            if (!stubInfoOptional.isPresent())
            {
                return true;
            }
            RsRecallStubInfo stubInfo = stubInfoOptional.get();
            return stubInfo.getHydrationEndOffset() == 0;
        }

        public void close() throws IOException
        {
            handle.close();
        }
    }
}
