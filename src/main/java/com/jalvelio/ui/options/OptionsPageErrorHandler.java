/*
 * Turns failures from committing or saving options pages into modal Swing error dialogs. Commit
 * failures are reported from the root cause's message. Save failures are routed by exception type:
 * quiet validation failures show nothing, and the two typed exceptions supply their own title,
 * text and whether to show a dialog. Any other non-blank message shown is rewrapped as HTML, with
 * line breaks turned into <br>.
 */
package com.jalvelio.ui.options;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.StringUtilities;
import com.jalvelio.ui.validation.QuietValidationException;
import com.jalvelio.ui.validation.ValidationException;
import com.google.common.base.Throwables;

import java.awt.Component;

import javax.swing.JOptionPane;

class OptionsPageErrorHandler {

    /**
     * Looks through wrappers to the root cause; if its message is blank, a fixed English text is
     * shown while the title still comes from strRes.
     */
    void handlePageCommitFailure(final Component parent, final StringResource strRes, final Throwable throwable) {
        String msg = Throwables.getRootCause(throwable).getMessage();
        if (StringUtilities.isBlank(msg)) {
            JOptionPane.showMessageDialog(
                parent,
                "Unable to commit settings. Is Service running?",
                strRes.getString("ui.error"),
                JOptionPane.ERROR_MESSAGE);
        } else {
            msg = parseMessage(msg);
            JOptionPane.showMessageDialog(
                parent,
                msg,
                strRes.getString("ui.error"),
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Unlike the commit path, this reads the thrown exception's own message, not its root cause's.
     */
    void handlePageSaveFailure(final Component parent, final StringResource strRes, final Throwable throwable) {
        // Tested before ValidationException so that, should it extend that type, it still shows
        // nothing.
        if (throwable instanceof QuietValidationException) {
            return;
        } else if (throwable instanceof CouldNotSaveOptionsException) {
            handleError(parent, new OptionsPageError((CouldNotSaveOptionsException) throwable));
        } else if (throwable instanceof ValidationException) {
            handleError(parent, new OptionsPageError((ValidationException) throwable));
        } else {
            String msg = throwable.getMessage();
            if (StringUtilities.isBlank(msg)) {
                JOptionPane.showMessageDialog(
                    parent,
                    strRes.getString("ui.aod.unable_to_save_settings"),
                    strRes.getString("ui.error"),
                    JOptionPane.ERROR_MESSAGE);
            } else {
                msg = parseMessage(msg);
                JOptionPane.showMessageDialog(
                    parent,
                    msg,
                    strRes.getString("ui.error"),
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void handleError(final Component parent, final OptionsPageError err) {
        // A typed exception can suppress the dialog entirely through showDialogBox.
        if (err.showDialog) {
            JOptionPane.showMessageDialog(
                parent,
                err.message,
                err.title,
                JOptionPane.ERROR_MESSAGE);
        }
    }

    private static final class OptionsPageError {
        private final String title;
        private final String message;
        private final boolean showDialog;
        OptionsPageError(final CouldNotSaveOptionsException ex) {
            title = ex.getTitle();
            message = ex.getMessage();
            showDialog = ex.showDialogBox();
        }
        OptionsPageError(final ValidationException ex) {
            title = ex.getTitle();
            message = ex.getMessage();
            showDialog = ex.showDialogBox();
        }
    }

    /**
     * Example: "<html>Bad\r\nport</html>" becomes "<html>Bad<br>port</html>". \r\n is replaced
     * before a lone \r or \n so one Windows line ending gives one <br>, not two; only
     * all-lowercase or all-uppercase html tags are stripped.
     */
    private String parseMessage(String msg) {
        msg = msg.replaceAll("<html>", "").replaceAll("<HTML>", "");
        msg = msg.replaceAll("</html>", "").replaceAll("</HTML>", "");
        msg = msg.replaceAll("\\r\\n", "<br>").replaceAll("\\r", "<br>").replaceAll("\\n", "<br>");
        msg = "<html>" + msg + "</html>";
        return msg;
    }

}
