/*
 * Shows one checkbox for the deduplication.backup setting, with an explanatory note under it. load
 * copies the setting into the checkbox, and saveContentsToUiModel writes it back only when the
 * setting is not profiled. enableControls passes the checkbox and the note, together with that
 * key, to the profile-disabling helper. Validation accepts everything, and the static factory
 * builds a fresh page for each createPanel call.
 */
package com.jalvelio.ui.options.pages;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiInfoLabel;
import com.jalvelio.ui.options.AbstractOptionPageFactory;
import com.jalvelio.ui.options.AbstractOptionsPage;
import com.jalvelio.ui.options.OptionPageId;
import com.jalvelio.ui.options.OptionPanelFactory;
import com.jalvelio.ui.settings.UiSettings;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Options page with a single performance section
 */
public class PerformancePage extends AbstractOptionsPage {
    private final UiSettings settings;
    private final StringResource stringResource;
    private final JCheckBox deduplicateDataTransfers;
    private final UiInfoLabel uiInfoLabel;

    private PerformancePage(
            AsyncRequestService asyncRequestService,
            UiSettings settings,
            StringResource strRes) {

        super(asyncRequestService);
        this.settings = settings;
        this.stringResource = strRes;

        setLayout(new MigLayout("fillx, ins 0"));

        //--- build  performance parameters -----------------------
        deduplicateDataTransfers = new JCheckBox(strRes.getString("deduplicate.data.transfers"));
        // The note is grouped with the checkbox in enableControls, so both are handled the same
        // way when the setting is profiled.
        uiInfoLabel = new UiInfoLabel(strRes.getString("deduplicate.options.note"));

        // performance parameters section
        JPanel backupSettingsPanel = new SectionPanel(strRes, "performance.page.section.title") {
            {
                setContentPanelLayout(new MigLayout("fillx, ins 0", "[][][]"));
            	add(deduplicateDataTransfers, "spanx, wrap");
            	// Indented 20 under the checkbox and stretched across the remaining width.
            	add(uiInfoLabel, "gapleft 20, growx, span");
            }
        };
        add(backupSettingsPanel, "grow, wrap");
    }

    /**
     * Applies settings changes to the model
     */
    @Override
    protected void saveContentsToUiModel() {
        // A profiled value is never written, so in that case the checkbox state is dropped on
        // save.
        if (!settings.isProfiled("deduplication.backup"))
    		settings.setBoolean("deduplication.backup", deduplicateDataTransfers.isSelected());
    }

    /**
     * Reloads model data to the UI
     */
    @Override
    public void load() {
        // load the existing values from the model
    	boolean dedupe = settings.getBoolean("deduplication.backup");
    	deduplicateDataTransfers.setSelected(dedupe);
    }

    /**
     * The body is empty, so this page never fails validation.
     */
    @Override
    protected void validateUiModel() {
    	//always true
    }

    @Override
    public void enableControls() {
    	// The same key used by load and save decides whether the checkbox and its note are
    	// disabled, with the profiled text as the tooltip.
    	GuiUtils.profileDisable(stringResource.getString("ui.option.profiled"),
    			settings, "deduplication.backup", deduplicateDataTransfers, uiInfoLabel);
    }

    /**
     * For the option dialog to know how to add the page
     */
    public static synchronized OptionPanelFactory getFactory(
    		AsyncRequestService asyncRequestService,
    		final UiSettings settings,
    		final StringResource strRes) {
        // createPanel returns a new page every time, sharing the captured settings and string
        // resource.
        return new AbstractOptionPageFactory(
        		OptionPageId.PERFORMANCE_PAGE, strRes.getString("performance.page.title")) {
            @Override
            public PerformancePage createPanel() {
                return new PerformancePage(asyncRequestService, settings, strRes);
            }
        };
    }
}
