package com.jalvelio.service.stubs;

import com.jalvelio.common.treepath.TreePath;

import java.io.IOException;
import java.util.stream.Stream;

/**
 * Supplies the mounts and the entries of an uploaded archive that are to be turned into stubs.
 */
interface StubInput {
    Iterable<Mount> getMounts();



    interface Factory {
        StubInput create(StorageInput storage, ArchiveInput archive);
    }

    interface Mount {

        TreePath getPath();

        /**
         * The stream may read the index lazily, so it should be consumed once.
         */
        Stream<Entry> getEntries();



        interface Entry {

            TreePath getPath();

            State getState();

            /**
             * Reported, together with the path and state, in both success and failure events.
             */
            long size();

            /**
             * Replaces the local file with a stub and returns the number of bytes this freed.
             */
            long stub() throws IOException;

            /**
             * NEW_STUB for a file stubbed for the first time, OLD_STUB for an existing stub whose
             * local data is reclaimed again.
             */
            enum State {
                NEW_STUB,
                OLD_STUB
            }
        }
    }
}
