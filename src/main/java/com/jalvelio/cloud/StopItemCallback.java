package com.jalvelio.cloud;

/**
 * Told when the storage platform asks the client to stop sending an item of a backup payload,
 * for example because the server already holds it.
 */
@FunctionalInterface
public interface StopItemCallback {

    /**
     * @param itemId the id of the payload item the server no longer wants.
     */
    void stopItem(int itemId);
}
