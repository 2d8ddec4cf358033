/*
 * Declares one shared constant, the SQL model's JSON file name.
 */
package com.jalvelio.sql;

public interface SqlMetaInfo {
  public static final String MODEL_NAME = "SqlModel.json";
}
