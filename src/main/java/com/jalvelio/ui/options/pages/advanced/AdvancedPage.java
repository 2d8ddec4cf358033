/*
 * Builds and runs the advanced options page. It holds an Exchange database check section, heap
 * spinners for the service and the client application, the working data folder with cache
 * retention choices, an instant-data install checkbox, and a volume snapshot section made by a
 * factory. The constructor lays the widgets out once through build(). load() copies values from
 * UiSettings and AdvancedPageUiModel into the widgets, validateUiModel() checks them, and
 * saveContentsToUiModel() writes them back, skipping the retention and instant-data settings that
 * are profiled. The snapshot UI gets matching load, save, validate, focus and enable calls from
 * the page.
 */
package com.jalvelio.ui.options.pages.advanced;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.dto.cache.IndexInfoDto;
import com.jalvelio.dto.service.ServiceSettingsTransferModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.NumberDocument;
import com.jalvelio.ui.UiInfoLabel;
import com.jalvelio.ui.ValueTextPane;
import com.jalvelio.ui.components.CustomJSpinner;
import com.jalvelio.ui.folders.WorkingFolderOption;
import com.jalvelio.ui.folders.WorkingFoldersEditor;
import com.jalvelio.ui.folders.WorkingFoldersModel;
import com.jalvelio.ui.options.AbstractOptionPageFactory;
import com.jalvelio.ui.options.AbstractOptionsPage;
import com.jalvelio.ui.options.OptionPageId;
import com.jalvelio.ui.options.OptionPanelFactory;
import com.jalvelio.ui.options.models.AdvancedPageUiModel;
import com.jalvelio.ui.options.pages.SectionPanel;
import com.jalvelio.ui.settings.UiInstantDataServiceInstallFSRBackupSetting;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.validation.ValidationException;
import com.google.common.base.Strings;

