/*
 * Builds the VSS section of the advanced options page and keeps its controls in step with the
 * AdvancedPageUiModel. The section holds a description, an enable check box, a provider label and
 * combo box, and a warning label, and it is added to the parent page. The panel and check box are
 * also handed to a VssCbtSection, which adds its own controls. A change listener on the check box
 * refreshes provider enablement, the warning and the CBT settings. loadContentsFromUiModel fills
 * the controls from the model and the provider id setting, and saveContentsToUiModel writes them
 * back.
 */
package com.jalvelio.ui.options.pages.advanced;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.vss.VssModelDto;
import com.jalvelio.dto.vss.VssProviderModelDto;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiInfoLabel;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.options.models.AdvancedPageUiModel;
import com.jalvelio.ui.options.models.LocalCopyUiModel;
import com.jalvelio.ui.options.pages.FeatureStatusService;
import com.jalvelio.ui.options.pages.GuiUtils;
import com.jalvelio.ui.options.pages.SectionPanel;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.settings.UiVssProviderIdSetting;
import com.jalvelio.ui.validation.ValidationException;
import com.jalvelio.ui.vss.VssProviderUiModel;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.awt.Container;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

class VssSnapshotUi implements VolumeSnapshotUi
{
    private final UiSettings settings;
    private final UiVssProviderIdSetting uiVssProviderIdSetting;
    private final StringResource strRes;
    private final AdvancedPageUiModel advancedPageUiModel;
    private final VssCbtSection vssCbtSection;
    /**
     * Last check box state the listener acted on; provider enablement, the warning and the CBT
     * section all read it. Swing fires change events for rollover and press as well as selection,
     * so the listener compares against this value and reacts only when the selection really
     * changed.
     */
    private boolean vssEnabledChecked;
    private final SectionPanel vssPanel;
    private final JCheckBox enableVssCheckBox;
    private final JLabel vssProviderLabel;
    private final JComboBox<VssProviderUiModel> vssProviderComboBox;
    private final UiInfoLabel warningLabel;

    VssSnapshotUi(AsyncRequestService asyncRequestService, UiStyles uiStyles, UiSettings settings, UiVssProviderIdSetting uiVssProviderIdSetting, StringResource strRes, AdvancedPageUiModel advancedPageUiModel, LocalCopyUiModel localCopyUiModel, UiDeveloperMode uiDeveloperMode, Container parentPage)
    {
        this.settings = settings;
        this.uiVssProviderIdSetting = uiVssProviderIdSetting;
        this.strRes = strRes;
        this.advancedPageUiModel = advancedPageUiModel;

        // The section gets a method reference rather than a status object, so each call reads the
        // current feature status from the model.
        vssCbtSection = new VssCbtSection(strRes, uiDeveloperMode, settings, advancedPageUiModel, localCopyUiModel, uiStyles, asyncRequestService, this::getFeatureStatus);

        vssEnabledChecked = advancedPageUiModel.isVssEnabled();

        vssPanel = new SectionPanel(strRes, "ui.aop.vss.heading", new MigLayout("fillx, ins 0"));
        parentPage.add(vssPanel, "growx, hidemode 3, wrap");

        JLabel vssDescription = new JLabel(strRes.getString("ui.aop.enable.vss.description"));
        enableVssCheckBox = new JCheckBox(strRes.getString("ui.aop.enable.vss"));
        enableVssCheckBox.setVerticalTextPosition(SwingConstants.TOP);
        // Set before the listener is added below, so this initial selection triggers no refresh.
        enableVssCheckBox.setSelected(vssEnabledChecked);
        vssPanel.add(vssDescription, "gapleft 5, wrap");
        vssPanel.add(enableVssCheckBox, "wrap");

        vssProviderLabel = new JLabel(strRes.getString("ui.aop.vss.provider.label"));
        vssProviderComboBox = new JComboBox<>();
        vssProviderLabel.setLabelFor(vssProviderComboBox);
        // The provider controls stay hidden until loadProviders fills the combo box.
        vssProviderLabel.setVisible(false);
        vssProviderComboBox.setVisible(false);
        vssPanel.add(vssProviderLabel, "gapleft 18, hidemode 3, split");
        vssPanel.add(vssProviderComboBox, "hidemode 3, wrap");

        vssCbtSection.add(vssPanel, enableVssCheckBox);

        warningLabel = new UiInfoLabel(strRes.getString("ui.vss.setting.ignored.due.to.backup.selection"));
        warningLabel.setVisible(false);
        vssPanel.add(warningLabel, "gapleft 18, hidemode 3, gaptop 10, growx, span");

        enableVssCheckBox.addChangeListener(l ->
        {
            if (vssEnabledChecked != enableVssCheckBox.isSelected())
            {
                enableVssCheckBoxChange();
                vssCbtSection.toggleSettings(enableVssCheckBox.isSelected());
            }
        });

        // The CBT section starts from the model's flag, because no listener call has run yet.
        vssCbtSection.load(vssEnabledChecked);
    }

