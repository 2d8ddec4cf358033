/*
 * Describes a requested folder change that the dialog hands to the move-task starter; credentials
 * default to empty.
 */
package com.jalvelio.ui.folders;

import com.jalvelio.dto.credentials.CredentialsModel;

import java.util.Optional;

public interface ChangeLocationUiModel {

	String getDestinationPath();

	default Optional<CredentialsModel> getCredentials() {
		return Optional.empty();
	}

	boolean isMoveFilesToNewDestinationRequested();

	WorkingFolderOption getWorkingFolderOption();

	boolean isNetworkLocation();

}
