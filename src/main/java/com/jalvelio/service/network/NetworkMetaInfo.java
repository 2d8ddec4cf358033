/*
 * Names the metadata item that carries the serialized network model.
 */
package com.jalvelio.service.network;

public interface NetworkMetaInfo {
   String MODEL_NAME = "NetworkModel.json";
}
