/*
 * Builds a Swing dialog panel that offers three restore sources: the storage platform default, the
 * account's last known mirror server, or an address and port the user types in. The constructor
 * lays out the components and preselects the choice saved in the restore model. Pressing OK runs
 * local field checks in validate, then disables the controls and either completes at once for the
 * storage option or asks the server to check the chosen address through the async request service.
 * commit stores its result in validateServer and errorMessage, and the completion callback then
 * reads them to post a MirrorSelectCompleteEvent or show the error. Cancel and Escape post a
 * MirrorSelectDisposeEvent.
 */
package com.jalvelio.ui.restore.mirror;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.NumberDocument;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiInfoPanel;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.ui.restore.MirrorRestoreUIModel;
import com.jalvelio.ui.restore.RestoreModel;
import com.jalvelio.ui.settings.AccountSetting;
import com.jalvelio.validation.response.ErrorInfo;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Panel showing all the radio button options for selecting a MS. When a custom server is selected, it is also
 * validated before the selection completes.
 */
public class MirrorSelectPanel {
    /**
     * Set only when an account is present, to the account's mirror server string or a localized
     * unknown text; it is shown in the radio label and split on ':' in getModel.
     */
    private String lastKnown;
    private JPanel main;
    private JLabel labelError;
    private UiInfoPanel busyPanel;
    private JTextField tfAddress;
    private JTextField tfPort;

    private JRadioButton radioAddress;
    private JRadioButton radioMirror;
    private JRadioButton radioStorage;
    private JButton okButton;

    private final StringResource strRes;
    private final AsyncRequestService requestService;
    private final RestService restService;
    private final RestErrorInfoUtilities.Parser restErrorInfoParser;
    private final EventBus eventBus;
    private final UiImages uiImages;
    private final RestoreModel restoreModel;
    private final AccountSetting accountSetting;
    private final UiStyles uiStyles;

    /**
     * Written by commit inside the request service call and read in its completion callback; only
     * a 204 No Content reply sets it true.
     */
    private boolean validateServer;
    /**
     * Filled only in commit's HTTP error branch and shown by the callback when validation failed.
     */
    private String errorMessage;
    /**
     * Gates radioMirror here and in enableComponents, so re-enabling the controls never turns on
     * that option when the account has no mirror server.
     */
    private boolean lastKnownEnabled = false;

    public MirrorSelectPanel(StringResource strRes,
                             AsyncRequestService requestService,
                             RestService restService,
                             RestErrorInfoUtilities restErrorInfoUtilities,
                             EventBus eventBus,
                             UiImages uiImages,
                             RestoreModel restoreModel,
                             UiStyles uiStyles) {
        this.strRes = strRes;
        this.requestService = requestService;
        this.restService = restService;
        this.restErrorInfoParser = restErrorInfoUtilities.parser();
        this.eventBus = eventBus;
        this.uiImages = uiImages;
        this.restoreModel = restoreModel;
        this.uiStyles = uiStyles;
        accountSetting = restoreModel.getAccountSetting();

        create();
    }

