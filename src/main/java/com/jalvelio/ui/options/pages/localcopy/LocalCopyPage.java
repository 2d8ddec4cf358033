/*
 * Builds the options page for the local backup copy: an on/off checkbox, the copy location with a
 * button to change it, and how many copies to retain. Two transfer models sit inside
 * LocalCopyUiModel. load() fills the controls from the remote model, or from UiSettings for any
 * key that is profiled, and then resets the local model to the remote one. saveContentsToUiModel()
 * and the location dialog write changes only into the local model. Profiled keys get a tooltip and
 * stay read-only. A warning is shown when the copy is enabled while both VSS and VSS CBT are on in
 * the advanced page model.
 */
package com.jalvelio.ui.options.pages.localcopy;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.localcopy.LocalCopyTransferModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiInfoLabel;
import com.jalvelio.ui.ValueTextPane;
import com.jalvelio.ui.components.CustomJSpinner;
import com.jalvelio.ui.folders.ChangeFileLocationEditor;
import com.jalvelio.ui.folders.WorkingFolderOption;
import com.jalvelio.ui.folders.WorkingFoldersModel;
import com.jalvelio.ui.options.AbstractOptionPageFactory;
import com.jalvelio.ui.options.AbstractOptionsPage;
import com.jalvelio.ui.options.OptionPageId;
import com.jalvelio.ui.options.OptionPanelFactory;
import com.jalvelio.ui.options.models.AdvancedPageUiModel;
import com.jalvelio.ui.options.models.LocalCopyUiModel;
import com.jalvelio.ui.options.pages.SectionPanel;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.snapshot.NetworkPathPanelView;

import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows local copy field.
 */
