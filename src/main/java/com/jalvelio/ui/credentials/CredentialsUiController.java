package com.jalvelio.ui.credentials;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Optional;

import javax.swing.JComponent;

/**
 * Drives a {@link CredentialsUiView}: sets and reads the username and password, and tells
 * listeners about each change as a "credentials_username" or "credentials_password" property
 * change whose values are strings.
 */
public class CredentialsUiController {
    /**
     * Shown in the password field in place of a stored password that the UI is never given. A
     * password equal to it means "unchanged".
     */
    public static final String DEFAULT_PASSWORD = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";

    /**
     * These names must match the listener registration and the firing below, or listeners hear
     * nothing.
     */
    static final String USERNAME_PROPERTY = "credentials_username";
    static final String PASSWORD_PROPERTY = "credentials_password";

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    private CredentialsUiView view;

    /** Last values reported to listeners, so each event carries the right old value. */
    private String username = "";
    private String password = "";

    /** Set while the controller itself writes into the fields, so the edits are reported once. */
    private boolean updatingView;

    /**
     * Package-private, so controllers are made through the factory.
     */
    CredentialsUiController() {
        super();
    }

    public void setView(CredentialsUiView view) {
        this.view = Preconditions.checkNotNull(view, "view");
        // Seeds the last reported values from the fields, so the first event carries the right old
        // value.
        this.username = view.getUsernameText();
        this.password = view.getPasswordText();
    }

    public JComponent getView() {
        return checkedView();
    }

    /**
     * @return the username typed, or empty when the field is empty
     */
    public Optional<String> getUsername() {
        // An empty field is reported as empty, never as an empty string.
        return Optional.ofNullable(Strings.emptyToNull(checkedView().getUsernameText()));
    }

    /**
     * @return the password typed (possibly {@link #DEFAULT_PASSWORD}), or empty when the field is
     * empty
     */
    public Optional<String> getPassword() {
        return Optional.ofNullable(Strings.emptyToNull(checkedView().getPasswordText()));
    }

    /**
     * Shows the username; a null clears the field. Listeners hear of it when it differs.
     */
    public void setUsername(String username) {
        String text = Strings.nullToEmpty(username);
        CredentialsUiView current = checkedView();
        if (!text.equals(current.getUsernameText())) {
            // setText fires several document events, such as a remove and then an insert. The flag
            // mutes them all, so no half-written value is reported.
            updatingView = true;
            try {
                current.setUsernameText(text);
            } finally {
                updatingView = false;
            }
        }
        // Reports once, outside the muted write. PropertyChangeSupport drops the event when the
        // old and new strings are equal, so an unchanged value stays silent.
        usernameEdited();
    }

    /**
     * Shows the password; a null clears the field. Listeners hear of it when it differs.
     */
    public void setPassword(String password) {
        String text = Strings.nullToEmpty(password);
        CredentialsUiView current = checkedView();
        if (!text.equals(current.getPasswordText())) {
            updatingView = true;
            try {
                current.setPasswordText(text);
            } finally {
                updatingView = false;
            }
        }
        // Same single report as for the username.
        passwordEdited();
    }

    /**
     * Shows the placeholder that stands for a stored password.
     */
    public void setDefaultPassword() {
        setPassword(DEFAULT_PASSWORD);
    }

    /**
     * @param enabled       whether the fields can be edited
     * @param includeLabels whether the labels follow the fields; {@code false} keeps them as they
     *                      are, e.g. while the page is only busy
     */
    public void setUIEnabled(boolean enabled, boolean includeLabels) {
        checkedView().setFieldsEnabled(enabled, includeLabels);
    }

    public void addUsernamePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(USERNAME_PROPERTY, listener);
    }

    public void addPasswordPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(PASSWORD_PROPERTY, listener);
    }

    /**
     * Called by the view on each edit of the username field.
     */
    void usernameEdited() {
        // Edits made while the controller writes the field, or before setView, are not reported.
        if (updatingView || view == null) {
            return;
        }
        String old = username;
        // Stores the new value, so the next event's old value is this one.
        username = view.getUsernameText();
        changeSupport.firePropertyChange(USERNAME_PROPERTY, old, username);
    }

    /**
     * Called by the view on each edit of the password field.
     */
    void passwordEdited() {
        if (updatingView || view == null) {
            return;
        }
        String old = password;
        password = view.getPasswordText();
        changeSupport.firePropertyChange(PASSWORD_PROPERTY, old, password);
    }

    private CredentialsUiView checkedView() {
        // Every public accessor fails fast until a view has been set.
        Preconditions.checkState(view != null, "setView must be called first");
        return view;
    }
}