import java.awt.Color;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class AdvancedPage extends AbstractOptionsPage {
    /**
     * Default 512 MB, range 128 to 16384 MB in steps of 64; validateUiModel quotes this model's
     * minimum and maximum in its error text, so changing the bounds changes the message too.
     */
    private final SpinnerNumberModel serviceHeapSpinnerModel = new SpinnerNumberModel(512, 128, 16384, 64);
    private final CustomJSpinner<Number> serviceHeapSpinner = new CustomJSpinner<>(serviceHeapSpinnerModel);
    /**
     * Same bounds as the service spinner, but its value is stored in UiSettings rather than in the
     * service settings model.
     */
    private final SpinnerNumberModel guiHeapSpinnerModel = new SpinnerNumberModel(512, 128, 16384, 64);
    private final CustomJSpinner<Number> guiHeapSpinner = new CustomJSpinner<>(guiHeapSpinnerModel);
    private final StringResource strRes;
    /**
     * Fixed at construction and only used to show or hide the Exchange section.
     */
    private final boolean exchangeIsRunning;
    private final UiSettings settings;
    private final AdvancedPageUiModel advancedPageUiModel;
    private final WorkingFoldersModel workingFoldersModel;
    /**
     * Displays the data folder path; enableControls reads this text back to decide whether the UNC
     * warning shows.
     */
    private final ValueTextPane dataLocationLabel = new ValueTextPane().stretch();
    private final WorkingFoldersEditor workingFoldersEditor;
    private final ByteSizeFormatter byteSizeFormatter;
    private final UiInstantDataServiceInstallFSRBackupSetting uiInstantDataServiceInstallFSRBackupSetting;
    private final VolumeSnapshotUi volumeSnapshotUi;
    /**
     * These controls are assigned in build() and buildCachePanel(), which the constructor runs, so
     * they are set before load, save or validate can touch them.
     */
    private JCheckBox checkExchangeCheckBox;
    private JLabel uncWarningLabel;
    private JRadioButton cacheRollupDefault;
    private JRadioButton cacheRollupByAge;
    private JLabel cacheCountLabel;
    private JLabel cacheSizeLabel;
    private JTextField daysTxtField;
    private SectionPanel instantDataPanel;
    private JCheckBox instantDataInstallCheckBox;

    /**
     * Private: pages are created only through the factory from getFactory.
     */
    private AdvancedPage(
            final StringResource strRes,
            final AsyncRequestService asyncRequestService,
            final boolean exchangeIsRunning,
            final UiSettings settings,
            final AdvancedPageUiModel advancedPageUiModel,
            final WorkingFoldersModel workingFoldersModel,
            final WorkingFoldersEditor workingFoldersEditor,
            final ByteSizeFormatter byteSizeFormatter,
            final UiInstantDataServiceInstallFSRBackupSetting uiInstantDataServiceInstallFSRBackupSetting,
            VolumeSnapshotUi.Factory volumeSnapshotUiFactory
    ) {
        super(asyncRequestService, new MigLayout("fillx, ins 0"));
        this.strRes = strRes;
        this.exchangeIsRunning = exchangeIsRunning;
        this.settings = settings;
        this.advancedPageUiModel = advancedPageUiModel;
        this.workingFoldersModel = workingFoldersModel;
        this.workingFoldersEditor = workingFoldersEditor;
        this.byteSizeFormatter = byteSizeFormatter;
        this.uiInstantDataServiceInstallFSRBackupSetting = uiInstantDataServiceInstallFSRBackupSetting;
        // Created before build(). Jfs2SnapshotUi adds its section to the parent inside its own
        // constructor, so that section is placed ahead of every section build() adds.
        volumeSnapshotUi = volumeSnapshotUiFactory.createVolumeSnapshotUi(this);
        // Must run after every field above is assigned, because build reads strRes,
        // exchangeIsRunning and advancedPageUiModel.
        build();
    }

    private void build() {
        // hidemode 3 lets an invisible component take no space, so hiding a section collapses it
        // instead of leaving a gap.
        final String constraints = "hidemode 3, grow, span, wrap";

        final String layoutConstraints = "fillx, ins 0";

        // exchange section
        final JPanel exchangeSection = new JPanel(new MigLayout(layoutConstraints));
        add(exchangeSection, constraints);
        {
            final JPanel heading = new SectionPanel(strRes, "ui.backup.exchange.mode", new MigLayout(layoutConstraints));
            exchangeSection.add(heading, constraints);

            checkExchangeCheckBox = new JCheckBox(strRes.getString("ui.exchange.database.check.enable"));
            heading.add(checkExchangeCheckBox, "wrap");

            // The section and its checkbox are still built when Exchange is not running, so load
            // and save can use the checkbox either way.
            exchangeSection.setVisible(exchangeIsRunning);
        }

        // heap sizes section
        {
            final JPanel sectionPanel = new SectionPanel(strRes, "ui.aop.heap.size.heading", new MigLayout(layoutConstraints));
            add(sectionPanel, "growx, wrap");

            sectionPanel.add(new JLabel(strRes.getString("ui.aop.service.label")), "");
            sectionPanel.add(serviceHeapSpinner.getComponent());
            // push takes up the extra width, which keeps each label and spinner packed on the
            // left.
            sectionPanel.add(new JLabel("MB"), "push, wrap");

            sectionPanel.add(new JLabel(strRes.getString("ui.aop.client.app.label")), "");
            sectionPanel.add(guiHeapSpinner.getComponent());
            sectionPanel.add(new JLabel("MB"), "push, wrap");

            sectionPanel.add(new UiInfoLabel(strRes.getString("ui.options.advanced.performance.page.note")), "gaptop 10, growx, span");
        }

        // working folder section
        {
            uncWarningLabel = new JLabel(strRes.getString("ui.dup.unc.path.warning"));
            uncWarningLabel.setForeground(Color.red);
            uncWarningLabel.setVisible(false);

            final String insetVal = strRes.getString("ui.options.level.inset");
            // A blank resource falls back to 10; a value that is not a number throws
            // NumberFormatException out of the constructor.
            final int levelInset = (Strings.isNullOrEmpty(insetVal)) ? 10 : Integer.parseInt(insetVal);

            final JButton dbBrowseButton = new JButton(strRes.getString("ui.dup.browse"));
            dbBrowseButton.addActionListener(e -> launchChangeDataLocationDialog());
            // Double-brace anonymous subclasses: inside them, add() targets the anonymous panel,
            // and the explicit AdvancedPage.this qualifier picks the page's own strRes.
            add(new SectionPanel(strRes, "ui.dup.working.folder", new MigLayout(layoutConstraints)) {{
                // Three columns with a grow-and-fill middle column; the inset becomes the trailing
                // gap, e.g. 10 gives "0[][grow, fill][]10".
                add(new JPanel(new MigLayout("fillx", "0[][grow, fill][]" + levelInset)) {{
                    add(new JLabel(AdvancedPage.this.strRes.getString("ui.dup.working.data")));
                    add(dataLocationLabel, "gapleft 10");
                    add(dbBrowseButton, "wrap");
                    // skip moves the warning past the label column, so it lines up under the path.
                    add(uncWarningLabel, "hidemode 3, skip, span, wrap");
                    add(buildCachePanel(), "grow, span, wrap");
                }}, "growx, wrap");
            }}, "growx, wrap");
        }

        // service instant data installation panel
        {
            instantDataPanel = new SectionPanel(strRes, "ui.aop.instantdata.heading", new MigLayout(layoutConstraints));

            instantDataInstallCheckBox = new JCheckBox(strRes.getString("ui.aop.instantdata.fsr.install"));
            instantDataInstallCheckBox.setVerticalTextPosition(JCheckBox.TOP);
            instantDataPanel.add(instantDataInstallCheckBox);
            add(instantDataPanel, "growx, hidemode 3, wrap");

            // Sets the panel's visibility once from the feature status, then fills the checkbox;
            // load refreshes only the checkbox.
            enableInstantDataChanges();
        }
    }

    /**
     * Each createPanel call builds a fresh page from the captured arguments. The argument order
     * differs from the constructor's (instant-data setting before editor), and the call below
     * reorders them.
     */
    public static synchronized OptionPanelFactory getFactory(
            StringResource strRes,
            AsyncRequestService asyncRequestService,
            final boolean exchangeRunning,
            final UiSettings settings,
            final AdvancedPageUiModel advancedPageUiModel,
            final WorkingFoldersModel workingFoldersModel,
            final UiInstantDataServiceInstallFSRBackupSetting uiInstantDataServiceInstallFSRBackupSetting,
            final WorkingFoldersEditor workingFoldersEditor,
            final ByteSizeFormatter byteSizeFormatter,
            final VolumeSnapshotUi.Factory volumeSnapshotUIFactory
    ) {
        return new AbstractOptionPageFactory(OptionPageId.ADVANCED_PAGE, strRes.getString("ui.advanced.page.title")) {
            @Override
            public AdvancedPage createPanel() {
                return new AdvancedPage(
                        strRes,
                        asyncRequestService,
                        exchangeRunning,
                        settings,
                        advancedPageUiModel,
                        workingFoldersModel,
                        workingFoldersEditor,
                        byteSizeFormatter,
                        uiInstantDataServiceInstallFSRBackupSetting,
                        volumeSnapshotUIFactory
                );
            }
        };
    }

    @SuppressWarnings("MagicNumber")
    private JPanel buildCachePanel() {
        final JPanel panel = new JPanel(new MigLayout("ins 0"));
        final JLabel cacheLabel = new JLabel(strRes.getString("ui.aop.cache.label"));
        cacheRollupDefault = new JRadioButton(strRes.getString("ui.aop.cache.until.rolled.up"));
        cacheRollupByAge = new JRadioButton(strRes.getString("ui.aop.cache.accessed.last"));
        cacheCountLabel = new JLabel(); // text is updated in load
        cacheSizeLabel = new JLabel(); // text is updated in load
        daysTxtField = new JTextField(4);
        daysTxtField.setHorizontalAlignment(JTextField.RIGHT);
        daysTxtField.setDocument(new NumberDocument(4));

        final ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(cacheRollupDefault);
        buttonGroup.add(cacheRollupByAge);
        // Starting state: the default choice is selected, so the days field is disabled until the
        // by-age choice is picked.
        cacheRollupDefault.setSelected(true);
        daysTxtField.setEnabled(false);
        // Both buttons carry the same listener, so the days field is recomputed on either select
        // or deselect: it is enabled only while by-age is selected and the retention period is not
        // profiled.
        cacheRollupDefault.addItemListener(e -> daysTxtField.setEnabled(cacheRollupByAge.isSelected() && !this.settings.isProfiled("index.retention.period")));
        cacheRollupByAge.addItemListener(e -> daysTxtField.setEnabled(cacheRollupByAge.isSelected() && !this.settings.isProfiled("index.retention.period")));

        panel.add(cacheLabel, "");
        panel.add(cacheRollupDefault, "span, wrap");
        panel.add(new JLabel(), "");
        panel.add(cacheRollupByAge, "");
        panel.add(daysTxtField, "");
        panel.add(new JLabel("days"), "wrap");
        panel.add(new JLabel(), "");
        panel.add(cacheCountLabel, "gapleft 5");
        // Hidden when the cache is empty (see load); hidemode 3 lets it collapse.
        panel.add(cacheSizeLabel, "gaptop 3, hidemode 3, wrap, span");

        return panel;
    }

    private void enableInstantDataChanges() {
        instantDataPanel.setVisible(advancedPageUiModel.getFeatureStatus().isInstantDataSupported());

        loadInstantData();
    }

    @Override
    public void load() {
        // Runs before any getter below reads the UI model.
        advancedPageUiModel.invalidateCachedModels();

        int serviceHeapSizeMB = advancedPageUiModel.getSettingsModel().getMemory();
        serviceHeapSpinnerModel.setValue(serviceHeapSizeMB);

        int guiHeapSizeMB = settings.getInteger("application.memory");
        guiHeapSpinnerModel.setValue(guiHeapSizeMB);

        dataLocationLabel.setText(settings.getString("db.dir"));
        checkExchangeCheckBox.setSelected(settings.getBoolean("exchange.mailbox.database.check.enabled"));

        // Order matters: reset re-enables both radios and selects the default, profiling may then
        // disable one, and the saved selection is applied last. E.g. retention enabled and
        // profiled: default is disabled, by-age stays enabled and is then selected.
        resetCacheFields();
        profileCacheFields();

        // Through the ButtonGroup, selecting by-age deselects the default, and the item listeners
        // update the days field. Passing false leaves the default from resetCacheFields selected.
        cacheRollupByAge.setSelected(settings.getBoolean("index.retention.period.enabled"));
        // Written even when by-age is not selected; the field is simply left disabled then.
        daysTxtField.setText(String.valueOf(settings.getInteger("index.retention.period")));
        final IndexInfoDto indexModel = advancedPageUiModel.getIndexModel();
        cacheCountLabel.setText(strRes.format("ui.aop.cache.count.label", indexModel.getCount()));
        final long size = indexModel.getSize();
        // With a count of 0 only the count line shows.
        cacheSizeLabel.setVisible(indexModel.getCount() > 0);
        cacheSizeLabel.setText(strRes.format("ui.aop.cache.size.label", byteSizeFormatter.format(size)));
        volumeSnapshotUi.loadContentsFromUiModel();

        loadInstantData();
    }

    /**
     * When the enabled flag is profiled, only the radio matching the profiled value stays enabled,
     * so the user cannot switch modes.
     */
    private void profileCacheFields() {
        boolean rollupEnabled = settings.getBoolean("index.retention.period.enabled");

        // Both radios get the same tooltip here.
        if (settings.isProfiled("index.retention.period.enabled")) {
            cacheRollupByAge.setEnabled(rollupEnabled);
            cacheRollupByAge.setToolTipText(strRes.getString("ui.aop.profiling.tooltip"));
            cacheRollupDefault.setEnabled(!rollupEnabled);
            cacheRollupDefault.setToolTipText(strRes.getString("ui.aop.profiling.tooltip"));
        }
        if (settings.isProfiled("index.retention.period")) {
            daysTxtField.setEnabled(false);
            daysTxtField.setToolTipText(strRes.getString("ui.aop.profiling.tooltip"));
        }
    }

    private void resetCacheFields() {
        cacheRollupByAge.setEnabled(true);
        cacheRollupByAge.setToolTipText(null);
        cacheRollupDefault.setEnabled(true);
        cacheRollupDefault.setToolTipText(null);
        cacheRollupDefault.setSelected(true);
    }

    /**
     * Both branches take the selection from the setting; they differ only in whether the user may
     * change it and in the tooltip.
     */
    private void loadInstantData() {
        if (uiInstantDataServiceInstallFSRBackupSetting.isProfiled(settings)) {
            instantDataInstallCheckBox.setEnabled(false);
            instantDataInstallCheckBox.setToolTipText(strRes.getString("ui.aop.profiling.tooltip"));
            instantDataInstallCheckBox.setSelected(uiInstantDataServiceInstallFSRBackupSetting.getValue(settings));
        } else {
            instantDataInstallCheckBox.setEnabled(true);
            instantDataInstallCheckBox.setToolTipText(null);
            instantDataInstallCheckBox.setSelected(uiInstantDataServiceInstallFSRBackupSetting.getValue(settings));
        }
    }

    @Override
    public void enableControls() {
        volumeSnapshotUi.enableControls();
        // A path starting with two backslash characters (the Java literal "\\\\") is a UNC network
        // path.
        final boolean unc = dataLocationLabel.getText().startsWith("\\\\");
        uncWarningLabel.setVisible(unc);
    }

    @Override
    protected void saveContentsToUiModel() {
        // Only values the spinner yields are written; an empty result leaves the stored setting
        // unchanged.
        guiHeapSpinner.commitAndGetOptionalValue().ifPresent(heap -> settings.setInteger("application.memory", heap.intValue()));
        // Only the third argument is filled, with the heap in MB; the first two are passed as
        // null.
        serviceHeapSpinner.commitAndGetOptionalValue().ifPresent(heap -> advancedPageUiModel.setSettingsModel(new ServiceSettingsTransferModel(null, null, heap.intValue())));

        // Taken from the working folders model, which the browse dialog updates, not from the
        // label text.
        settings.setString("db.dir", workingFoldersModel.getDataFolder().getPath());
        settings.setBoolean("exchange.mailbox.database.check.enabled", checkExchangeCheckBox.isSelected());
        if (!settings.isProfiled("index.retention.period.enabled")) {
            settings.setBoolean("index.retention.period.enabled", cacheRollupByAge.isSelected());
        }
        if (!settings.isProfiled("index.retention.period")) {
            // Blank or unparseable text is stored as 0 (see getNumberOfDays); validation rejects
            // that only while by-age is selected.
            settings.setInteger("index.retention.period", getNumberOfDays());
        }
        volumeSnapshotUi.saveContentsToUiModel();

        // only update if instant data is supported and the setting is not profiled
        if (advancedPageUiModel.getFeatureStatus().isInstantDataSupported() && !uiInstantDataServiceInstallFSRBackupSetting.isProfiled(settings)) {
            // Unsupported or profiled instant-data settings are left untouched.
            uiInstantDataServiceInstallFSRBackupSetting.setValue(settings, instantDataInstallCheckBox.isSelected());
        }
    }

    @SuppressWarnings("MagicNumber")
    @Override
    protected void validateUiModel() throws ValidationException {
        // Checks run in a fixed order (client heap, service heap, retention days, snapshots); the
        // first failure focuses its field and throws, so later checks are not reached.
        if (!guiHeapSpinner.commitAndGetOptionalValue().isPresent()) {
            guiHeapSpinner.getComponent().requestFocus();
            throw new ValidationException(strRes.getString("ui.aop.gui.heap.size.invalid.title"),
                    strRes.format("ui.aop.gui.heap.size.invalid", guiHeapSpinnerModel.getMinimum(), guiHeapSpinnerModel.getMaximum()));
        }

        if (!serviceHeapSpinner.commitAndGetOptionalValue().isPresent()) {
            serviceHeapSpinner.getComponent().requestFocus();
            throw new ValidationException(strRes.getString("ui.aop.service.heap.size.invalid.title"),
                    strRes.format("ui.aop.service.heap.size.invalid", serviceHeapSpinnerModel.getMinimum(), serviceHeapSpinnerModel.getMaximum()));
        }

        // if selected, ensure that numberOfDays is set to something
        if (cacheRollupByAge.isSelected() && (Strings.isNullOrEmpty(daysTxtField.getText()) || getNumberOfDays() < 1)) {
            daysTxtField.requestFocus();
            throw new ValidationException(strRes.getString("ui.aop.cache.retention.days.invalid.title"),
                    strRes.getString("ui.aop.cache.retention.days.invalid"));
        }

        // Delegated last, so page-level errors are reported before snapshot errors.
        volumeSnapshotUi.validate();
    }

    @Override
    protected void focused() {
        volumeSnapshotUi.onFocused();
    }

    /**
     * Integer.valueOf throws on blank or non-numeric text, and that case maps to 0.
     */
    private Integer getNumberOfDays() {
        try {
            return Integer.valueOf(daysTxtField.getText());
        } catch (final NumberFormatException nfe) {
            return 0;
        }
    }

    /**
     * After edit returns, the path is read back from the model to refresh the label and the UNC
     * warning.
     */
    private void launchChangeDataLocationDialog() {
        workingFoldersEditor.edit(this, settings, workingFoldersModel, WorkingFolderOption.EDIT_DATA);
        final String dataPath = workingFoldersModel.getDataFolder().getPath();
        dataLocationLabel.setText(dataPath);
        uncWarningLabel.setVisible(dataPath.startsWith("\\\\"));
    }
}
