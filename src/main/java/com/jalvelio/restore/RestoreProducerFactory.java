/*
 * Holds the restore options and shared collaborators so that each call to create can build a fresh
 * metadata visitor and data visitor around the given item data lookup and hand both to a new
 * RestoreProducer. Every producer made by one factory shares the same accumulator, mount output,
 * string resources, filter and flags.
 */
package com.jalvelio.restore;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.scan.MountOutput;

public class RestoreProducerFactory {

	private final BooleanIndexEntryVisitor filter;
	private final RestoreAccumulator accumulator;
	private final MountOutput mountOutput;
	private final StringResource strRes;
	private final CancellationToken cancellationToken;
	private final boolean restoreEmpty;
	private final boolean overwrite;
	private final boolean restoreExtra;
	private final boolean compareHash;

    /**
     * The boolean parameters come in the order overwrite, restoreExtra, restoreEmpty, compareHash,
     * which differs from the field order; since all four share one type, callers must match this
     * parameter order exactly.
     */
    public RestoreProducerFactory(BooleanIndexEntryVisitor filter,
			RestoreAccumulator accumulator, MountOutput mountOutput, StringResource strRes,
			CancellationToken cancellationToken, boolean overwrite, boolean restoreExtra,
			boolean restoreEmpty, boolean compareHash) {
		this.filter = filter;
		this.accumulator = accumulator;
		this.mountOutput = mountOutput;
		this.strRes = strRes;
		this.cancellationToken = cancellationToken;
		this.restoreEmpty = restoreEmpty;
		this.overwrite = overwrite;
		this.restoreExtra = restoreExtra;
		this.compareHash = compareHash;
    }

    /**
     * Only the data visitor receives the lookup, the cancellation token, hash comparison and the
     * empty and overwrite flags; the metadata visitor gets just output, accumulator, strings and
     * restoreExtra.
     */
    public RestoreProducer create(RestoreItemDataLookup itemDataLookup) {
        RestoreMetaVisitor restoreMetaVisitor = 
        		new RestoreMetaVisitor(
        				mountOutput, accumulator, strRes, restoreExtra);
        RestoreDataVisitor restoreDataVisitor = 
        		new RestoreDataVisitor(
        				itemDataLookup,
        				mountOutput, accumulator, cancellationToken, strRes, compareHash, restoreExtra, restoreEmpty, overwrite);
		return new RestoreProducer(restoreDataVisitor, restoreMetaVisitor, filter, accumulator, mountOutput, strRes, overwrite, restoreExtra);
	}

}
