package com.jalvelio.service.credentials;

/**
 * The file name is used as a relative path, resolved against the working directory.
 */
public interface CredentialsManagerMetaInfo {
  /**
   * The name of the credentials manager model
   */
  String MODEL_NAME = "Credentials.store";
}
