/*
 * Name of the JSON entry holding the FSR user model, on disk and in backup metadata.
 */
package com.jalvelio.service.fsr.common;

public interface FsrMetaInfo {
    String MODEL_NAME = "FsrModel.json";
}
