/*
 * Describes the storage to rehydrate as volumes plus stub mounts; EMPTY has neither, and a Factory
 * builds one for a job id and a list of service volumes. Mount extends
 * MergeCalculation.StubMountInput with stubbing, entry iteration, item rehydration input, the
 * last-access update time and an open-file selector.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ItemRehydrationInput;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.Volume;
import com.talrotro.archiving.RehydrationServiceVolume;

import java.io.IOException;
import java.time.Instant;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

interface StorageInput {
    List<Volume> getVolumes();

    List<Mount> getMounts();



    StorageInput EMPTY = new StorageInput() {
        @Override
        public List<Volume> getVolumes() {
            return Collections.emptyList();
        }

        @Override
        public List<StorageInput.Mount> getMounts() {
            return Collections.emptyList();
        }
    };



    interface Factory {
        StorageInput create(UUID jobId, List<RehydrationServiceVolume> volumes);
    }

	interface Mount extends MergeCalculation.StubMountInput {
		/**
		 * The returned mount reports isEmpty as true, yields no entries, reports stub reading as
		 * unsupported, has no last-access time and selects every open file; stub, isItemRehydrated
		 * and openItemRehydrationInput throw UnsupportedOperationException, so these three can
		 * only be used on a mount that is not empty.
		 */
		static Mount empty(final TreePath mountPath) {
			return new Mount() {
				@Override
				public boolean isEmpty() {
					return true;
				}

				@Override
				public TreePath getPath() {
					return mountPath;
				}

				@Override
				public Iterator<ScanEntry> getEntries(BooleanScanEntryVisitor filter) {
					return Collections.emptyIterator();
				}

				@Override
				public boolean isItemRehydrated(TreePath stubPath) {
					throw new UnsupportedOperationException();
				}

				@Override
				public MountInput.StubResult readStub(ScanItem item) {
					return MountInput.StubResult.unsupported();
				}

				@Override
				public long stub(TreePath path, long lastModified, Thumbprint thumbprint) {
					throw new UnsupportedOperationException();
				}

				@Override
				public ItemRehydrationInput openItemRehydrationInput(TreePath stubPath) {
					throw new UnsupportedOperationException();
				}

				@Override
				public Optional<Instant> getLastAccessUpdateEnabledTime() {
					return Optional.empty();
				}

				@Override
				public StubCandidateSelector getOpenFileSelector() {
					return StubCandidateSelector.YES;
				}
			};
		}

        boolean isEmpty();

        TreePath getPath();

        Iterator<ScanEntry> getEntries(BooleanScanEntryVisitor filter);

        long stub(TreePath path, long lastModified, Thumbprint thumbprint) throws IOException;

		ItemRehydrationInput openItemRehydrationInput(TreePath path) throws IOException;

        Optional<Instant> getLastAccessUpdateEnabledTime();

        StubCandidateSelector getOpenFileSelector();
    }
}
