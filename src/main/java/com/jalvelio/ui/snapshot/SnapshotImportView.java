/*
 * Builds and runs the snapshot import form, which has a checkbox, a network path panel, and OK and
 * Cancel buttons. During construction it asks the server whether network shares are supported,
 * then load() fills the form from the server's import settings and keeps that model in a field. OK
 * disables the form and hands save() to the async request service. save() checks the panel, builds
 * a new model, has the server validate it and then stores it. On success, change and dispose
 * events go out on the shared bus; on failure an error is shown and the form is re-enabled.
 */
package com.jalvelio.ui.snapshot;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.snapshot.SnapshotImportTransferModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.validation.response.ErrorInfo;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;

import java.awt.Cursor;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;

class SnapshotImportView
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SnapshotImportView.class);
    private final EventBus eventBus;
    private final JCheckBox snapshotsShownCheckBox;
    private final JPanel content;

    private final NetworkPathPanelView                      networkPathPanelView;
    private final RestService                               restService;
    private final RestErrorInfoUtilities.Parser             restErrorInfoParser;
    private final StringResource strRes;
    /**
     * Null until load() succeeds; save() replaces it with a model built from the form and falls
     * back to its old path.
     */
    private       SnapshotImportTransferModel snapshotImportTransferModel;
    private final AsyncRequestService requestService;

    SnapshotImportView(final StringResource strRes,
                       final UiStyles uiStyles,
                       final UiImages uiImages,
                       final EventBus eventBus,
                       final FileChooserFactory fileChooserFactory,
                       final RestService restService,
                       final RestErrorInfoUtilities restErrorInfoUtilities,
                       final AsyncRequestService requestService,
                       final CredentialsUiFactory credentialsFactory)
    {
        this.restService = restService;
        this.eventBus = eventBus;
        this.restErrorInfoParser = restErrorInfoUtilities.parser();
        this.requestService = requestService;
        this.strRes = strRes;
        snapshotsShownCheckBox = new JCheckBox(strRes.getString("ui.snapshot.show.restores.on.disk"));
        snapshotsShownCheckBox.setVerticalTextPosition(SwingConstants.TOP);

        final JButton okButton = new JButton(strRes.getString("ui.ok"));
        final JButton cancelButton = new JButton(strRes.getString("ui.cancel"));

        okButton.addActionListener(e -> onOk());
        cancelButton.addActionListener(e -> onCancel());

        content = new JPanel(new MigLayout("fill", "[fill]", "[][]push[]"));
        final JPanel center = new JPanel(new MigLayout("ins 0, fillx", "[fill]"));
        // The leading push right-aligns the button columns, and skip on the OK button leaves the
        // first cell empty, so OK and Cancel take the second and third cells.
        final JPanel bottom = new JPanel(new MigLayout("ins 0", "push[][][]"));

        // Stays false if the query fails, so the panel is still built, but without network share
        // support.
        boolean isNetworkShareSupported = false;
        try
        {
            isNetworkShareSupported = restService.getForObject("snapshot/networkShareSupported", boolean.class);
        }
        catch (RestClientException ex)
        {
            LOGGER.warn("Failed to query API to determine if network share is supported", ex);
        }
        this.networkPathPanelView = NetworkPathPanelView.thatKeepsAbsentCredentials(
                uiStyles,
                strRes,
                uiImages,
                fileChooserFactory,
                center.getBackground(),
                NetworkPathPanelView.staticUiModelBuilder()
                        .withLocalPathTitleResourceString(
                                "ui.network.credentials.snapshot.export.local.path")
                        .create(),
                NetworkPathPanelView.defaultStatusViewFactory(),
                isNetworkShareSupported,
                credentialsFactory);
        // Toggling the checkbox copies the panel's current field values into its model before the
        // path controls are enabled or disabled.
        snapshotsShownCheckBox.addActionListener(e -> updateModel(snapshotsShownCheckBox.isSelected()));
        center.add(networkPathPanelView.getUI(),
                   "wrap");
        bottom.add(okButton, "skip");
        bottom.add(cancelButton, "");
        content.add(snapshotsShownCheckBox, "wrap");
        content.add(center,
                    "gapleft " + uiStyles.getOptionsCheckboxInset() + ", wrap");
        content.add(bottom, "gaptop 5");
        // Must run last, because load() uses the checkbox and the path panel, which are only ready
        // after the lines above.
        load();
    }

    JComponent getUI()
    {
        return content;
    }

    private void load()
    {
        try
    {
        // If this request fails the model stays null and the panel keeps its defaults.
        this.snapshotImportTransferModel =
                restService.getForObject("snapshot/import",
                                            SnapshotImportTransferModel.class);

    }
    catch (final RestClientException ex)
    {
        LOGGER.warn("Failed to query API to get snapshot import model", ex);
        return;
    }

        // Copies the server model into a panel model, and absent credentials become null.
        final NetworkPathPanelModel.Builder builder = new NetworkPathPanelModel.Builder();
        builder.path(snapshotImportTransferModel.getPath());
        builder.isNetworkPath(snapshotImportTransferModel.isNetworkPath());
        builder.isCredentialsEnabled(snapshotImportTransferModel.isCredentialsEnabled());
        builder.credentials(snapshotImportTransferModel.getCredentials().orElse(null));

        // The checkbox mirrors the enabled flag, and the path controls are enabled only when it is
        // set.
        snapshotsShownCheckBox.setSelected(snapshotImportTransferModel.isEnabled());
        networkPathPanelView.load(false, builder.build());
        enableComponents(snapshotsShownCheckBox.isSelected());
    }

    /**
     * Returns false at the first step that fails: panel validation, server validation or the PUT.
     * It runs as the async request started by saveWorker, after beforeValidate has copied the form
     * into the panel model.
     */
    private boolean save()
    {
        if (!validatePanel())
        {
            return false;
        }

        final NetworkPathPanelModel panelModel = networkPathPanelView.getModel();
        // A null or blank panel path keeps the previous path. For example, a path of "  " with an
        // earlier path of D:\snaps saves D:\snaps, while E:\x is saved as typed, untrimmed.
        snapshotImportTransferModel = new SnapshotImportTransferModel(
                snapshotsShownCheckBox.isSelected(),
                Strings.nullToEmpty(panelModel.getPath()).trim().length() == 0 ? snapshotImportTransferModel.getPath() :
                        panelModel.getPath(),
                panelModel.isNetworkPath(),
                panelModel.isCredentialsEnabled(),
                panelModel.getCredentials());

        // The && short-circuits, so the settings are stored only after the server accepts them.
        return validateModel() && saveSettings(snapshotImportTransferModel);
    }

    /**
     * Any exception from the PUT is shown as its message on the panel and reported as false, so
     * nothing from this step reaches the async error callback.
     */
    private boolean saveSettings(final SnapshotImportTransferModel transferModel)
    {
        try
        {
            restService.put("snapshot/import", transferModel);
        }
        catch (final Exception io)
        {
            networkPathPanelView.setError(io.getMessage());
            return false;
        }

        return true;
    }

    private boolean validatePanel()
    {
        // With the checkbox cleared the path panel is not checked, so the form can be saved
        // whatever the path holds.
        if (!snapshotsShownCheckBox.isSelected())
        {
            return true;
        }

        return networkPathPanelView.validatePanel();
    }

    private boolean validateModel()
    {
        // Nothing to validate if this snapshot panel has not been loaded yet.
        if (snapshotImportTransferModel == null)
        {
            return true;
        }
        try
        {
            // The server signals a rejection with an error response, which arrives here as an
            // exception; other client exceptions are not caught and go on to saveWorker's error
            // callback.
            restService.postForEntity("snapshot/import/validate",
                                      snapshotImportTransferModel,
                                      String.class);
        }
        catch (final RestClientResponseException ex)
        {
            // If the response body does not parse into an ErrorInfo, the original exception is
            // rethrown instead.
            final ErrorInfo errorInfo = restErrorInfoParser.parse(ex).orElseThrow(() -> ex);
            networkPathPanelView.setError(errorInfo.getDetail());
            return false;
        }

        return true;
    }

    private void onOk()
    {
        // Runs first, so the form is disabled, the old error is cleared and the fields are copied
        // into the panel model before save() reads them.
        beforeValidate();

        LOGGER.debug("OK executed.");
        saveWorker();
    }

    private void saveWorker()
    {
        // save() is the work; its boolean result goes to the success callback, and any throwable
        // it raises goes to the error callback.
        requestService.doRequestForObject(
            this::save, 
            success -> {
                if (success)
                {
                    // The change event is posted before the dispose event, so listeners hear of
                    // the new settings before the dialog content view closes the dialog.
                    eventBus.post(new SnapshotImportChangeEvent());
                    eventBus.post(new SnapshotImportDialogDisposeEvent());
                }
                else 
                {
                    // The dialog stays open, with the form re-enabled for another try.
                    afterValidate();
                }
            },
            throwable -> {
                // The same text is logged with the throwable and shown on the panel inside a
                // message that points to the logs.
                final String unexpectedErrorDuringSave = strRes.getString("ui.snapshot.import.error.could.not.save");
                LOGGER.error(unexpectedErrorDuringSave, throwable);
                networkPathPanelView.setError(
                    strRes.format("ui.error.0.refer.to.logs", unexpectedErrorDuringSave));
                afterValidate();
            }
        );
    }

    private void onCancel()
    {
        eventBus.post(new SnapshotImportDialogDisposeEvent());
    }

    private void beforeValidate()
    {
        content.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        networkPathPanelView.resetError();
        networkPathPanelView.setBusy(true);
        final Window window = UiUtilities.getWindowAncestor(getUI());
        if (window != null)
        {
            // Repacks the window after the error is cleared, so the dialog fits its changed
            // content.
            window.pack();
        }
        // Copies the fields into the panel model and disables the path controls while the request
        // runs.
        updateModel(false);
    }

    private void afterValidate()
    {
        // Reverses beforeValidate by re-enabling the path controls, ending the busy state and
        // restoring the cursor.
        enableComponents(true);
        networkPathPanelView.setBusy(false);
        content.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        final Window window = UiUtilities.getWindowAncestor(getUI());
        if (window != null)
        {
            window.pack();
        }
    }

    private void updateModel(final boolean enabled)
    {
        networkPathPanelView.saveContentsToPanelModel();
        enableComponents(enabled);
    }

    private void enableComponents(final boolean enabled)
    {
        networkPathPanelView.enableControls(enabled);
    }
}
