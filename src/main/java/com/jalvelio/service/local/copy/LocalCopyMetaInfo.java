/*
 * Holds a shared constant naming the local copy model's JSON file.
 */
package com.jalvelio.service.local.copy;

public interface LocalCopyMetaInfo {
    String MODEL_NAME = "LocalCopyModel.json";
}
