/*
 * Holds the file name under which the system state model is stored in backup meta data;
 * SystemStateMetaLookup uses it to find the model.
 */
package com.jalvelio.service.systemstate;

public interface SystemStateMetaInfo {

    String MODEL_NAME = "SystemStateModel.json";

}
