package com.jalvelio.ui.validation;

/**
 * A value entered in the UI failed validation; the title and message are shown to the user in an
 * error dialog.
 */
public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String title;
    private final String detail;
    private final boolean showDialogBox;

    public ValidationException(String title, String message) {
        this(title, message, null);
    }

    public ValidationException(String title, String message, Throwable cause) {
        // The public constructors always ask for a dialog; only a subclass can pass false.
        this(title, message, cause, true);
    }

    /**
     * For subclasses that stop a save without telling the user, see
     * {@link QuietValidationException}.
     */
    protected ValidationException(String title, String message, Throwable cause, boolean showDialogBox) {
        super(message, cause);
        this.title = title;
        this.detail = message;
        this.showDialogBox = showDialogBox;
    }

    /**
     * @return the dialog title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the text shown in the dialog
     */
    @Override
    public String getMessage() {
        // Returns the detail given to the constructor, which getLocalizedMessage and toString also
        // use.
        return detail;
    }

    /**
     * @return {@code false} when the failure has already been shown, or needs no dialog
     */
    public boolean showDialogBox() {
        return showDialogBox;
    }
}
