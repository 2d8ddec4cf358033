/*
 * Lets the user view and change a server-side boolean at "wib/allowSsbToAnyVolume" in a small
 * modal dialog. The constructor starts a background GET, and the checkbox stays disabled until
 * that value arrives and is kept as the baseline. Apply becomes enabled only while the checkbox
 * differs from the baseline. Apply sends a background PUT; on success the dialog closes, and
 * switching the flag on also opens a reboot reminder. Every close goes through a private
 * CloseEvent posted on the shared bus, which is handled only between opened() and the handler's
 * own unregister.
 */
package com.jalvelio.ui.options.pages.wib;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.components.HtmlPane;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.dialog.UiDialogView;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OverrideCriticalVolumesDialogContentView implements UiDialogContentView {
    private final Logger log = LoggerFactory.getLogger(OverrideCriticalVolumesDialogContentView.class);
    private final StringResource strRes;
    private final EventBus eventBus;
    private final UiImages uiImages;
    private final Window parentWindow;
    private final RestService restService;
    private final JPanel content;
    private final HtmlPane message;
    private final JCheckBox checkbox;
    private final JButton applyButton;
    private final JButton cancelButton;
    private final JLabel errorMessage;
    private UiDialogView parentView;
    /**
     * Holds the value fetched by the initial query; it stays false if the query fails.
     */
    private boolean initialOverrideValue;

    OverrideCriticalVolumesDialogContentView(
            final StringResource strRes,
            final EventBus eventBus,
            final UiStyles uiStyles,
            final UiImages uiImages,
            final Window parentWindow,
            final RestService restService) {
        this.strRes = strRes;
        this.eventBus = eventBus;
        this.uiImages = uiImages;
        this.parentWindow = parentWindow;
        this.restService = restService;
        message = new HtmlPane(strRes.getString("wib.override.body"));
        checkbox = new JCheckBox(strRes.getString("wib.override.checkbox"));
        // The checkbox is disabled until the baseline is known, so no change can be compared
        // against a value that has not been fetched yet.
        checkbox.setEnabled(false);
        checkbox.addActionListener(this::checkboxChanged);

        applyButton = new JButton(strRes.getString("wib.override.apply"));
        applyButton.setEnabled(false);
        applyButton.addActionListener(this::applyClicked);

        cancelButton = new JButton(strRes.getString("wib.override.cancel"));
        // Cancel posts an event instead of disposing directly, so handleCloseEvent both disposes
        // and unregisters in one place.
        cancelButton.addActionListener((e) -> eventBus.post(new CloseEvent()));

        errorMessage = new JLabel();
        errorMessage.setForeground(uiStyles.getWarningForeground());
        errorMessage.setVisible(false);

        content = new JPanel(new MigLayout("gap 10 10, ins 10 20 10 20, fill"));
        content.add(message, "wrap");
        content.add(checkbox, "wrap");
        // With "hidemode 3" the hidden error label takes no space; showError repacks the dialog
        // when it appears or disappears.
        content.add(errorMessage, "hidemode 3, wrap");
        content.add(applyButton, "split, align center");
        content.add(cancelButton, "hidemode 3");

        // The query starts before setParentView can run, so the result may arrive while parentView
        // is still null; showError guards against that.
        asyncQueryOverrideStatus();
    }

    private void asyncQueryOverrideStatus() {
        new SwingWorker<Boolean, Object>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                return restService.getForObject("wib/allowSsbToAnyVolume", Boolean.class);
            }

            @Override
            protected void done() {
                try {
                    final Boolean result = get();
                    // done() runs on the event dispatch thread, so the baseline and the checkbox
                    // state are updated there.
                    initialOverrideValue = result;
                    checkbox.setSelected(result);
                    checkbox.setEnabled(true);
                    // Passing null hides any error left from an earlier attempt.
                    showError(null);
                } catch (InterruptedException e) {
                    log.error("Windows Image Backup allowSsbToAnyVolume query interrupted", e);
                    showError(strRes.getString("wib.could.not.query.allowssbtoanyvolume"));
                } catch (ExecutionException e) {
                    log.error("Windows Image Backup allowSsbToAnyVolume query failed", e);
                    showError(strRes.getString("wib.could.not.query.allowssbtoanyvolume"));
                }
            }
        }.execute();
    }

    private void checkboxChanged(ActionEvent e) {
        // Example: with a baseline of true, unticking gives false != true and enables Apply;
        // ticking again disables it.
        applyButton.setEnabled(checkbox.isSelected() != initialOverrideValue);
    }

    private void applyClicked(ActionEvent e) {
        // The value is read here on the event dispatch thread and handed to the worker, which
        // never touches the checkbox.
        final boolean allowSsbToAnyVolume = checkbox.isSelected();
        asyncUpdateOverride(allowSsbToAnyVolume);
    }

    private void asyncUpdateOverride(final boolean allowSsbToAnyVolume) {
        new SwingWorker<Void, Object>() {
            @Override
            protected Void doInBackground() throws Exception {
                restService.put("wib/allowSsbToAnyVolume", allowSsbToAnyVolume);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // The dialog closes on success whichever way the flag changed; only turning it
                    // on adds the reminder below.
                    eventBus.post(new CloseEvent());
                    if (allowSsbToAnyVolume) {
                        // The reminder is parented to the window that opened this dialog, not to
                        // this dialog, which has just been asked to close.
                        UiDialog dialog = new UiDialog(parentWindow, uiImages, new RebootReminderDialogContentView(strRes, eventBus));
                        dialog.setVisible(true);
                    }
                } catch (InterruptedException e) {
                    log.error("Windows Image Backup query interrupted", e);
                    // On failure the dialog stays open with the error shown, so the user can retry
                    // or cancel.
                    showError(strRes.getString("wib.could.not.update.allowssbtoanyvolume"));
                } catch (ExecutionException e) {
                    log.error("Windows Image Backup query failed", e);
                    showError(strRes.getString("wib.could.not.update.allowssbtoanyvolume"));
                }
            }
        }.execute();
    }

    /**
     * Null hides the label and clears its text. The dialog is repacked only when visibility flips:
     * replacing one shown error with another keeps wasVisible and isVisible both true, so no
     * repack happens.
     */
    private void showError(final String msg) {
        final boolean wasVisible = errorMessage.isVisible();
        errorMessage.setVisible(msg != null);
        errorMessage.setText(null == msg ? "" : msg);
        if (wasVisible != errorMessage.isVisible()) {
            if (null != parentView) {
                parentView.pack();
            }
        }
    }

    @Override
    public void setParentView(UiDialogView view) {
        parentView = view;
        if (null != view) {
            view.setTitle(strRes.getString("wib.override.title"));
            view.setResizable(false);
            view.setModal(true);
            view.setDefaultButton(applyButton);
            view.pack();
        }
    }

    @Override
    public JComponent getUI() {
        return content;
    }

    @Override
    public void opened() {
        eventBus.register(this);
    }

    @Override
    public void closing() {
        // A window close takes the same path as the Cancel button.
        eventBus.post(new CloseEvent());
    }

    @Subscribe
    void handleCloseEvent(final CloseEvent event) {
        if (null != parentView) {
            parentView.dispose();
        }
        eventBus.unregister(this);
    }

    /**
     * Guava's EventBus dispatches by event type, so this private class reaches only handlers in
     * this view. The reboot reminder's CloseEvent is a separate type.
     */
    private static class CloseEvent {
    }
}