    /**
     * Builds a new combo model from the providers in the VSS model and selects the one whose id
     * equals the stored setting. When nothing matches, including when the list is empty, an extra
     * "unknown" entry carrying the stored id is added and selected, so a later save keeps that id.
     * For example, stored id "x" with two listed providers gives three entries, and the third is
     * selected.
     */
    private void loadProviders()
    {
        VssModelDto vssModel = advancedPageUiModel.getVssModel();

        DefaultComboBoxModel<VssProviderUiModel> providerModel = new DefaultComboBoxModel<>();

        String providerId = uiVssProviderIdSetting.getValue(settings);
        VssProviderUiModel newSelectedItem = null;

        for(VssProviderModelDto entry : vssModel.getProviders())
        {
            VssProviderUiModel item = new VssProviderUiModel(entry.getId(), entry.getName(), entry.getVersion());
            providerModel.addElement(item);

            if(Objects.equals(providerId, item.getId()))
            {
                newSelectedItem = item;
            }
        }

        if(newSelectedItem == null)
        {
            VssProviderUiModel item = new VssProviderUiModel(providerId, strRes.format("ui.aop.vss.provider.unknown", providerId), "");
            providerModel.addElement(item);
            newSelectedItem = item;
        }

        // The fallback entry means the model holds at least one item at this point.
        boolean visible = providerModel.getSize() != 0;

        vssProviderLabel.setVisible(visible);
        vssProviderComboBox.setVisible(visible);
        vssProviderComboBox.setModel(providerModel);
        vssProviderComboBox.setSelectedItem(newSelectedItem);
        updateProviderState();
    }

    private void updateProviderState()
    {
        boolean enabled;
        String tooltipText;

        // A profiled setting locks the provider choice and shows the profiling tooltip. Otherwise
        // the controls follow the check box, and the tooltip is cleared.
        if(uiVssProviderIdSetting.isProfiled(settings))
        {
            enabled = false;
            tooltipText  = strRes.getString("ui.aop.profiling.tooltip");
        }
        else
        {
            enabled = vssEnabledChecked;
            tooltipText = null;
        }

        vssProviderLabel.setEnabled(enabled);
        vssProviderLabel.setToolTipText(tooltipText);

        vssProviderComboBox.setEnabled(enabled);
        vssProviderComboBox.setToolTipText(tooltipText);
    }

    private void enableVssCheckBoxChange()
    {
        // The whole panel is hidden when the feature status reports VSS as unsupported.
        vssPanel.setVisible(getFeatureStatus().isVssSupported());

        // Must be set before the two updates below, because both read it.
        vssEnabledChecked = enableVssCheckBox.isSelected();
        updateProviderState();
        updateWarningLabel();
    }

    private void updateWarningLabel()
    {
        Optional<String> vssError = getVssError();
        if (vssError.isPresent())
        {
            warningLabel.setText(vssError.get());
            warningLabel.setVisible(true);
        }
        else
        {
            warningLabel.setVisible(false);
        }
    }

    private FeatureStatusService.FeatureStatus getFeatureStatus()
    {
        return advancedPageUiModel.getFeatureStatus();
    }

    /**
     * Collects a display name for each selected backup type that needs VSS. A message is produced
     * only when at least one is selected and VSS is off.
     */
    private Optional<String> getVssError()
    {
        List<String> features = Lists.newArrayList();
        if (getFeatureStatus().isFsrSelection())
            features.add(strRes.getString("ui.backup.fsr.mode"));
        if (getFeatureStatus().isExchangeSelection())
            features.add(strRes.getString("exchange.product.name"));
        if (getFeatureStatus().isHyperVSelection())
            features.add(strRes.getString("hyperv.product.name"));
        if (getFeatureStatus().isSqlSelection())
            features.add(strRes.getString("ui.microsoft.sql.server"));
        if (getFeatureStatus().isSystemStateSelection())
            features.add(strRes.getString("ui.system.state"));
        if (getFeatureStatus().isGenericVssSelection())
            features.add(strRes.getString("ui.vss.writers"));
        boolean showWarning = !features.isEmpty() && !vssEnabledChecked;
        if (showWarning)
        {
            int size = features.size();
            // The singular key gets one argument. The plural key gets all names but the last
            // joined by ", " plus the last name separately: A, B, C gives "A, B" and "C".
            String key = (size == 1 ? "ui.vss.setting.ignored.due.to.backup.selection.singular" : "ui.vss.setting.ignored.due.to.backup.selection.plural");
            Object[] args;
            if (size > 1)
            {
                StringBuilder sb = new StringBuilder();
                Joiner.on(", ").appendTo(sb, features.stream().limit(size - 1).collect(Collectors.toList()));
                args = new Object[]
                { sb.toString(), features.get(size-1) };

            }
            else
            {
                args = new Object[]
                { features.get(0) };
            }
            return Optional.of(strRes.format(key, args));
        }
        return Optional.empty();
    }

    @Override
    public void loadContentsFromUiModel()
    {
        // If this changes the selection, the listener fires at once and updates vssEnabledChecked,
        // so the two calls below see the new state.
        enableVssCheckBox.setSelected(advancedPageUiModel.isVssEnabled());
        loadProviders();
        vssCbtSection.load(vssEnabledChecked);
    }

    @Override
    public void saveContentsToUiModel()
    {
        advancedPageUiModel.setVssEnabled(enableVssCheckBox.isSelected());
        VssProviderUiModel selectedItem = (VssProviderUiModel)vssProviderComboBox.getSelectedItem();
        // With no selection an empty id is stored. The unknown fallback entry saves its stored id
        // unchanged.
        uiVssProviderIdSetting.setValue(settings, selectedItem == null ? "" : selectedItem.getId());
        vssCbtSection.commit();
    }

    @Override
    public void validate() throws ValidationException
    {
        vssCbtSection.validate();
    }

    @Override
    public void onFocused()
    {
        // Both warnings are recomputed from the current feature status and check box state each
        // time the page gains focus.
        updateWarningLabel();
        vssCbtSection.updateWarningLabel(vssEnabledChecked);
    }

    @Override
    public void enableControls()
    {
        GuiUtils.profileDisable(strRes.getString("ui.profiling.tooltip"), settings, "backup.enable.vss", enableVssCheckBox);
    }
}
