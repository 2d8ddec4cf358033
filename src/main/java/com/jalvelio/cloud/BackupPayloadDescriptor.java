/*
 * Immutable holder for one backup payload's name, its mount id and the two integers index and
 * count; BackupSession.openPayloadOutput passes it on to the payload stream factory.
 */
package com.jalvelio.cloud;

import java.util.UUID;

public class BackupPayloadDescriptor {

    private final String name;
    private final UUID mountId;
    private final int index;
    private final int count;

    public BackupPayloadDescriptor(String name, UUID mountId, int index, int count) {
        this.name = name;
        this.mountId = mountId;
        this.index = index;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public UUID getMountId() {
        return mountId;
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

}
