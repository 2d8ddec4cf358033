/*
 * Holds the model file name that the configuration resolves under the config path.
 */
package com.jalvelio.service.email;

public interface EmailNotificationMetaInfo {
    String MODEL_NAME="EmailModel.json";
}
