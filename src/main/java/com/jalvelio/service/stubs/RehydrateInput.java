/*
 * Describes rehydration input as mounts, each with its path, a stream of stub entries and a free
 * space check. Each entry reports its size, opens item input for recall, confirms rehydration and
 * records success or failure; a Factory builds the input from storage input and an interim
 * archive.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ItemRehydrationInput;

import java.io.IOException;
import java.util.stream.Stream;

interface RehydrateInput {
    Iterable<Mount> getMounts();



    interface Factory {
        RehydrateInput create(StorageInput storage, InterimArchive interimArchive);
    }

    interface Mount {

        TreePath getPath();

        Stream<Entry> getEntries();

        void freeSpaceCheck();



        interface Entry {

            TreePath getPath();

            long size();

            ItemRehydrationInput openItem(TreePath path) throws IOException;

            void confirmStubRehydration() throws IOException;

            void succeeded();

            void failed();
        }
    }
}
