/*
 * Shows task progress in a modal dialog whose content, title texts and default button come from a
 * ContentView. The dialog hands that view a ProgressUICallback, so content buttons route back into
 * the dialog's own actions, which then call the Controller. Task events update the content, the
 * title and the done flag. While a task runs, closing asks the content view to confirm. Once done,
 * closing acts as OK: the dialog is hidden and the Controller is told.
 */
package com.jalvelio.ui.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

@SuppressWarnings("serial")
public class ProgressDialog<P, S> extends JDialog implements TaskProgressView<P, S> {

    /**
     * init is called once, from the dialog constructor, before getContent; reset runs on every
     * start and every hide.
     */
    public interface ContentView<P, S> {

        JComponent getContent();

        void init(ProgressUICallback callback);

        void reset();

        void progress(P progress);

        void completed(S success);

        void cancelled();

        void failed();

        void confirmHide();

        UiText getServiceNotRespondingTitleText();

        UiText getTaskProgressTitleText();

        UiText getTaskNotFoundTitleText();

        UiText getTaskCompletedTitleText();

        UiText getTaskCancelledTitleText();

        UiText getTaskFailedTitleText();

        JButton getDefaultButton();
    }

    /**
     * isCancelled lets failed() tell a cancellation reported as a failure apart from a real
     * failure.
     */
    public interface Controller {
        boolean isCancelled(TaskErrorResult failure);

        void cancelTask();

        void hide();

        void done();

        void viewLogs();
    }

    private final StringResource strRes;
    private final ContentView<P, S> contentView;

    /**
     * Not set by the constructor. setController must run before any button action or completion
     * event, because those paths call it without a null check.
     */
    private Controller controller;

    /**
     * Set by completed, failed, cancelled and missing, and cleared by started and progress;
     * responseFailed leaves it unchanged.
     */
    private boolean done;

    public ProgressDialog(
                          Window owner, StringResource strRes, UiImages uiImages,
                          ContentView<P, S> contentView) {
        super(owner);
        this.strRes = strRes;
        this.contentView = contentView;

        // Modal, so setVisible(true) in started blocks its caller until the dialog is hidden.
        setModal(true);

        setIconImage(uiImages.getImage(UiImage.ICON));
        // The window close button therefore does not dispose the dialog; it goes through
        // confirmHide, the same path as Escape.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                confirmHide();
            }
        });

        ProgressUICallback progressUICallback = new ProgressUICallback() {

            @Override
            public void cancel() {
                ProgressDialog.this.cancel();
            }

            @Override
            public void hide() {
                ProgressDialog.this.hideUI();
            }

            @Override
            public void ok() {
                ProgressDialog.this.ok();
            }

            @Override
            public void viewLogs() {
                ProgressDialog.this.viewLogs();
            }
        };

        contentView.init(progressUICallback);

        JComponent contentPane = contentView.getContent();

        contentPane.registerKeyboardAction(e -> confirmHide(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        setContentPane(contentPane);

        setResizable(false);

        getRootPane().setDefaultButton(contentView.getDefaultButton());
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    private void ok() {
        setVisible(false);
        controller.done();
    }

    /**
     * Before completion, hiding is left to the controller and the dialog stays visible; after
     * completion it acts like OK.
     */
    private void hideUI() {
        if (done) {
            ok();
        } else {
            controller.hide();
        }
    }

    /**
     * Unlike hideUI, a running task first gets a confirmation from the content view instead of
     * reaching the controller.
     */
    private void confirmHide() {
        if (done) {
            ok();
        } else {
            contentView.confirmHide();
        }
    }

    private void cancel() {
        controller.cancelTask();
    }

    private void viewLogs() {
        setVisible(false);
        controller.viewLogs();
    }

    @Override
    public void started(String taskId) {
        done = false;
        contentView.reset();
        setTitle(contentView.getTaskProgressTitleText().toText(strRes));
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    @Override
    public void progress(String taskId, P progress) {
        done = false;
        setTitle(contentView.getTaskProgressTitleText().toText(strRes));
        contentView.progress(progress);
        pack();
    }

    @Override
    public void completed(String taskId, S success) {
        done = true;
        contentView.completed(success);
        // controller.done is called here and again by ok when the user dismisses the dialog, so it
        // can run twice for one task.
        controller.done();
        setTitle(contentView.getTaskCompletedTitleText().toText(strRes));
        pack();
    }

    @Override
    public void failed(String taskId, TaskErrorResult failure) {
        done = true;
        // A failure the controller classifies as a cancellation is shown as cancelled, but it
        // still gets the failed title.
        if (controller.isCancelled(failure)) {
            contentView.cancelled();
        } else {
            contentView.failed();
        }
        controller.done();
        setTitle(contentView.getTaskFailedTitleText().toText(strRes));
        pack();
    }

    @Override
    public void cancelled(String taskId) {
        done = true;
        contentView.cancelled();
        controller.done();
        setTitle(contentView.getTaskCancelledTitleText().toText(strRes));
        pack();
    }

    @Override
    public void responseFailed(String message) {
        // Only the title changes; content and done are untouched, so closing still asks for
        // confirmation unless an earlier event set done.
        setTitle(contentView.getServiceNotRespondingTitleText().toText(strRes));
        pack();
    }

    @Override
    public void missing(String taskId) {
        done = true;
        contentView.failed();
        controller.done();
        setTitle(contentView.getTaskNotFoundTitleText().toText(strRes));
        pack();
    }

    @Override
    public void setVisible(boolean visible) {
        // Every hide, including ok and viewLogs, resets the content, so the next started shows a
        // fresh view.
        super.setVisible(visible);
        if (!visible) {
            contentView.reset();
        }
    }
}
