/*
 * Holds the file name used both for the throttle model file and for its metadata entry.
 */
package com.jalvelio.service.throttle;

public interface ThrottleMetaInfo {

	String MODEL_NAME = "ThrottleModel.json";
}
