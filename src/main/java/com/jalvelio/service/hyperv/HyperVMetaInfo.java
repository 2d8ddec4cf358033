/*
 * Holds the metadata entry name under which a backup stores its Hyper-V model.
 */
package com.jalvelio.service.hyperv;

public interface HyperVMetaInfo {
    String MODEL_NAME = "HyperVModel.json";
}
