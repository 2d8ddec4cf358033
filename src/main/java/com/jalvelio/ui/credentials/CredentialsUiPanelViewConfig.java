package com.jalvelio.ui.credentials;

import com.google.common.base.Preconditions;

import java.awt.Color;
import java.util.Optional;

/**
 * Layout of a credentials view: label texts and width, text field gap and width, and background.
 * The with-methods return a changed copy, so one configuration can seed several.
 */
public final class CredentialsUiPanelViewConfig {
    static final String DEFAULT_USERNAME_LABEL_KEY = "ui.credentials.username";
    static final String DEFAULT_PASSWORD_LABEL_KEY = "ui.credentials.password";
    static final int DEFAULT_TEXT_FIELDS_COLUMNS = 20;

    private final int labelWidth;
    private final String usernameLabelKey;
    private final String passwordLabelKey;
    private final int textFieldGapLeft;
    private final int textFieldsColumns;
    private final Color backgroundColor;

    /**
     * Default labels, labels as wide as their text, no extra gap, 20-column fields, background of
     * the look and feel.
     */
    public CredentialsUiPanelViewConfig() {
        // 0 means labels as wide as their text, then the default keys, 0 means no extra gap, then
        // 20 columns, with no background override.
        this(0, DEFAULT_USERNAME_LABEL_KEY, DEFAULT_PASSWORD_LABEL_KEY, 0, DEFAULT_TEXT_FIELDS_COLUMNS);
    }

    /**
     * @param labelWidth        minimum width of the labels in pixels, 0 for their text width
     * @param usernameLabelKey  string resource key of the username label
     * @param passwordLabelKey  string resource key of the password label
     * @param textFieldGapLeft  gap in pixels between a label and its field
     * @param textFieldsColumns width of the fields in columns
     */
    public CredentialsUiPanelViewConfig(int labelWidth, String usernameLabelKey, String passwordLabelKey,
                                        int textFieldGapLeft, int textFieldsColumns) {
        // A null background leaves the look and feel's colour in place.
        this(labelWidth, usernameLabelKey, passwordLabelKey, textFieldGapLeft, textFieldsColumns, null);
    }

    private CredentialsUiPanelViewConfig(int labelWidth, String usernameLabelKey, String passwordLabelKey,
                                         int textFieldGapLeft, int textFieldsColumns, Color backgroundColor) {
        // A zero label width is allowed and means the labels size to their text. A negative width
        // throws.
        Preconditions.checkArgument(labelWidth >= 0, "labelWidth");
        Preconditions.checkArgument(textFieldGapLeft >= 0, "textFieldGapLeft");
        // A field must be at least one column wide.
        Preconditions.checkArgument(textFieldsColumns > 0, "textFieldsColumns");
        this.labelWidth = labelWidth;
        this.usernameLabelKey = Preconditions.checkNotNull(usernameLabelKey, "usernameLabelKey");
        this.passwordLabelKey = Preconditions.checkNotNull(passwordLabelKey, "passwordLabelKey");
        this.textFieldGapLeft = textFieldGapLeft;
        this.textFieldsColumns = textFieldsColumns;
        // May be null, which means the view keeps its default background.
        this.backgroundColor = backgroundColor;
    }

    /**
     * A null colour yields a copy with no background override.
     */
    public CredentialsUiPanelViewConfig withBackgroundColor(Color color) {
        return new CredentialsUiPanelViewConfig(labelWidth, usernameLabelKey, passwordLabelKey,
                textFieldGapLeft, textFieldsColumns, color);
    }

    /**
     * Each copy passes the same checks, so a negative gap or non-positive column count throws
     * here.
     */
    public CredentialsUiPanelViewConfig withTextFieldGapLeft(int gap) {
        return new CredentialsUiPanelViewConfig(labelWidth, usernameLabelKey, passwordLabelKey,
                gap, textFieldsColumns, backgroundColor);
    }

    public CredentialsUiPanelViewConfig withTextFieldsColumns(int columns) {
        return new CredentialsUiPanelViewConfig(labelWidth, usernameLabelKey, passwordLabelKey,
                textFieldGapLeft, columns, backgroundColor);
    }

    int getLabelWidth() {
        return labelWidth;
    }

    String getUsernameLabelKey() {
        return usernameLabelKey;
    }

    String getPasswordLabelKey() {
        return passwordLabelKey;
    }

    int getTextFieldGapLeft() {
        return textFieldGapLeft;
    }

    int getTextFieldsColumns() {
        return textFieldsColumns;
    }

    /**
     * Empty when no background colour was given.
     */
    Optional<Color> getBackgroundColor() {
        return Optional.ofNullable(backgroundColor);
    }
}
