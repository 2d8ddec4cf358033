package com.jalvelio.ui.tt;

import com.jalvelio.ui.UiText;

/**
 * Holds the title and message text shown in a confirmation dialog presented by
 * {@link TreeTableUiMasterDetailView#confirmAction}.
 */
public class TreeTableUiConfirmation {

    /**
     * Title and message are held as given; null is not checked.
     */
    private final UiText titleText;
    private final UiText messageText;

    /**
     * @param titleText   dialog title
     * @param messageText confirmation message
     */
    public TreeTableUiConfirmation(UiText titleText, UiText messageText) {
        this.titleText = titleText;
        this.messageText = messageText;
    }

    UiText getTitleText() {
        return titleText;
    }

    UiText getMessageText() {
        return messageText;
    }
}
