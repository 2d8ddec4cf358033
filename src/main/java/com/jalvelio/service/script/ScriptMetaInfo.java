/*
 * File name of the script model, used both in the configuration directory and as its metadata
 * entry.
 */
package com.jalvelio.service.script;

public interface ScriptMetaInfo {
    String MODEL_NAME = "ScriptsModel.json";
}
