/*
 * Pairs the current backup's shadow copy id with the previous backup's, which is read from the
 * extra data in the previous index header. The first create returns empty when the current id
 * supplier yields nothing. Otherwise the pair always has a "to" id, and a "from" id only when a
 * previous reader exists and its header extra holds the key. CbtSupplierService disables tracking
 * when the pair or its "from" id is absent.
 */
package com.jalvelio.backup;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexSequentialReader;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

public class CbtVssSnapshotPair {

    private final UUID from;
    private final UUID to;

    private CbtVssSnapshotPair(@Nullable UUID from, UUID to) {
        this.from = from;
        this.to = to;
    }

    Optional<UUID> getFrom() {
        return Optional.ofNullable(from);
    }

    UUID getTo() {
        return to;
    }

    /**
     * The supplier is called first; the previous reader is read only when a current id exists.
     */
    static Optional<CbtVssSnapshotPair> create(@Nullable IndexSequentialReader previousBackupIndexReader,
            Supplier<Optional<UUID>> currentBackupIndexSupplier) throws IOException {
        Optional<UUID> optionalCurrentBackupSnapshotId = currentBackupIndexSupplier.get();
        if (optionalCurrentBackupSnapshotId.isPresent()) {
            UUID currentBackupVssSnaphotId = optionalCurrentBackupSnapshotId.get();
            @Nullable
            ExtraMap previousBackupExtraData = extractExtra(previousBackupIndexReader).orElse(null);
            return Optional.of(create(previousBackupExtraData, currentBackupVssSnaphotId));
        }
        return Optional.empty();
    }

    /**
     * A null map, or a map without the key, gives a pair whose getFrom is empty.
     */
    static CbtVssSnapshotPair create(@Nullable ExtraMap previousBackupExtraMap, @Nonnull UUID currentBackupSnapshotId) {
        UUID previousBackupSnapshotId = Optional.ofNullable(previousBackupExtraMap)
                .flatMap(CbtVssSnapshotPair::makeSnapshotIdFromExtraMap).orElse(null);
        return new CbtVssSnapshotPair(previousBackupSnapshotId, currentBackupSnapshotId);
    }

    private static Optional<ExtraMap> extractExtra(@Nullable IndexSequentialReader previousBackupIndexReader)
            throws IOException {
        // A present reader must return a header; a null header throws NullPointerException through
        // checkNotNull.
        return previousBackupIndexReader != null
                ? Optional.of(Preconditions.checkNotNull(previousBackupIndexReader.header()).getExtra())
                : Optional.empty();
    }

    private static Optional<UUID> makeSnapshotIdFromExtraMap(@Nonnull ExtraMap extraMap) {
        // The stored text is parsed by UUID.fromString, which throws IllegalArgumentException on
        // text that is not a UUID.
        return Optional.ofNullable(extraMap.get("WIN32_VSS_SHADOW_COPY_ID")).map(ExtraData::getText)
                .map(UUID::fromString);
    }
}
