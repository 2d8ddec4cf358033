/*
 * Builds the backup-mode screen: an outer panel with a warning strip, a top bar holding a
 * full-system toggle, a help link and a report button, and a left-side tabbed pane of backup
 * sources. addModes asks backupModeUiController.initialise for a features model and, in its
 * success callback, inserts one tab for each sub-model that is present. reload clears and rebuilds
 * the tabs, and reloadComplete keeps a second reload from starting while one is running. The
 * toggle's state lives in three places that must stay in step: the button's selection, its two
 * client properties (a transfer model and an "updating" flag), and fsbModel. Event-bus handlers
 * trigger reloads, refresh the toggle, or add and remove the Capita tabs, which capitaVisible
 * keeps from being added twice.
 */
package com.jalvelio.ui.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.features.FeaturesModel;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.dto.local.LocalTransferModel;
import com.jalvelio.dto.networks.NetworkTransferModel;
import com.jalvelio.shared.flags.BetaFeatureFlag;
import com.jalvelio.ui.AbstractModeView;
import com.jalvelio.ui.InvalidateSelectionEvent;
import com.jalvelio.ui.ModePaneHelper;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.capita.CapitaLicenceService;
import com.jalvelio.ui.capita.CapitaViewController;
import com.jalvelio.ui.capita.DiscoverViewController;
import com.jalvelio.ui.capita.FmsViewController;
import com.jalvelio.ui.capita.RemoveCapitaConfigEvent;
import com.jalvelio.ui.capita.SimsTabView;
import com.jalvelio.ui.capita.SimsView;
import com.jalvelio.ui.capita.SimsViewController;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.exchange.ExchangeUiBackupSourceFactory;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.filters.FiltersUiController;
import com.jalvelio.ui.hyperv.HyperVUiBackupSourceFactory;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.MutableFullSystemBackupModel;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.options.events.SettingsRetrievedEvent;
import com.jalvelio.ui.selection.report.generator.ReportGeneratorController;
import com.jalvelio.ui.sql.SqlUiBackupSourceFactory;
import com.jalvelio.ui.systemstate.SystemStateUiBackupSourceFactory;
import com.jalvelio.ui.telemetry.EventName;
import com.jalvelio.ui.telemetry.PropertyName;
import com.jalvelio.ui.vss.generic.GenericVssBackupSourceFactory;
import com.jalvelio.ui.wizard.account.WorkspaceRestoredEvent;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.talrotro.telemetry.TelemetryOperations;
import com.sun.jna.Platform;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXHyperlink;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupModeUI {
    /**
     * Insert positions handed to ModePaneHelper.insert through addMode, one for each kind of
     * backup source tab.
     */
    private static final int FILES_VIEW_INDEX = 1;
    private static final int NETWORKS_VIEW_INDEX = 2;
    private static final int EXCHANGE_VIEW_INDEX = 3;
    private static final int SQL_VIEW_INDEX = 4;
    private static final int HYPERV_VIEW_INDEX = 6;
    private static final int SYSTEM_STATE_VIEW_INDEX = 7;
    private static final int CAPITA_SIMS_VIEW_INDEX = 8;
    private static final int CAPITA_FMS_VIEW_INDEX = 9;
    private static final int CAPITA_DISCOVER_VIEW_INDEX = 10;
    private static final int APPLICATIONS_VIEW_INDEX = 11;
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupModeUI.class);
    /**
     * Client-property key for a Boolean on fsrToggleButton. While it is TRUE, fsrValueChange only
     * updates the pressed icon and returns, so setSelected calls made by code do not send a new
     * model to the controller.
     */
    private static final String FSR_UPDATING_PROPERTY_KEY = "fsr.updating";
    private final BackupModeUiController backupModeUiController;
    private final LocalComputerBackupController localComputerBackupController;
    private final FiltersUiController filtersUiController;
    private final LocalViewFactory localSourceFactory;
    private final NetworkViewFactory networkSourceFactory;
    private final ExchangeUiBackupSourceFactory exchangeSourceFactory;
    private final HyperVUiBackupSourceFactory hypervSourceFactory;
    private final SqlUiBackupSourceFactory sqlSourceFactory;
    private final SystemStateUiBackupSourceFactory systemStateSourceFactory;
    private final GenericVssBackupSourceFactory genericVssBackupSourceFactory;
    private final StringResource strRes;
    private final UiPreconditions uiPreconditions;
    private final UiStyles uiStyles;
    private final UiImages uiImages;
    private final EventBus eventBus;
    private final MutableFullSystemBackupModel fsbModel;
    private final JTabbedPane tabbedPane;
    /**
     * True when no reload is running. reload sets it to false, and either addModes callback sets
     * it back to true. It starts as true so the first reload can go ahead.
     */
    private final AtomicBoolean reloadComplete = new AtomicBoolean(true);
    private final JPanel fsrPanel;
    private final JToggleButton fsrToggleButton;
    private final JPanel tabPanel;
    /**
     * Installed as the tabbed pane's model; each Capita view is registered on it as a vetoable
     * listener, keyed by its tab index.
     */
    private final VetoableSingleSelectionModel singleSelectionModel = new VetoableSingleSelectionModel();
    /**
     * Content components of the Capita tabs, used by removeCapitaConfig to take those tabs out of
     * the pane.
     */
    private final List<java.awt.Component> capitaTabs = Lists.newArrayList();
    private final CapitaViewController simsController;
    private final CapitaViewController fmsController;
    private final CapitaViewController discoverController;
    private final CapitaLicenceService capitaLicenceService;
    private final FileChooserFactory fileChooserFactory;
    private final UiDeveloperMode developerMode;
    private final CredentialsUiFactory credentialsUiFactory;
    private final ReportGeneratorController reportGeneratorController;
    private final TelemetryOperations telemetry;
    private final JButton fsrLink;
    private final JButton reportButton;
    private final JPanel featureErrorPanel;
    private final JLabel featureErrorLabel;
    /**
     * True once the three Capita tabs have been inserted. addCapitaMode checks it so the tabs go
     * in only once, and optionsChanged uses it to pick a branch. removeCapita and
     * removeCapitaConfig clear it.
     */
    private AtomicBoolean capitaVisible = new AtomicBoolean(false);

    @Autowired
    public BackupModeUI(BackupModeUiController backupModeUiController,
                        LocalComputerBackupController localComputerBackupController,
                        FiltersUiController filtersUiController,
                        LocalViewFactory localSourceFactory,
                        NetworkViewFactory networkSourceFactory,
                        ExchangeUiBackupSourceFactory exchangeSourceFactory,
                        HyperVUiBackupSourceFactory hypervSourceFactory,
                        SqlUiBackupSourceFactory sqlSourceFactory,
                        SystemStateUiBackupSourceFactory systemStateSourceFactory,
                        GenericVssBackupSourceFactory genericVssBackupSourceFactory,
                        UiPreconditions uiPreconditions,
                        StringResource strRes,
                        UiStyles uiStyles,
                        UiImages uiImages,
                        EventBus eventBus,
                        MutableFullSystemBackupModel fsbModel,
                        CapitaLicenceService capitaLicenceService,
                        SimsViewController simsController,
                        FmsViewController fmsController,
                        DiscoverViewController discoverController,
                        FileChooserFactory fileChooserFactory,
                        UiDeveloperMode developerMode,
                        CredentialsUiFactory credentialsUiFactory,
                        ReportGeneratorController reportGeneratorController,
                        TelemetryOperations telemetry) {
        this.backupModeUiController = backupModeUiController;
        this.localComputerBackupController = localComputerBackupController;
        this.filtersUiController = filtersUiController;
        this.localSourceFactory = localSourceFactory;
        this.networkSourceFactory = networkSourceFactory;
        this.exchangeSourceFactory = exchangeSourceFactory;
        this.hypervSourceFactory = hypervSourceFactory;
        this.sqlSourceFactory = sqlSourceFactory;
        this.systemStateSourceFactory = systemStateSourceFactory;
        this.genericVssBackupSourceFactory = genericVssBackupSourceFactory;
        this.strRes = strRes;
        this.uiPreconditions = uiPreconditions;
        this.uiStyles = uiStyles;
        this.uiImages = uiImages;
        this.eventBus = eventBus;
        this.fsbModel = fsbModel;
        this.capitaLicenceService = capitaLicenceService;
        this.simsController = simsController;
        this.fmsController = fmsController;
        this.discoverController = discoverController;
        this.fileChooserFactory = fileChooserFactory;
        this.developerMode = developerMode;
        this.credentialsUiFactory = credentialsUiFactory;
        this.reportGeneratorController = reportGeneratorController;
        this.telemetry = telemetry;

        // Registers the @Subscribe handlers below, so bus events can reach this instance as soon
        // as construction reaches this point.
        eventBus.register(this);

        tabbedPane = new JTabbedPane(JTabbedPane.LEFT);
        // The vetoable model is set before any tab is inserted, so every later selection change
        // goes through it.
        tabbedPane.setModel(singleSelectionModel);
        tabbedPane.setOpaque(false);

        // Sends a page-view event whenever the selected tab changes. getSelectedIndex is -1 when
        // no tab is selected, and the bounds check skips that case. The mode value is the name of
        // the tab's custom tab component, so a tab with no tab component, or one without a name,
        // sends nothing. For example, a component named "Files" produces the page name made of the
        // MODE_CHANGE event name, a space and "Files".
        tabbedPane.addChangeListener(e -> {
            int index = tabbedPane.getSelectedIndex();
            if ((index >= 0) && (index < tabbedPane.getTabCount())) {
                Optional.ofNullable(tabbedPane.getTabComponentAt(index))
                        .map(java.awt.Component::getName)
                        .ifPresent(modeValue -> telemetry.trackPageView(String.format("%s %s", EventName.MODE_CHANGE.getName(), modeValue)));
            }
        });

        if (Platform.isMac()) {
            // On Mac every tab gets the width of a fixed sample string.
            tabbedPane.setUI(new BasicTabbedPaneUI() {
                @Override
                protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics) {
                    // The width comes only from the font metrics of the sample string; the tab's
                    // own title and icon are not counted.
                    return metrics.stringWidth("Xxxxxx Xxxx");
                }
            });
        }

        // F5 anywhere in the focused window is passed on to the "refresh" action of the selected
        // tab's content component.
        tabbedPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
        tabbedPane.getActionMap().put("refresh", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JComponent component = (JComponent) tabbedPane.getSelectedComponent();
                // A tab whose content has no "refresh" action simply ignores F5.
                Action action = component.getActionMap().get("refresh");
                if (action != null) {
                    action.actionPerformed(e);
                }
            }
        });
        // Ctrl+F5 rebuilds every tab through reload, which does nothing while an earlier reload
        // has not finished.
        tabbedPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.CTRL_DOWN_MASK), "reload");
        tabbedPane.getActionMap().put("reload", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                reload();
            }
        });

        // Warning strip whose text and visibility indicateFeatureGlobalWarning sets from the
        // features model's global errors.
        featureErrorLabel = new JLabel();
        featureErrorLabel.setForeground(Color.WHITE);
        featureErrorPanel = new JPanel();
        featureErrorPanel.setLayout(new MigLayout("fill"));
        featureErrorPanel.setBackground(uiStyles.getWarningForeground());
        featureErrorPanel.add(featureErrorLabel, "align left");

        fsrToggleButton = createFsrToggleButton();

        tabPanel = new JPanel();
        tabPanel.setLayout(new MigLayout("ins 2"));

        fsrPanel = new JPanel();
        fsrPanel.setLayout(new MigLayout("fill"));
        fsrPanel.setBackground(uiStyles.getTabTopPanelColour());
        fsrPanel.add(fsrToggleButton, "align left, push, grow");

        fsrLink = createFsrLinkButton();
        reportButton = createReportButton();
        fsrPanel.add(fsrLink, "gapx 100, align right");
        fsrPanel.add(reportButton, "gapx 10, align right");

        // In MigLayout, "hidemode 3" makes an invisible component take no space, so hiding either
        // strip lets the tabbed pane move up.
        tabPanel.add(featureErrorPanel, "dock north, hidemode 3");
        tabPanel.add(fsrPanel, "dock north, hidemode 3");
        // The tabbed pane takes the full width and height left over after the docked strips.
        tabPanel.add(tabbedPane, new CC().width("100%").height("100%"));
    }

    /**
     * Builds the full-system toggle with icons for the off, on, disabled and hover states. It
     * seeds both client properties, a default FsrTransferModel and updating = FALSE, so the casts
     * and Boolean unboxing in fsrValueChange never meet a missing value.
     */
    private JToggleButton createFsrToggleButton() {
        JToggleButton fsrToggleButton = new JToggleButton(strRes.getString("ui.backup.fsr.mode"));
        fsrToggleButton.setFocusable(false);
        fsrToggleButton.setBorderPainted(false);
        fsrToggleButton.setContentAreaFilled(false);
        fsrToggleButton.setMargin(new Insets(0, 20, 0, 0));
        fsrToggleButton.setMaximumSize(new Dimension(250, 30));
        fsrToggleButton.setHorizontalAlignment(SwingConstants.LEFT);
        fsrToggleButton.setForeground(Color.WHITE);
        fsrToggleButton.setIcon(uiImages.getIcon(UiImage.TOGGLE_OFF));
        fsrToggleButton.setDisabledIcon(uiImages.getIcon(UiImage.TOGGLE_OFF_DISABLED));
        fsrToggleButton.setRolloverIcon(uiImages.getIcon(UiImage.TOGGLE_OFF_HOVER));
        fsrToggleButton.setSelectedIcon(uiImages.getIcon(UiImage.TOGGLE_ON));
        fsrToggleButton.setDisabledSelectedIcon(uiImages.getIcon(UiImage.TOGGLE_ON_DISABLED));
        fsrToggleButton.setRolloverSelectedIcon(uiImages.getIcon(UiImage.TOGGLE_ON_HOVER));
        fsrToggleButton.putClientProperty(FsrTransferModel.class, new FsrTransferModel());
        fsrToggleButton.putClientProperty(FSR_UPDATING_PROPERTY_KEY, Boolean.FALSE);
        // An ItemListener fires on every selection change, both selecting and deselecting,
        // including those made by setSelected in code. That is why the updating flag is needed.
        fsrToggleButton.addItemListener(this::fsrValueChange);

        return fsrToggleButton;
    }

    private JButton createReportButton() {
        JButton reportButton = new JButton(new ImageIcon(uiImages.getImage(UiImage.GENERATE_REPORT)));
        uiStyles.styleIconPanelButtons(reportButton);
        reportButton.setToolTipText(strRes.getString("ui.report.generate.tooltip"));
        // Each click asks for a selection report stamped with the time of the click.
        reportButton.addActionListener(l -> reportGeneratorController.generateBackupSelectionReport(Instant.now(), true));

        return reportButton;
    }

    /**
     * Builds the help link. JXHyperlink opens the URI read from the string resource, and
     * URI.create throws IllegalArgumentException if that resource is not a valid URI. Using the
     * same white for clicked and unclicked keeps the link from changing colour once it has been
     * followed.
     */
    private JButton createFsrLinkButton() {
        JXHyperlink fsrLink = new JXHyperlink();

        Color linkColor = new Color(255, 255, 255);

        fsrLink.setClickedColor(linkColor);
        fsrLink.setUnclickedColor(linkColor);
        fsrLink.setBorder(BorderFactory.createEmptyBorder());
        fsrLink.setURI(URI.create(strRes.getString("ui.fsb.faq.link")));
        fsrLink.setText(strRes.getString("ui.fsb.faq.link.name"));
        fsrLink.setToolTipText(strRes.getString("ui.fsb.faq.link.tooltip"));
        fsrLink.setFocusable(false);

        return fsrLink;
    }

    /**
     * Rebuilds every tab: it removes the current tabs, then runs addModes.
     */
    private void reload() {
        if (!reloadComplete.get()) {
            return;
        }
        // The flag stays false until one of addModes' callbacks sets it true again, so F5 reloads
        // and event-driven reloads are dropped until then.
        reloadComplete.getAndSet(false);
        LOGGER.info("Reloading backup modes");
        // removeModes also clears the Capita listeners and capitaVisible, which lets addCapitaMode
        // insert the Capita tabs again.
        removeModes();
        addModes();
    }

    /**
     * Handles a change to the full-system toggle. It sends the new choice to the controller, then
     * resyncs the button and fsbModel from the result.
     */
    private void fsrValueChange(ItemEvent event) {
        FsrTransferModel currentModel = (FsrTransferModel) fsrToggleButton.getClientProperty(FsrTransferModel.class);
        boolean fsrEnabled = fsrToggleButton.isSelected();
        // The pressed icon shows the hover icon of the state the button will switch to. Example:
        // when the button is selected (enabled), pressing it shows TOGGLE_OFF_HOVER. This runs
        // before the guard, so the icon is also updated during code-driven changes.
        fsrToggleButton.setPressedIcon(
            uiImages.getIcon(
                fsrEnabled ? UiImage.TOGGLE_OFF_HOVER : UiImage.TOGGLE_ON_HOVER
            )
        );
        if (((Boolean) fsrToggleButton.getClientProperty(FSR_UPDATING_PROPERTY_KEY))) {
            return;
        }
        FsrTransferModel newModel;
        // A profiled model is sent back unchanged, so the user's choice is not put into it.
        // Otherwise a new model carries the user's choice, with an empty second part.
        if (currentModel.isProfiled()) {
            newModel = currentModel;
        } else {
            newModel = new FsrTransferModel(new FsrTransferModel.UserModel(fsrEnabled), Optional.empty());
        }
        // Set to TRUE before the request so that the setSelected calls inside the callback do not
        // run this method again. Both callback branches reset it to FALSE at the end.
        fsrToggleButton.putClientProperty(FSR_UPDATING_PROPERTY_KEY, Boolean.TRUE);
        backupModeUiController.setFsrModel(newModel, succeeded -> {
            if (succeeded) {
                fsbModel.setFeatureEnabled(fsrEnabled);
                // After success the button follows fsbModel.isFeatureIncluded rather than the
                // requested value, so the model's view wins. Refreshing the local computer and
                // invalidating the selection let other views pick up the change.
                fsrToggleButton.setSelected(fsbModel.isFeatureIncluded());
                localComputerBackupController.refreshLocalComputer();
                eventBus.post(new InvalidateSelectionEvent());
            } else {
                LOGGER.error(strRes.getString("ui.backup.fsr.fail"));
                // On failure the button goes back to whatever fsbModel reports, which undoes the
                // user's click.
                fsrToggleButton.setSelected(fsbModel.isFeatureIncluded());
            }
            fsrToggleButton.putClientProperty(FSR_UPDATING_PROPERTY_KEY, Boolean.FALSE);
        });

        // Telemetry records the requested value right after the request is made, whatever the
        // callback later reports.
        HashMap<String, String> propertyMap = Maps.newHashMap();
        propertyMap.put(PropertyName.FSB_ENABLED.getKey(), Boolean.toString(fsrEnabled));
        telemetry.trackEvent(EventName.FSB_TOGGLED.getName(), propertyMap, Collections.emptyMap());
    }

    /**
     * After settings are retrieved, only the local-computer view is refreshed; no tab is rebuilt.
     */
    @Subscribe
    public void settingsRetrieved(SettingsRetrievedEvent event) {
        localComputerBackupController.refreshLocalComputer();
    }

    /**
     * Re-queries the features model after an options change, with a wait cursor that both
     * callbacks restore. If the Capita tabs are already shown, it rechecks the licence and
     * refreshes only the toggle. Otherwise it also adds the Capita tabs when the features model
     * holds a Capita model.
     */
    @Subscribe
    public void optionsChanged(OptionsChangedEvent changedEvent) {
        if (capitaVisible.get()) {
            capitaLicenceService.checkLicence();
            tabbedPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            backupModeUiController.initialise(
                featuresModel -> {
                    initFullSystemBackup(featuresModel);
                    tabbedPane.setCursor(Cursor.getDefaultCursor());
                },
                error -> {
                    tabbedPane.setCursor(Cursor.getDefaultCursor());
                    LOGGER.error(strRes.getString("ui.features.query.failed"), error);
                }
            );
        } else {
            tabbedPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            backupModeUiController.initialise(
                    featuresModel -> {
                        initFullSystemBackup(featuresModel);
                        featuresModel.getCapitaModel().getModel().ifPresent(model -> addCapitaMode());
                        tabbedPane.setCursor(Cursor.getDefaultCursor());
                    },
                    error -> {
                        tabbedPane.setCursor(Cursor.getDefaultCursor());
                        LOGGER.error(strRes.getString("ui.features.query.failed"), error);
                    }
            );
        }
    }

    /**
     * Removes the Capita tabs, clears every vetoable listener on the selection model, and resets
     * capitaVisible so a later optionsChanged or addModes can add them again.
     */
    @Subscribe
    public void removeCapitaConfig(RemoveCapitaConfigEvent event) {
        capitaTabs.forEach(tabbedPane::remove);
        singleSelectionModel.removeAllListeners();
        capitaVisible.set(false);
    }

    /**
     * Shows or hides the report button according to the beta flag, then rebuilds all tabs, because
     * flags such as VSS_GENERIC decide which tabs exist.
     */
    @Subscribe
    public void handleFeatureFlagsChanged(UiDeveloperMode.ChangeEvent event) {
        reportButton.setVisible(event.getFeatureFlags().isFeatureEnabled(BetaFeatureFlag.UI_SELECTION_REPORT_GENERATE));
        reload();
    }

    /**
     * A restored workspace triggers a full rebuild of the tabs.
     */
    @Subscribe
    public void handleAccountReconnect(WorkspaceRestoredEvent event) {
        reload();
    }

    /**
     * Fills the tabbed pane from a freshly requested features model. In the success callback, each
     * sub-model that is present yields one tab, inserted at its fixed index. The Exchange, SQL and
     * Hyper-V tabs also need a non-empty server list. For every view, old property listeners are
     * removed before a "tabIcon" listener is added, so the new tab label follows that view's icon
     * changes. Both callbacks restore the cursor, set reloadComplete back to true and post a
     * success or failure event.
     */
    public void addModes() {
        tabbedPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        backupModeUiController.initialise(
                featuresModel -> {
                    // The UI-thread precondition is checked before any Swing component is touched
                    // in the callback.
                    uiPreconditions.checkUiThread();
                    LOGGER.info("Initialising backup view succeeded");
                    indicateFeatureGlobalWarning(featuresModel);
                    featuresModel.getFiltersModel().getModel().ifPresent(filtersUiController::loadModel);

                    initFullSystemBackup(featuresModel);

                    featuresModel.getLocalModel().getModel().ifPresent(m -> {
                        AbstractModeView view = localSourceFactory.create(m);
                        JLabel tabLabel = addMode(FILES_VIEW_INDEX, "ui.backup.files.mode", view.getTabIcon(), view.getUI());
                        view.removePropertyChangeListeners();
                        view.addPropertyChangeListener("tabIcon", e -> tabLabel.setIcon((Icon) e.getNewValue()));
                        // The Files tab becomes the selected tab when it is present.
                        tabbedPane.setSelectedComponent(view.getUI());
                    });

                    featuresModel.getNetworkModel().getModel().ifPresent(m -> {
                        AbstractModeView view = networkSourceFactory.create(m);
                        JLabel tabLabel = addMode(NETWORKS_VIEW_INDEX, "ui.backup.networks.mode", view.getTabIcon(), view.getUI());
                        view.removePropertyChangeListeners();
                        view.addPropertyChangeListener("tabIcon", e -> tabLabel.setIcon((Icon) e.getNewValue()));
                    });

                    featuresModel.getExchangeModel().getModel().filter(m -> !m.getServers().isEmpty()).ifPresent(m -> {
                        AbstractModeView view = exchangeSourceFactory.create(m);
                        JLabel tabLabel = addMode(EXCHANGE_VIEW_INDEX, "ui.backup.exchange.mode", view.getTabIcon(), view.getUI());
                        view.removePropertyChangeListeners();
                        view.addPropertyChangeListener("tabIcon", e -> tabLabel.setIcon((Icon) e.getNewValue()));
                    });

                    featuresModel.getSqlModel().getModel().filter(m -> !m.getServers().isEmpty()).ifPresent(m -> {
                        AbstractModeView view = sqlSourceFactory.create(m);
                        JLabel tabLabel = addMode(SQL_VIEW_INDEX, "ui.backup.sql.mode", view.getTabIcon(), view.getUI());
                        view.removePropertyChangeListeners();
                        view.addPropertyChangeListener("tabIcon", e -> tabLabel.setIcon((Icon) e.getNewValue()));
                    });

                    featuresModel.getHyperVModel().getModel().filter(m -> !m.getServers().isEmpty()).ifPresent(m -> {
                        AbstractModeView view = hypervSourceFactory.create(m);
                        JLabel tabLabel = addMode(HYPERV_VIEW_INDEX, "ui.backup.hyperv.mode", view.getTabIcon(), view.getUI());
                        view.removePropertyChangeListeners();
                        view.addPropertyChangeListener("tabIcon", e -> tabLabel.setIcon((Icon) e.getNewValue()));
                    });

                    featuresModel.getSystemStateModel().getModel().ifPresent(m -> {
                        AbstractModeView view = systemStateSourceFactory.create(m);
                        JLabel tabLabel = addMode(SYSTEM_STATE_VIEW_INDEX, "ui.backup.systemstate.mode", view.getTabIcon(), view.getUI());
                        view.removePropertyChangeListeners();
                        view.addPropertyChangeListener("tabIcon", e -> tabLabel.setIcon((Icon) e.getNewValue()));
                    });

                    // The Applications tab is built only while the developer beta flag is on, and
                    // only when a VSS model is present.
                    if (developerMode.isFeatureEnabled(BetaFeatureFlag.VSS_GENERIC)) {
                        featuresModel.getVssModel().getModel().map(genericVssBackupSourceFactory::create).ifPresent(view -> {
                            JLabel tabLabel = addMode(APPLICATIONS_VIEW_INDEX, "ui.backup.applications.mode", view.getTabIcon(), view.getUI());
                            view.removePropertyChangeListeners();
                            view.addPropertyChangeListener("tabIcon", e -> tabLabel.setIcon((Icon) e.getNewValue()));
                        });
                    }

                    // addCapitaMode returns at once if the Capita tabs are already in the pane.
                    featuresModel.getCapitaModel().getModel().ifPresent(model -> addCapitaMode());

                    tabbedPane.setCursor(Cursor.getDefaultCursor());

                    reloadComplete.getAndSet(true);
                    eventBus.post(new BackupModeInitialisationSucceededEvent());
                },
                throwable -> {
                    tabbedPane.setCursor(Cursor.getDefaultCursor());
                    reloadComplete.getAndSet(true);
                    eventBus.post(new BackupModeInitialisationFailedEvent(throwable));
                }
        );
    }

    /**
     * Each global error is a string-resource key. The resolved messages are joined with newlines
     * into the warning label; for example, keys a and b give "A\nB". An empty list clears the text
     * and hides the strip.
     */
    private void indicateFeatureGlobalWarning(FeaturesModel featuresModel) {
        if (!featuresModel.getGlobalErrors().isEmpty()) {
            String errorMessage = featuresModel.getGlobalErrors().stream()
                    .map(strRes::getString)
                    .collect(Collectors.joining("\n"));

            featureErrorLabel.setText(errorMessage);
            featureErrorPanel.setVisible(true);
        } else {
            featureErrorLabel.setText("");
            featureErrorPanel.setVisible(false);
        }
    }

    /**
     * Syncs the toggle with the features model. A present model is stored on the button. A profile
     * disables the button and sets an explanatory tooltip; otherwise the button is enabled and the
     * tooltip cleared.
     */
    private void initFullSystemBackup(FeaturesModel featuresModel) {
        uiPreconditions.checkUiThread();
        Optional<FsrTransferModel> fsrModelOptional = featuresModel.getFsrModel().getModel();
        boolean fsrSupported = fsrModelOptional.isPresent();
        if (fsrSupported) {
            FsrTransferModel model = fsrModelOptional.get();
            fsrToggleButton.putClientProperty(FsrTransferModel.class, model);
            if (model.getProfileModel().isPresent()) {
                fsrToggleButton.setEnabled(false);
                fsrToggleButton.setToolTipText(strRes.getString("ui.backup.fsr.mode.profiled"));
            } else {
                fsrToggleButton.setEnabled(true);
                fsrToggleButton.setToolTipText(null);
            }
            boolean selected = model.isEnabled();
            // The updating flag is raised around setSelected and then restored to its earlier
            // value rather than to FALSE. If a user request is still pending, the flag therefore
            // stays TRUE until that request's callback clears it.
            Object updating = fsrToggleButton.getClientProperty(FSR_UPDATING_PROPERTY_KEY);
            fsrToggleButton.putClientProperty(FSR_UPDATING_PROPERTY_KEY, Boolean.TRUE);
            fsrToggleButton.setSelected(selected);
            fsrToggleButton.putClientProperty(FSR_UPDATING_PROPERTY_KEY, updating);
            fsrToggleButton.setPressedIcon(
                uiImages.getIcon(
                    selected ? UiImage.TOGGLE_OFF_HOVER : UiImage.TOGGLE_ON_HOVER
                )
            );
        } else {
            // With no model present, every component of the top bar is hidden, and then only the
            // report button is shown again. The bar itself stays visible.
            Arrays.stream(fsrPanel.getComponents()).forEach(c -> c.setVisible(false));
            reportButton.setVisible(true);
        }
    }

    /**
     * Inserts the SIMS, FMS and Discover tabs in that order, then marks Capita as visible.
     */
    private void addCapitaMode() {
        if (capitaVisible.get()) {
            return;
        }
        addCapitaModule(CAPITA_SIMS_VIEW_INDEX, "ui.capita.sims.mode", simsController);
        addCapitaModule(CAPITA_FMS_VIEW_INDEX, "ui.capita.fms.mode", fmsController);
        addCapitaModule(CAPITA_DISCOVER_VIEW_INDEX, "ui.capita.discover.mode", discoverController);
        capitaVisible.set(true);
    }

    /**
     * The tab view supplies the tab icon and the SimsView supplies the content, and both use the
     * same controller. The view is registered as a veto listener under the tab's index, which is
     * looked up after insertion. The tab label then follows the tab view's "tabIcon" changes.
     */
    private void addCapitaModule(int index, String titleKey, CapitaViewController viewController) {
        SimsTabView tabView = new SimsTabView(uiImages, viewController);
        SimsView view = new SimsView(strRes, uiImages, viewController, fileChooserFactory, credentialsUiFactory, uiStyles);
        JComponent ui = view.getUI();
        JLabel tabLabel = addMode(index, titleKey, tabView.getTabIcon(), ui);
        singleSelectionModel.addVetoableChangeListener(tabbedPane.indexOfComponent(ui), view);
        singleSelectionModel.setComponent(ui);
        capitaTabs.add(ui);
        tabView.addPropertyChangeListener("tabIcon", e -> tabLabel.setIcon((Icon) e.getNewValue()));
    }

    /**
     * Inserts a tab through ModePaneHelper and returns the label it creates, which callers update
     * when the icon changes. Each call resets the background of every tab to white, not only the
     * new one.
     */
    private JLabel addMode(int index, String titleKey, Icon icon, JComponent modeUI) {
        ModePaneHelper helper = new ModePaneHelper(tabbedPane, uiStyles);
        JLabel tabLabel = helper.insert(index, titleKey, strRes.getString(titleKey), icon, modeUI);
        for (int i = 0; i < tabbedPane.getTabCount(); ++i) {
            tabbedPane.setBackgroundAt(i, Color.white);
        }
        tabbedPane.revalidate();
        tabbedPane.repaint();
        return tabLabel;
    }

    /**
     * removeCapita clears the listeners and the flag. removeAll then takes out every tab, the
     * Capita ones included.
     */
    private void removeModes() {
        removeCapita();
        tabbedPane.removeAll();
        tabbedPane.revalidate();
        tabbedPane.repaint();
    }

    private void removeCapita() {
        singleSelectionModel.removeAllListeners();
        capitaVisible.set(false);
    }

    /**
     * Returns the outer panel, so the warning strip and top bar come with the tabs.
     */
    public JComponent getUI() {
        return tabPanel;
    }

    /**
     * Triggers the "refresh" action of each child of the tabbed pane. If the child count drops
     * during the loop, getComponent throws IndexOutOfBoundsException; it is logged and the
     * remaining children are skipped.
     */
    public void refreshModes() {
        try {
            for (int i = 0; i < tabbedPane.getComponentCount(); i++) {
                java.awt.Component component = tabbedPane.getComponent(i);
                refreshMode((JComponent) component);
            }
        } catch (IndexOutOfBoundsException ex) {
            LOGGER.error("Iterating over non-existent tab mode", ex);
        }
    }

    /**
     * A null component is skipped. The action key is the same one that F5 uses, and the event's
     * source is this instance with id 0.
     */
    private void refreshMode(JComponent component) {
        if (component != null) {
            Action action = component.getActionMap().get("refresh");
            if (action != null) {
                action.actionPerformed(new ActionEvent(BackupModeUI.this, 0, "refresh"));
            }
        }
    }

    /**
     * Builds the Files tab's view from a local transfer model.
     */
    public interface LocalViewFactory {
        AbstractModeView create(LocalTransferModel model);
    }

    /**
     * Builds the Networks tab's view from a network transfer model.
     */
    public interface NetworkViewFactory {
        AbstractModeView create(NetworkTransferModel model);
    }

    /**
     * Called after settings are retrieved and after a successful full-system toggle change.
     */
    public interface LocalComputerBackupController {
        void refreshLocalComputer();
    }
}
