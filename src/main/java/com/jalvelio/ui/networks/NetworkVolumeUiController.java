/*
 * Contract for the controllers behind the add and edit network volume forms, with a shared
 * credentials check used before committing.
 */
package com.jalvelio.ui.networks;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.tt.TreeTableUiEntryWithDetail;
import com.google.common.base.Strings;

import java.util.Optional;

public interface NetworkVolumeUiController<T extends NetworkVolumeUiController> {
    void setView(NetworkVolumeUiView<T> view);

    void attach(TreePath sourcePath, TreeTableUiEntryWithDetail source);

    void detach();

    void commit();

    void onCancel();

    boolean isCommitEnabled();

    /**
     * Returns true without any checks when authentication is off. Otherwise the username must be
     * non-empty after the view's trim, and a password that is present but empty counts as missing,
     * while an absent one passes. For example, username "  " with password Optional.of("") shows
     * the combined error. Each failure writes the current path back with its message and returns
     * false.
     */
    default boolean validate(final NetworkVolumeUiView<?> view) {
        if (view.isAuthenticated()) {
            final String path = view.getPath();
            final String username = view.getUsername();
            final Optional<String> password = view.getPassword();
            final boolean passwordRequired = password.map(Strings::isNullOrEmpty).orElse(false);
            if (Strings.isNullOrEmpty(username) && passwordRequired) {
                view.setBadPath(path, UiText.resource("ui.network.credentials.error.empty.password.and.username"));
                return false;
            } else if (Strings.isNullOrEmpty(username)) {
                view.setBadPath(path,
                        UiText.resource("ui.network.credentials.error.empty.username"));
                return false;
            } else if (passwordRequired) {
                view.setBadPath(path,
                        UiText.resource("ui.network.credentials.error.empty.password"));
                return false;
            }
        }
        return true;
    }
}
