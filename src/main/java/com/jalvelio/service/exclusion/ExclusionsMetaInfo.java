/*
 * Names the file that stores the exclusions model and its metadata entry.
 */
package com.jalvelio.service.exclusion;

public interface ExclusionsMetaInfo {

  String MODEL_NAME = "ExclusionsModel.json";
}