    private void create() {

        final JPanel p = new JPanel(new MigLayout());

        //header
        p.add(new JLabel("Restore from:"), "sx 2, wrap 12");

        radioStorage = new JRadioButton(strRes.format("ui.alternate.option.storage.platform.default"));
        p.add(radioStorage, "wrap");

        // With no account, this block does not run, lastKnownEnabled stays false and the last
        // known option is disabled.
        accountSetting.getAccount().ifPresent((AccountDto acc) -> {
            lastKnownEnabled = acc.getMirrorServer().isPresent();
            lastKnown =  acc.getMirrorServer().orElse(strRes.format("ui.alternate.unknown.mirror.server"));
        });

        radioMirror = new JRadioButton(strRes.format("ui.alternate.option.last.known.mirror.0", lastKnown));
        radioMirror.setEnabled(lastKnownEnabled);
        p.add(radioMirror, "wrap");

        radioAddress = new JRadioButton(strRes.format("ui.alternate.option.own.address"));
        // An item listener fires on both selection and deselection; enableComponents recomputes
        // the text fields from radioAddress.isSelected, so they turn on when this option is chosen
        // and off when another one is.
        radioAddress.addItemListener((ItemEvent ie) -> {
            enableComponents(true);
            tfAddress.requestFocus();
        });

        p.add(radioAddress, "wrap");

        // The group keeps at most one of the three sources selected at a time.
        final ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(radioStorage);
        buttonGroup.add(radioMirror);
        buttonGroup.add(radioAddress);

        // The busy indicator is built with an empty text and kept hidden until setBusy(true).
        busyPanel = new UiInfoPanel(strRes, uiImages);
        busyPanel.showLoading(UiText.resource(""));
        busyPanel.setVisible(false);

        // createAddress must run before the info row is built because it creates labelError;
        // adding that label to pInfo moves it there, since a Swing component has one parent.
        p.add(this.createAddress(), "gapleft 22, span, wrap");

        JPanel pInfo = new JPanel(new MigLayout("ins 0, fillx, gap 0"));
        pInfo.add(busyPanel.getUI(), "hidemode 2, al right");
        pInfo.add(labelError, "al right, hidemode 3");
        pInfo.setPreferredSize(new Dimension(300, 20));

        p.add(pInfo, "al right, wrap");

        p.add(this.createButtons(), "sx 2, ax center");

        MirrorRestoreUIModel mrm = restoreModel.getMirrorRestoreUIModel();

        if (mrm.getServer().isPresent()) {
            if (mrm.getSource() == MirrorRestoreUIModel.RestoreSource.LAST_KNOWN) {
                radioMirror.setSelected(true);
                radioMirror.requestFocus();
            } else {
                radioAddress.setSelected(true);
                radioAddress.requestFocus();
                String[] address = mrm.getServer().get().split(":");
                tfAddress.setText(address[0]);
                tfPort.setText(address[1]);
                enableComponents(true);
            }
        } else {
            radioStorage.setSelected(true); //default option
            radioStorage.requestFocus();
        }

        // Escape pressed while focus is anywhere inside the panel acts like Cancel.
        p.registerKeyboardAction(e -> this.onCancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        main = p;
        validateServer = false;
    }

    private JPanel createAddress() {
        final JPanel p = new JPanel(new MigLayout("insets 0"));

        p.add(new JLabel(strRes.getString("ui.alternate.address")));
        tfAddress = new JTextField(30);
        tfAddress.setEnabled(false);
        p.add(tfAddress);

        p.add(new JLabel(strRes.getString("ui.alternate.port")));
        tfPort = new JTextField(5);
        tfPort.setEnabled(false);

        final NumberDocument docPort = new NumberDocument(5);
        tfPort.setDocument(docPort);

        p.add(tfPort, "wrap");
        p.add(new Box(BoxLayout.Y_AXIS)); //dummy component

        labelError = new JLabel();
        labelError.setForeground(uiStyles.getWarningForeground());
        labelError.setFont(labelError.getFont().deriveFont(Font.BOLD));
        p.add(labelError, "sx 3, hidemode 0, wrap");
        // Hidden until setErrorLabel or invalidServer shows a message.
        labelError.setVisible(false);

        return p;
    }

    private JPanel createButtons() {
        final JPanel p = new JPanel(new net.miginfocom.swing.MigLayout());
        okButton = new JButton(strRes.getString("ui.ok"));
        okButton.addActionListener((l) -> this.onOkExecuted());
        p.add(okButton);

        final JButton cancel = new JButton(strRes.getString("ui.cancel"));
        cancel.addActionListener(e -> onCancel());

        p.add(cancel);

        return p;
    }

    private void onCancel() {
        eventBus.post(new MirrorSelectDisposeEvent());
    }

    public JPanel getPanel() {
        return main;
    }

    private void onOkExecuted() {

        // Local checks come first; only input that passes them disables the controls and starts a
        // server request.
        if (validate()) {
            beforeValidate();
            commitWorker();
        }
    }

    private void commitWorker() {
        // No model means the storage option is selected: the selection completes at once with
        // source NONE and an empty server, without a server check.
        if (!this.getModel().isPresent()) {
            eventBus.post(new MirrorSelectCompleteEvent(MirrorRestoreUIModel.RestoreSource.NONE, ""));
        } else {
            final MirrorSelectPanel.Model model = this.getModel().get();
            // Captured before the request so that the server check and the posted event use the
            // same "ip:port" string.
            final String alternateServer = model.getAddress();

            // The callback first re-enables the controls; a false success flag from the request
            // service leads to the generic unable-to-validate message instead of reading
            // errorMessage.
            requestService.doCommand(() -> this.commit(alternateServer), success -> {
                afterValidate();
                if (success) {
                    if (validateServer) {
                        // The address fields are cleared before the event is posted.
                        tfAddress.setText("");
                        tfPort.setText("");

                        eventBus.post(new MirrorSelectCompleteEvent(model.getLocation(), alternateServer));

                    } else {
                        this.setErrorLabel(errorMessage);
                        invalidServer();
                    }
                } else {
                    this.setErrorLabel(strRes.getString("ui.alternate.server.unable.to.validate"));
                    invalidServer();
                }
            });
        }
    }

    /**
     * The server string is passed as the value of the {alternateServer} placeholder, and validity
     * is signalled only by a 204 No Content reply.
     */
    private void commit(String alternateServer) {
        try {
            String url = "account/validate-server?server={alternateServer}";
            final ResponseEntity<String> response = restService.getForEntity(url, String.class, alternateServer);

            // Valid if we receive an HTTP NO_CONTENT status code.
            if (response.getStatusCode().equals(HttpStatus.NO_CONTENT)) {
                validateServer = true;
            }
        } catch (final HttpStatusCodeException ex) {

            // False if we receive a BAD_REQUEST error.
            if (ex.getStatusCode().equals(HttpStatus.BAD_REQUEST)) {
                // A 400 reply gets a localized incorrect-server text. Any other HTTP error takes
                // its detail from the parsed error body, and checkState throws
                // IllegalStateException out of commit when none can be parsed.
                errorMessage = strRes.getString("ui.alternate.server.incorrect");
            } else {
                final Optional<ErrorInfo> errorInfo = restErrorInfoParser.parse(ex);
                Preconditions.checkState(errorInfo.isPresent(), "No error info present");
                errorMessage = errorInfo.get().getDetail();
            }

            validateServer = false;
        }
    }

    /**
     * Mirrors afterValidate; setBusy(true) also hides any earlier error, since both share the info
     * row.
     */
    private void beforeValidate() {
        setBusy(true);
        enableComponents(false);
        main.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    private void afterValidate() {
        enableComponents(true);
        main.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        setBusy(false);
    }

    /**
     * Checks apply only to the typed address option, in order from both fields empty to each one
     * empty to format. The address passes when either Util check accepts it, e.g. "mirror.local"
     * with "8080" is also tried as "mirror.local:8080".
     */
    public boolean validate() {
        if (radioAddress.isSelected()) {
            final String textAddress = tfAddress.getText().trim();
            final String textPort = tfPort.getText().trim();

            if (textAddress.isEmpty() && textPort.isEmpty()) {
                setErrorLabel(strRes.getString("ui.alternate.server.port.and.address.empty"));
                return false;
            }

            if (textAddress.isEmpty()) {
                setErrorLabel(strRes.getString("ui.alternate.server.empty"));
                return false;
            }

            if (textPort.isEmpty()) {
                setErrorLabel(strRes.getString("ui.alternate.server.port.empty"));
                return false;
            }

            if (!Util.validIp(textAddress) && !Util.validUri(textAddress + ":" + textPort)) {
                setErrorLabel(strRes.getString("ui.alternate.server.invalid.address"));
                return false;
            }
        }

        return true;
    }

    private void invalidServer() {
        labelError.setVisible(true);
    }

    private void setErrorLabel(final String message) {
        // Wraps the message in an HTML div so the label renders it right-aligned, and hides the
        // busy indicator that shares the row.
        labelError.setText("<html><div style='text-align: right;'>" + message + "</div></html>");
        busyPanel.setVisible(false);
        labelError.setVisible(true);
    }

    public void setBusy(final boolean busy) {
        if (busy) {
            labelError.setVisible(false);
        }

        busyPanel.setVisible(busy);
    }

    /**
     * The address fields stay off unless the typed address option is selected, and the last known
     * option also needs lastKnownEnabled.
     */
    private void enableComponents(boolean enable) {
        okButton.setEnabled(enable);
        tfAddress.setEnabled(radioAddress.isSelected() && enable);
        tfPort.setEnabled(radioAddress.isSelected() && enable);
        radioAddress.setEnabled(enable);
        radioMirror.setEnabled(lastKnownEnabled && enable);
        radioStorage.setEnabled(enable);
    }

    /**
     * The storage option gives an empty result; the last known option splits lastKnown on ':',
     * e.g. "host:9000" gives ip "host" and port "9000".
     */
    public Optional<MirrorSelectPanel.Model> getModel() {
        if (radioAddress.isSelected()) {
            return Optional.of(new MirrorSelectPanel.Model(tfAddress.getText(), tfPort.getText(),
                    MirrorRestoreUIModel.RestoreSource.CUSTOM));
        } else if (radioMirror.isSelected()) {
            final String[] msAddress = this.lastKnown.split(":");
            return Optional.of(new MirrorSelectPanel.Model(msAddress[0], msAddress[1],
                    MirrorRestoreUIModel.RestoreSource.LAST_KNOWN));
        }

        return Optional.empty();
    }

    public static class Model {
        private final String ip;
        private final String port;
        private final MirrorRestoreUIModel.RestoreSource location;

        public Model(String ip, String port, MirrorRestoreUIModel.RestoreSource location) {
            this.ip = ip;
            this.port = port;
            this.location = location;
        }

        public String getPort() {
            return port;
        }

        String getAddress() {
            return this.ip + ":" + this.port;
        }

        public MirrorRestoreUIModel.RestoreSource getLocation() {
            return location;
        }
    }
}
