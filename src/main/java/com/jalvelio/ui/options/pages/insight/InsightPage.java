/*
 * Builds the options page that switches the Insight feature on or off and chooses whether its scan
 * button and scan logs are shown. The page reads its starting state from InsightUiModel in load(),
 * inverting the model's disabled and hide flags into positive checkbox states, and
 * saveContentsToUiModel() inverts them back. enableControls() runs on each toggle of the master
 * checkbox, so the two dependent checkboxes follow it. When the model reports the feature as
 * profiled, every control is greyed out and a warning label explains why.
 */
package com.jalvelio.ui.options.pages.insight;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.scan.InsightTransferModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiInfoLabel;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.options.AbstractOptionPageFactory;
import com.jalvelio.ui.options.AbstractOptionsPage;
import com.jalvelio.ui.options.OptionPageId;
import com.jalvelio.ui.options.OptionPanelFactory;
import com.jalvelio.ui.options.models.InsightUiModel;
import com.jalvelio.ui.options.pages.SectionPanel;
import com.google.common.eventbus.EventBus;

import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class InsightPage extends AbstractOptionsPage {

    
    private final StringResource strRes;
    private final UiStyles uiStyles;
    private final InsightUiModel insightUiModel;
    private UiInfoLabel note;
    private JLabel descriptionLb;
    private JLabel errorLabel;
    private JCheckBox insightEnabledCheckbox;
    private JCheckBox insightShowScanButtonCheckbox;
    private JCheckBox insightShowScanLogsCheckbox;
    
    /**
     * Each createPanel() call on the returned factory builds a new page from the same captured
     * collaborators, under the INSIGHT_PAGE id and the localized title.
     */
    public synchronized static OptionPanelFactory getFactory(final AsyncRequestService asyncRequestService, 
            final StringResource strRes,
            final InsightUiModel insightUiModel,
            final UiStyles uiStyles,
            final EventBus eventBus){
        return new AbstractOptionPageFactory(OptionPageId.INSIGHT_PAGE, strRes.getString("ui.insight.title")){

            @Override
            public InsightPage createPanel() {
                return new InsightPage(asyncRequestService, strRes, insightUiModel, uiStyles, eventBus);
            }
        };
    }

    protected InsightPage(AsyncRequestService asyncRequestService,
            final StringResource strRes,
            final InsightUiModel insightUiModel,
            final UiStyles uiStyles,
            final EventBus eventBus) {
        super(asyncRequestService);
        this.strRes = strRes;
        this.insightUiModel = insightUiModel;
        this.uiStyles = uiStyles;
        // build() runs before the page is registered on the event bus, so every component field is
        // already assigned by the time registration happens.
        build();
        eventBus.register(this);
    }

    private void build(){
        insightEnabledCheckbox = new JCheckBox(strRes.getString("ui.insight.enable"));
        // Toggling the master checkbox re-runs enableControls(), which enables or disables the
        // scan-button and scan-log checkboxes to match the new selection.
        insightEnabledCheckbox.addActionListener(e -> enableControls());

        setLayout(new MigLayout("fillx, ins 0", "[fill]"));
        
        SectionPanel sectionPanel = new SectionPanel(strRes, "ui.insight.settings.panel", new MigLayout("fillx, ins 0", "", ""));
        add(sectionPanel, "growx, wrap");
        JPanel section = new JPanel(new MigLayout("fillx", "[fill]"));
        sectionPanel.add(section, "span, growx, wrap");
        
        descriptionLb = new UiInfoLabel(strRes.getString("ui.insight.description"));
        descriptionLb.setFont(getFont().deriveFont(Font.PLAIN));
        section.add(descriptionLb, "gapleft 5, span, wrap");
        
        note = new UiInfoLabel(strRes.getString("ui.insight.note"));
        section.add(note, "gapleft 5, gaptop 10, growx, span");
        section.add(insightEnabledCheckbox, "gaptop 10, span, wrap");
        insightShowScanButtonCheckbox = new JCheckBox(strRes.getString("ui.insight.hide.button"));
        section.add(insightShowScanButtonCheckbox, "span, wrap");
        insightShowScanLogsCheckbox = new JCheckBox(strRes.getString("ui.insight.hide.log"));
        section.add(insightShowScanLogsCheckbox, "span, wrap");
        errorLabel = new JLabel();
        errorLabel.setForeground(uiStyles.getWarningForeground());
        errorLabel.setFont(errorLabel.getFont().deriveFont(Font.BOLD));
        // The label starts hidden and only enableControls() reveals it; hidemode 3 makes MigLayout
        // reserve no space for it while it is invisible.
        errorLabel.setVisible(false);
        section.add(errorLabel, "gapleft 5, newline, wrap, hidemode 3");
        section.setVisible(true);
        sectionPanel.setVisible(true);
    }
    
    @Override
    protected void saveContentsToUiModel() {
        // Each checkbox is stored inverted: the model keeps disabled and hide flags, while the
        // boxes show the enabled or shown state. For example, a ticked scan-button box gives
        // setHideButton(false).
        insightUiModel.setInsightDisabled(!insightEnabledCheckbox.isSelected());
        insightUiModel.setHideButton(!insightShowScanButtonCheckbox.isSelected());
        insightUiModel.setHideLogs(!insightShowScanLogsCheckbox.isSelected());
    }

    @Override
    protected void validateUiModel() {
        // nothing to validate
    }
        

    @Override
    public void load() {
        InsightTransferModel model = insightUiModel.getModel();
        // Reverses the inversion done on save, so a model with hideScanLogs true leaves the
        // scan-logs box unticked.
        insightEnabledCheckbox.setSelected(!model.isDiscoveryDisabled());
        insightShowScanButtonCheckbox.setSelected(!model.isHideScanButton());
        insightShowScanLogsCheckbox.setSelected(!model.isHideScanLogs());
    }

    @Override
    public void enableControls() {
        boolean insightProfiled = insightUiModel.isDiscoveryProfiled();
        enableInsightControls(!insightProfiled);
        // The text is set on every call, but the label is shown only while discovery is profiled.
        errorLabel.setText(strRes.getString("remote.tunnel.insight.profiled"));
        errorLabel.setVisible(insightProfiled);
    }

    /**
     * When enabled is true, the two dependent checkboxes also need the master box to be ticked.
     * With enabled false, for example when profiled, all five controls are disabled whatever the
     * master box shows.
     */
    private void enableInsightControls(boolean enabled) {
        descriptionLb.setEnabled(enabled);
        insightEnabledCheckbox.setEnabled(enabled);
        note.setEnabled(enabled);

        if (enabled) {
            boolean selected = insightEnabledCheckbox.isSelected();
            insightShowScanButtonCheckbox.setEnabled(selected);
            insightShowScanLogsCheckbox.setEnabled(selected);
        } else {
            insightShowScanButtonCheckbox.setEnabled(false);
            insightShowScanLogsCheckbox.setEnabled(false);
        }

    }
}
