/*
 * Jackson-mapped status of a backup payload, holding an item id with item and payload positions;
 * BackupSession.getStatus parses it from a 200 response.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BackupPayloadStatus {

    @JsonProperty("ItemId")
    private int itemId;

    @JsonProperty("ItemPosition")
    private long itemPosition;

    @JsonProperty("PayloadPosition")
    private long payloadPosition;

    /**
     * Jackson uses this no-argument constructor to create the object before it fills the annotated
     * fields.
     */
    public BackupPayloadStatus() {}

    public BackupPayloadStatus(int itemId, long itemPosition, long payloadPosition) {
        this.itemId = itemId;
        this.itemPosition = itemPosition;
        this.payloadPosition = payloadPosition;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public long getItemPosition() {
        return itemPosition;
    }

    public void setItemPosition(long itemPosition) {
        this.itemPosition = itemPosition;
    }

    public long getPayloadPosition() {
        return payloadPosition;
    }

    public void setPayloadPosition(long payloadPosition) {
        this.payloadPosition = payloadPosition;
    }

    /**
     * Used for logging; prints all three fields.
     */
    @Override
    public String toString() {
        return "BackupPayloadStatus{" +
                "itemId=" + itemId +
                ", itemPosition=" + itemPosition +
                ", payloadPosition=" + payloadPosition +
                '}';
    }

}
