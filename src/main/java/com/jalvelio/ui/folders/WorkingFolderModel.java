/*
 * Editable view of one working folder: its path, whether it is profiled, and its network flag and
 * credentials.
 */
package com.jalvelio.ui.folders;

import com.jalvelio.dto.credentials.CredentialsModel;

public interface WorkingFolderModel
{
    String getPath();
    void setPath(String path);
    boolean isProfiled();
    void setIsNetworkPath(boolean isNetworkPath);
    void setCredentials(CredentialsModel credentials);
}
