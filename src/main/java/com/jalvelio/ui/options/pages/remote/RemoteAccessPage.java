/*
 * Options page for remote management. A checkbox turns it on, and two radio buttons choose between
 * storage-platform and custom access; custom access uses a password set in a separate dialog. load
 * copies the UI model into the controls and attaches the radio listeners, enableControls decides
 * which controls are usable from tunnel, licence and profiling state, and saveContentsToUiModel
 * writes the checkbox and access type back. Results from the password dialog arrive as event-bus
 * messages, and the page is subscribed only while it is displayable.
 */
package com.jalvelio.ui.options.pages.remote;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.remote.RemoteTunnelAccessType;
import com.jalvelio.dto.remote.RemoteTunnelTransferModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiInfoLabel;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.options.AbstractOptionPageFactory;
import com.jalvelio.ui.options.AbstractOptionsPage;
import com.jalvelio.ui.options.OptionPageId;
import com.jalvelio.ui.options.OptionPanelFactory;
import com.jalvelio.ui.options.models.RemoteAccessUiModel;
import com.jalvelio.ui.options.pages.SectionPanel;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.text.MessageFormat;
import java.util.Optional;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class RemoteAccessPage extends AbstractOptionsPage {

    private JCheckBox remoteManagementEnabledCheckBox;
    private JLabel typeAccessInfoLb;
    private ButtonGroup typeAccessRadioGroup;
    private JRadioButton spRadioBt;
    private JRadioButton customRadioBt;
    private JButton passwordButton;
    private JLabel errorLabel;
    private UiInfoLabel note;
    private final StringResource strRes;
    private final RemoteAccessUiModel remoteAccessUiModel;
    private final UiStyles uiStyles;
    private final UiImages uiImages;
    private final RemoteAccessPasswordContentViewFactory remoteAccessPasswordContentViewFactory;
    private final EventBus eventBus;
    /**
     * The radio to restore when a password entry is cancelled. It is set on load, when storage
     * platform is chosen, when custom is chosen and a password already exists, and when a password
     * is accepted.
     */
    private ButtonModel lastSelectedAccessType;
    /**
     * Licence state cached by load and read by enableControls; until load runs it is false, so
     * enableControls would treat the page as unlicensed.
     */
    private boolean isLicensed;

    /**
     * Always returns a present factory; the page itself is built only when createPanel is called,
     * using the dependencies captured here.
     */
    public static synchronized Optional<OptionPanelFactory> getFactory(final AsyncRequestService asyncRequestService, final StringResource strRes, final RemoteAccessUiModel remoteAccessUiModel, final UiStyles uiStyles, final UiImages uiImages, final EventBus eventBus, final RemoteAccessPasswordContentViewFactory remoteAccessPasswordContentViewFactory) {
        return Optional.of(new AbstractOptionPageFactory(OptionPageId.REMOTE_ACCESS, strRes.getString("remote.access.title")) {
            @Override
            public RemoteAccessPage createPanel() throws Exception {
                return new RemoteAccessPage(asyncRequestService, strRes, remoteAccessUiModel, uiStyles, uiImages, eventBus, remoteAccessPasswordContentViewFactory);
            }
        });
    }

    /**
     * Private, so pages come only from getFactory; build runs here so every control exists before
     * load or enableControls uses it.
     */
    private RemoteAccessPage(final AsyncRequestService asyncRequestService, final StringResource strRes, final RemoteAccessUiModel remoteAccessUiModel, final UiStyles uiStyles, final UiImages UiImages, final EventBus eventBus, final RemoteAccessPasswordContentViewFactory remoteAccessPasswordContentViewFactory) {
        super(asyncRequestService);

        this.strRes = strRes;
        this.remoteAccessUiModel = remoteAccessUiModel;
        this.uiStyles = uiStyles;
        this.uiImages = UiImages;
        this.remoteAccessPasswordContentViewFactory = remoteAccessPasswordContentViewFactory;
        this.eventBus = eventBus;
        build();
        // The page is registered on the bus only while it is displayable, so after build; see
        // addNotify and removeNotify.
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Subscribing here rather than in the constructor ties handler delivery to the page being
        // in a displayable hierarchy; removeNotify undoes it, so a removed page stops receiving
        // password events.
        eventBus.register(this);
    }

    @Override
    public void removeNotify() {
        eventBus.unregister(this);
        super.removeNotify();
    }

    private void build() {
        setLayout(new MigLayout("fillx, ins 0", "[fill]"));

        remoteManagementEnabledCheckBox = new JCheckBox(strRes.getString("remote.options.enabled"));
        // Toggling the checkbox recomputes which dependent controls are enabled, because the
        // access radios and the password button require it to be selected.
        remoteManagementEnabledCheckBox.addActionListener(e -> enableControls());

        final SectionPanel sectionPanel = new SectionPanel(strRes, "remote.management.settings.panel", new MigLayout("fillx, ins 0", "", ""));
        add(sectionPanel, "growx, wrap");

        final JPanel section = new JPanel(new MigLayout("fill"));
        sectionPanel.add(section, "span, growx, wrap");

        section.add(remoteManagementEnabledCheckBox, "span, wrap");
        note = new UiInfoLabel(strRes.getString("remote.options.note"));
        section.add(note, "gapleft 20, growx, span");

        typeAccessInfoLb = new JLabel(strRes.getString("remote.type.access.label"));
        section.add(typeAccessInfoLb, "gaptop 25, newline");
        typeAccessRadioGroup = new ButtonGroup();
        spRadioBt = new JRadioButton(strRes.getString("remote.access.type.storage.platform"));
        typeAccessRadioGroup.add(spRadioBt);
        customRadioBt = new JRadioButton(strRes.getString("remote.access.type.custom"));
        typeAccessRadioGroup.add(customRadioBt);
        // Storage platform is preselected so the group starts with a selection; getAccessType
        // throws if neither radio is selected.
        typeAccessRadioGroup.setSelected(spRadioBt.getModel(), true);
        section.add(spRadioBt, "newline");
        section.add(customRadioBt, "newline, split 2");

        passwordButton = new JButton(strRes.getString("remote.access.change.password"));
        passwordButton.addActionListener(e -> changePassword());
        section.add(passwordButton);

        errorLabel = new JLabel();
        errorLabel.setForeground(uiStyles.getWarningForeground());
        errorLabel.setFont(errorLabel.getFont().deriveFont(Font.BOLD));
        errorLabel.setVisible(false);
        section.add(errorLabel, " align right, newline");
        section.setVisible(true);
        sectionPanel.setVisible(true);

    }

    private void changePassword() {
        // The dialog's outcome is not returned here; the page learns of it only through the bus
        // handlers at the end of the class.
        RemoteAccessPasswordView remoteAccessPasswordView = remoteAccessPasswordContentViewFactory.create(strRes.getString("remote.access.password.title"));
        UiDialog dialog = new UiDialog(getOwnerDialog(), uiImages, remoteAccessPasswordView);
        dialog.setVisible(true);
    }

    private JDialog getOwnerDialog() {
        // Returns the nearest JDialog ancestor, or null when the page is not inside one.
        return (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this);

    }

    @Override
    public void load() {
        RemoteTunnelTransferModel model = remoteAccessUiModel.getModel();
        isLicensed = remoteAccessUiModel.isLicensed();
        remoteManagementEnabledCheckBox.setSelected(model.isRemoteManagementEnabled());
        // Both the group selection and lastSelectedAccessType come from the stored type; any other
        // value throws, so a new access type needs a case here.
        switch (model.getAccessType()) {
            case STORAGE_PLATFORM: {
                lastSelectedAccessType = spRadioBt.getModel();
                typeAccessRadioGroup.setSelected(spRadioBt.getModel(), true);
                break;
            }
            case CUSTOM: {
                lastSelectedAccessType = customRadioBt.getModel();
                typeAccessRadioGroup.setSelected(customRadioBt.getModel(), true);
                break;
            }
            default:
                throw new IllegalStateException(MessageFormat.format("Gui unable to handle unknown access type {0}", model.getAccessType()));
        }
        // The listeners are attached after the stored selection is applied, so the first load does
        // not trigger them. Choosing custom when no password exists opens the password dialog at
        // once and leaves lastSelectedAccessType unchanged, so a cancel can restore the previous
        // radio.
        customRadioBt.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                passwordButton.setEnabled(true);
                if (remoteAccessUiModel.isPasswordUsed()) {
                    lastSelectedAccessType = customRadioBt.getModel();
                } else {
                    changePassword();
                }
            }
        });
        // Storage-platform access needs no password, so the button is disabled and this radio
        // becomes the fallback.
        spRadioBt.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                lastSelectedAccessType = spRadioBt.getModel();
                passwordButton.setEnabled(false);
            }
        });
        enableControls();
    }

    @Override
    public void enableControls() {
        boolean configuringDisabled = remoteAccessUiModel.isRemoteControlAccessConfiguringDisabled();
        boolean insightProfiled = remoteAccessUiModel.isDiscoveryProfiled();
        // Controls are usable only when the tunnel is not disabled and the model reports a
        // licence; configuringDisabled then decides the enable state, and either
        // configuringDisabled or discovery profiling makes the error label visible.
        if (!remoteAccessUiModel.isRemoteTunnelDisabled() && isLicensed) {
            enableRemoteManagementControls(!configuringDisabled);
            if (configuringDisabled || insightProfiled) {
                errorLabel.setVisible(true);
            }
        } else {
            enableRemoteManagementControls(false);
            errorLabel.setVisible(true);
        }
        // The message is chosen apart from visibility: no licence first, then discovery profiling,
        // otherwise the general disabled text. This method only ever shows the label; it is hidden
        // only once, in build. For example, licensed with insightProfiled true and
        // configuringDisabled false leaves the controls enabled but shows the insight-profiled
        // text.
        if (!isLicensed) {
            errorLabel.setText(strRes.getString("remote.tunnel.disabled.no.licence"));
        } else {
            if (insightProfiled) {
                errorLabel.setText(strRes.getString("remote.tunnel.insight.profiled"));
            } else {
                errorLabel.setText(strRes.getString("remote.tunnel.disabled.profiled"));
            }
        }
    }

    /**
     * The checkbox and note follow the flag directly; the label and radios also need the checkbox
     * selected, and the password button also needs custom selected. With the flag false,
     * everything is disabled whatever is selected.
     */
    private void enableRemoteManagementControls(boolean configuringEnabled) {
        remoteManagementEnabledCheckBox.setEnabled(configuringEnabled);
        note.setEnabled(configuringEnabled);
        if (configuringEnabled) {
            boolean enabled = remoteManagementEnabledCheckBox.isSelected();
            typeAccessInfoLb.setEnabled(enabled);
            spRadioBt.setEnabled(enabled);
            customRadioBt.setEnabled(enabled);
            passwordButton.setEnabled(enabled && customRadioBt.isSelected());
        } else {
            typeAccessInfoLb.setEnabled(false);
            spRadioBt.setEnabled(false);
            customRadioBt.setEnabled(false);
            passwordButton.setEnabled(false);
        }
    }

    @Override
    protected void saveContentsToUiModel() {
        // The password is not written here; it reaches the model only through
        // handleRemotePasswordOkEvent.
        remoteAccessUiModel.setRemoteTunnelManagementEnabled(remoteManagementEnabledCheckBox.isSelected());
        remoteAccessUiModel.setType(getAccessType());
    }

    @Override
    protected void validateUiModel() {
        // no validation needed
    }

    /**
     * Maps the group's selection to the enum; the throw is reached only when neither radio is
     * selected.
     */
    private RemoteTunnelAccessType getAccessType() {
        if (typeAccessRadioGroup.isSelected(spRadioBt.getModel())) {
            return RemoteTunnelAccessType.STORAGE_PLATFORM;
        } else if (typeAccessRadioGroup.isSelected(customRadioBt.getModel())) {
            return RemoteTunnelAccessType.CUSTOM;
        } else {
            throw new IllegalStateException("Unable to find selection in radio button group");
        }
    }

    @Subscribe
    void handleRemotePasswordOkEvent(RemoteAccessPasswordOkEvent event) {
        // Accepting a password makes the current radio, normally custom, the fallback for later
        // cancels.
        lastSelectedAccessType = typeAccessRadioGroup.getSelection();
        remoteAccessUiModel.setPassword(event.getPassword());
    }

    @Subscribe
    void handleRemotePasswordCancelEvent(RemoteAccessPasswordCancelEvent event) {
        // Reselects the radio that was active before the password attempt; if that is storage
        // platform, its item listener fires and disables the password button.
        typeAccessRadioGroup.setSelected(lastSelectedAccessType, true);
    }
}
