package com.jalvelio.vss.win32;

import com.jalvelio.vsstypes.VssWriterId;
import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * Status metadata for a writer.
 */
public class VssWriterStatus {
    private final VssWriterId writerId;
    private final String writerName;
    private final VssWriterState writerState;
    private final int error;

    /**
     * Constructs a new {@link VssWriterStatus} object.
     * @param writerId the unique ID of the writer
     * @param writerName the name of the writer
     * @param writerState the writer state
     * @param error the error code (Win32 {@code HRESULT}) assigned to the writer
     */
    public VssWriterStatus(VssWriterId writerId, String writerName, VssWriterState writerState, int error) {
        // All three references are required, so the getters below never return null; the error
        // code is a plain int and may be any value, including zero.
        Preconditions.checkNotNull(writerId, "writerId");
        Preconditions.checkNotNull(writerName, "writerName");
        Preconditions.checkNotNull(writerState, "writerState");
        this.writerId = writerId;
        this.writerName = writerName;
        this.writerState = writerState;
        this.error = error;
    }

    /**
     * Gets the unique ID of the writer.
     * @return the writer ID
     */
    public VssWriterId getWriterId() {
        return writerId;
    }

    /**
     * Gets the class ID of the writer.
     * @return the class ID
     */
    public UUID getClassId() {
        // The class and instance IDs are always read through the writer ID, so they cannot drift
        // from it.
        return writerId.getClassId();
    }

    /**
     * Gets the instance ID of the writer.
     * @return the instance ID
     */
    public UUID getInstanceId() {
        return writerId.getInstanceId();
    }

    /**
     * Gets the writer state.
     * @return the state
     */
    public VssWriterState getWriterState() {
        return writerState;
    }

    /**
     * Gets the name of the writer.
     * @return the name
     */
    public String getWriterName() {
        return writerName;
    }

    /**
     * Gets the error code (Win32 {@code HRESULT}) assigned to the writer.
     * @return the error code
     */
    public int getError() {
        return error;
    }
}
