/*
 * Base payload writer for a mount point that chooses an entry writer for each item from where that
 * item's entry is missing. Subclasses supply the normal writer; this class supplies a no-op writer
 * and a wrapper that fails when the item is modified.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.MissingEntry;
import com.jalvelio.common.StringResource;

import java.util.OptionalInt;
import java.util.UUID;

public abstract class AbstractMountPointPayloadWriter implements MountPointPayloadWriter {
    private final StringResource strRes;
    private final boolean primary;
    private final UUID channelId;

    public AbstractMountPointPayloadWriter(StringResource strRes, boolean primary, UUID channelId) {
        this.strRes = strRes;
        this.primary = primary;
        this.channelId = channelId;
    }

    public boolean isPrimary() {
        return primary;
    }

    protected abstract MountPointPayloadEntryWriter createNormalEntryWriter(OptionalInt baseItemId);

    /**
     * Subclasses may override this; the default writer keeps this writer's primary flag.
     */
    protected MountPointPayloadEntryWriter createNoOpEntryWriter() {
        return new NoOpMountPointPayloadEntryWriter(primary);
    }

    public MountPointPayloadEntryWriter createEntryWriter(OptionalInt baseItemId, MissingEntry missingEntry) {
        // Missing from the primary gives a normal writer, missing from this channel gives a
        // guarded writer, missing only from other channels gives a no-op writer, and missing from
        // none gives a normal writer.
        if (missingEntry.isMissingFromAny()) {
            if (missingEntry.isMissingFromPrimary()) {
                return createNormalEntryWriter(baseItemId);
            } else if (missingEntry.isMissingFrom(channelId)) {
                // Entries missing from this secondary mount point fail when modified
                return failIfModified(createNormalEntryWriter(baseItemId));
            } else {
                // The entry is missing only from other mount points, so this one writes nothing.
                return createNoOpEntryWriter();
            }
        }
        return createNormalEntryWriter(baseItemId);
    }

    private MountPointPayloadEntryWriter failIfModified(MountPointPayloadEntryWriter writer) {
        return new FailIfModifiedMountPointPayloadEntryWriter(strRes, writer);
    }
}