public class LocalCopyPage extends AbstractOptionsPage {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyPage.class);
    /**
     * Set only in load(); until then it is false, so the change-location button opens the plain
     * editor rather than the network-share one.
     */
    private boolean isNetworkShareSupported;
    private final StringResource strRes;
    private final WorkingFoldersModel workingFoldersModel;
    private final ChangeFileLocationEditor locationEditor;
    private final UiSettings settings;
    private final LocalCopyUiModel localCopyModel;

    /**
     * Returns an empty Optional, logging it, when local copy is not supported, so the caller gets
     * no page to register. Otherwise each createPanel() call builds a new page.
     */
    public synchronized static Optional<OptionPanelFactory> getFactory(final AsyncRequestService asyncRequestService,
            final StringResource strRes,
            final WorkingFoldersModel workingFoldersModel,
            final ChangeFileLocationEditor workingFoldersEditor,
            final UiSettings settings,
            final LocalCopyUiModel localCopyModel,
            final AdvancedPageUiModel advancedPageUiModel) {
        if (localCopyModel.isLocalCopySupported()) {
            return Optional.of(new AbstractOptionPageFactory(OptionPageId.LOCAL_BACKUP_COPY_PAGE, strRes.getString("ui.local.backup.copy.page.title")) {

                @Override
                public LocalCopyPage createPanel() {
                    return new LocalCopyPage(asyncRequestService, strRes, workingFoldersModel, workingFoldersEditor, settings, localCopyModel, advancedPageUiModel);
                }
            });
        } else {
            LOGGER.info("Local copy is not supported");
            return Optional.empty();
        }
    }

    private JCheckBox enabledCheckBox;
    private UiInfoLabel warningLabel;
    private CustomJSpinner<Integer> retainedCopiesField;
    /**
     * Created at field initialisation, before the constructor body runs, so build() can add it
     * straight away.
     */
    private final ValueTextPane localCopyLocationLabel = new ValueTextPane().stretch();
    private final JLabel localCopyLocationTitleLabel;
    private final JButton changeLocationButton;
    private final AdvancedPageUiModel advancedPageUiModel;
    private JLabel retainedCopiesPrefixLabel;
    private JLabel retainedCopiesSuffixLabel;

    private LocalCopyPage(AsyncRequestService asyncRequestService,
            final StringResource strRes,
            final WorkingFoldersModel workingFoldersModel,
            final ChangeFileLocationEditor locationEditor,
            final UiSettings settings,
            final LocalCopyUiModel localCopyModel,
            final AdvancedPageUiModel advancedPageUiModel) {
        super(asyncRequestService);
        this.strRes = strRes;
        this.workingFoldersModel = workingFoldersModel;
        this.locationEditor = locationEditor;
        this.settings = settings;
        this.localCopyModel = localCopyModel;
        this.advancedPageUiModel = advancedPageUiModel;
        // Both components are final and must exist before build() places them in the section
        // panel.
        changeLocationButton = createChangeLocationButton();
        localCopyLocationTitleLabel = new JLabel(strRes.getString("localcopy.options.panel.location.label"));
        build();
    }

    private void build() {
        setLayout(new MigLayout("fillx, ins 0", "[fill]"));

        // Placeholder text, replaced by the real path once load() runs.
        localCopyLocationLabel.setText("Not loaded");
        enabledCheckBox = new JCheckBox(strRes.getString("localcopy.options.enabled"));
        enabledCheckBox.addActionListener(e -> enableControls());
        warningLabel = new UiInfoLabel(strRes.getString("localcopy.options.vss.cbt.warning"));
        // Hidden until setWarning() finds the copy enabled and both VSS flags set.
        warningLabel.setVisible(false);

        SectionPanel sectionPanel = new SectionPanel(strRes, "localcopy.options.panel", new MigLayout("fillx, ins 0", "", ""));
        add(sectionPanel, "growx, wrap");
        sectionPanel.add(enabledCheckBox, "span 3, wrap");
        sectionPanel.add(localCopyLocationTitleLabel, "gapleft 5,split 3, span 4");
        sectionPanel.add(localCopyLocationLabel, "gapleft 10, growx");
        sectionPanel.add(changeLocationButton, "wrap");
        sectionPanel.add(warningLabel, "gapleft 5, hidemode 3, growx, span");
        sectionPanel.setVisible(true);

        retainedCopiesPrefixLabel = new JLabel(strRes.getString("localcopy.options.retained.copies.prefix"));
        retainedCopiesSuffixLabel = new JLabel(strRes.getString("localcopy.options.retained.copies.suffix"));
        // The spinner starts at 1 and accepts whole numbers from 1 to 999 in steps of 1.
        retainedCopiesField = new CustomJSpinner<>(new SpinnerNumberModel(1, 1, 999, 1));
        SectionPanel retentionPanel = new SectionPanel(strRes, "localcopy.options.panel.retention", new MigLayout("ins 0", "", ""));
        add(retentionPanel, "growx, wrap");
        retentionPanel.add(retainedCopiesPrefixLabel, "gapleft 22");
        retentionPanel.add(retainedCopiesField.getComponent(), "");
        retentionPanel.add(retainedCopiesSuffixLabel, "wrap");
        retentionPanel.setVisible(true);
    }

    private JButton createChangeLocationButton() {
        JButton changeLocationButton = new JButton(strRes.getString("localcopy.options.panel.change.location.button"));
        changeLocationButton.addActionListener(e -> launchChangeLocationDialog());
        return changeLocationButton;
    }

    private void launchChangeLocationDialog() {
        // On the network-share path, the editor is seeded with the path, network flag and
        // credentials of the current local model; absent credentials are passed to the builder as
        // null.
        if (isNetworkShareSupported) {
            NetworkPathPanelView.ThatDiscardsAbsentCredentials.Model.Builder networkPathPanelModelBuilder
                    = new NetworkPathPanelView.ThatDiscardsAbsentCredentials.Model.Builder();
            LocalCopyTransferModel model = localCopyModel.getLocalModel();
            networkPathPanelModelBuilder.path(model.getPath());
            networkPathPanelModelBuilder.isNetworkPath(model.isNetworkPath());
            networkPathPanelModelBuilder.credentials(model.getCredentials().orElse(null));
            NetworkPathPanelView.ThatDiscardsAbsentCredentials.Model networkPathPanelModel = networkPathPanelModelBuilder.build();
            locationEditor.editNetworkShareableLocation(this,
                    this.settings,
                    networkPathPanelModel,
                    workingFoldersModel,
                    WorkingFolderOption.EDIT_LOCAL_BACKUP_COPY);
        } else {
            locationEditor.edit(this,
                    this.settings,
                    workingFoldersModel,
                    WorkingFolderOption.EDIT_LOCAL_BACKUP_COPY);
        }
        // The path is read back from the local model after the editor call, so the label shows
        // whatever the editor left there. The remote model is then replaced with the committed
        // local one.
        localCopyLocationLabel.setText(localCopyModel.getLocalModel().getPath());
        localCopyModel.replaceRemoteWithCommittedLocal();
    }

    @Override
    public void load() {
        String profiledTooltip = strRes.getString("localcopy.options.tooltip.profiled");
        final LocalCopyTransferModel remoteModel = localCopyModel.getRemoteModel();
        // Cached here so the change-location dialog knows which editor to open.
        this.isNetworkShareSupported = localCopyModel.isLocalCopyNetworkShareSupported();
        // For each of the three keys, a profiled value in UiSettings takes priority over the
        // remote model and sets the profiled tooltip. Otherwise the tooltip is cleared with null.
        if (settings.isProfiled("localcopy.enabled")) {
            enabledCheckBox.setToolTipText(profiledTooltip);
            enabledCheckBox.setSelected(settings.getBoolean("localcopy.enabled"));
        } else {
            enabledCheckBox.setToolTipText(null);
            enabledCheckBox.setSelected(remoteModel.isEnabled());
        }

        if (settings.isProfiled("localcopy.path")) {
            localCopyLocationLabel.setText(settings.getString("localcopy.path"));
            changeLocationButton.setToolTipText(profiledTooltip);
            localCopyLocationLabel.setToolTipText(profiledTooltip);
            localCopyLocationTitleLabel.setToolTipText(profiledTooltip);
        } else {
            localCopyLocationLabel.setText(remoteModel.getPath());
            changeLocationButton.setToolTipText(null);
            localCopyLocationLabel.setToolTipText(null);
            localCopyLocationTitleLabel.setToolTipText(null);
        }

        if (settings.isProfiled("localcopy.retention")) {
            retainedCopiesPrefixLabel.setToolTipText(profiledTooltip);
            retainedCopiesSuffixLabel.setToolTipText(profiledTooltip);
            retainedCopiesField.getComponent().setToolTipText(profiledTooltip);
            // The profiled retention is stored as a string and converted with Integer.parseInt,
            // which throws NumberFormatException if the text is not a whole number.
            retainedCopiesField.getComponent().setValue(Integer.parseInt(settings.getString("localcopy.retention")));
        } else {
            retainedCopiesPrefixLabel.setToolTipText(null);
            retainedCopiesSuffixLabel.setToolTipText(null);
            retainedCopiesField.getComponent().setToolTipText(null);
            retainedCopiesField.getComponent().setValue(remoteModel.getCopiesToKeep());
        }

        // Discards any unsaved local edits, so a later save builds on the freshly loaded remote
        // model.
        localCopyModel.setLocalModel(remoteModel);
        setWarning();
    }

    @Override
    public void enableControls() {
        enabledCheckBox.setEnabled(!settings.isProfiled("localcopy.enabled"));
        // The location controls need the copy to be enabled and the path to be free of any
        // profile. For example, with the box ticked but the path profiled, all three stay
        // disabled.
        boolean changeLocationIsEnabled = enabledCheckBox.isSelected() && !settings.isProfiled("localcopy.path");
        changeLocationButton.setEnabled(changeLocationIsEnabled);
        localCopyLocationLabel.setEnabled(changeLocationIsEnabled);
        localCopyLocationTitleLabel.setEnabled(changeLocationIsEnabled);
        // A profiled retention always locks the spinner. Otherwise the spinner follows the enabled
        // checkbox.
        if (settings.isProfiled("localcopy.retention")) {
            retainedCopiesField.getComponent().setEnabled(false);
        } else {
            retainedCopiesField.getComponent().setEnabled(enabledCheckBox.isSelected());
        }
        setWarning();
    }

    private void setWarning() {
        // All three conditions must hold for the warning to show. Unticking the box hides it even
        // if both VSS flags remain on.
        if (enabledCheckBox.isSelected() && advancedPageUiModel.isVssCbtEnabled() && advancedPageUiModel.isVssEnabled()) {
            warningLabel.setVisible(true);
        } else {
            warningLabel.setVisible(false);
        }
    }

    @Override
    protected void saveContentsToUiModel() {
        final LocalCopyTransferModel oldModel = localCopyModel.getLocalModel();
        // The builder starts from the current local model, so any field not set below, such as the
        // path chosen in the location dialog, keeps its existing value.
        final LocalCopyTransferModel.Builder builder = new LocalCopyTransferModel.Builder(oldModel);
        if (!settings.isProfiled("localcopy.enabled")) {
            builder.enabled(enabledCheckBox.isSelected());
        }
        // Retention is written only when the copy counts as enabled, either ticked or forced by a
        // profile, and retention itself is not profiled. For example, an unticked, unprofiled box
        // leaves copiesToKeep unchanged.
        if ((enabledCheckBox.isSelected() || settings.isProfiled("localcopy.enabled"))
                && !settings.isProfiled("localcopy.retention")) {
            builder.copiesToKeep(retainedCopiesField.commitAndGetValue());
        }
        localCopyModel.setLocalModel(builder.build());
    }

    @Override
    protected void validateUiModel() {
        // nothing to validate
    }

    @Override
    protected void focused() {
        setWarning();
    }
}
