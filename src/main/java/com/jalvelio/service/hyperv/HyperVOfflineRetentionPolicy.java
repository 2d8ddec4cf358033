/*
 * Decides whether an offline component is dropped from the backup; STICKY never drops any.
 */
package com.jalvelio.service.hyperv;

interface HyperVOfflineRetentionPolicy {

    HyperVOfflineRetentionPolicy STICKY = componentPath -> false;

    boolean remove(HyperVComponentPath componentPath);

}
