/*
 * Defines how stubs are read from scanned items, from raw reparse data and from backup streams.
 * empty() supplies an implementation that reports stubs as unsupported, parses no reparse data and
 * selects no stream.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanItem;

import java.io.IOException;
import java.util.Optional;

public interface Win32ItemStubInput
{
    static Win32ItemStubInput empty()
    {
        return new Win32ItemStubInput()
        {
            @Override
            public MountInput.StubResult getStub(ScanItem item)
            {
                return MountInput.StubResult.unsupported();
            }

            @Override
            public Optional<InstantDataStubInfo> getStubFromReparseData(byte[] data, int length)
            {
                return Optional.empty();
            }

            @Override
            public StreamSelector getStubStreamSelector()
            {
                return StreamSelector.FALSE;
            }
        };
    }

    MountInput.StubResult getStub(ScanItem item) throws IOException;

    Optional<InstantDataStubInfo> getStubFromReparseData(byte[] data, int length)
        throws IOException;

    StreamSelector getStubStreamSelector();

    interface StreamSelector
    {
        /**
         * Selector that rejects every stream.
         */
        StreamSelector FALSE = stream -> false;

        /**
         * Checks if the stream provided should be used to check for and read the stub data
         */
        boolean isStubStream(BackupOperatorStream stream);
    }
}
