/*
 * Runs the restore screen. A root panel shows a backup chooser and a warning strip at the top, and
 * swaps one center pane among an info message, a password prompt, a preparation view and the
 * restore-mode UI for the chosen backup. Chooser callbacks feed selectBackup, which prepares the
 * source, fetches extended backup info asynchronously, then shows either a single mode panel or a
 * tabbed pane of the modes that backup contains. A switching flag and a pending slot serialize
 * selections, so a load that finishes after a newer pick is dropped. When the GUI password setting
 * is 1, activation stops at the prompt until a RESTORE password-pass event calls continueActivate.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.dto.vss.generic.GenericVssTransferModel;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.shared.flags.BetaFeatureFlag;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.MeteredConnectionDetectionUiService;
import com.jalvelio.ui.ModePaneHelper;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.account.GuiPasswordEvent;
import com.jalvelio.ui.account.GuiPasswordPanelFactory;
import com.jalvelio.ui.account.GuiPasswordPassEvent;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.exchange.ExchangeUiRestorePanel;
import com.jalvelio.ui.exchange.ExchangeUiRestorePanelFactory;
import com.jalvelio.ui.hyperv.HyperVUiRestorePanel;
import com.jalvelio.ui.hyperv.HyperVUiRestorePanelFactory;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.settings.UiPasswordSetting;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.sql.SqlUiRestorePanel;
import com.jalvelio.ui.sql.SqlUiRestorePanelFactory;
import com.jalvelio.ui.systemstate.SystemStateUiRestorePanel;
import com.jalvelio.ui.systemstate.SystemStateUiRestorePanelFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.Nonnull;

import java.awt.Color;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TimerTask;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestorePanel {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestorePanel.class);
    private final UiPreconditions uiPreconditions;
    private final RestoreModel restoreModel;
    private final AsyncRequestService asyncRequestService;
    private final JPanel rootPanel;
    private final RestoreInfoPanel infoPanel;
    private final RestoreGuiPasswordPanel restoreGuiPasswordPanel;
    private final BackupChooserPanel backupChooserPanel;
    private final RestoreModePanel localRestorePanel;
    private final RestoreModePanel networkRestorePanel;
    private final SqlUiRestorePanel sqlUiRestorePanel;
    private final ApplicationsRestorePanel applicationsRestorePanel;
    /**
     * Every mode panel, in a fixed order. loadSucceeded pushes each loaded backup into all of
     * them, not only the ones shown as tabs. The first entry (local) is the initial activeMode.
     */
    private final List<RestoreModePanel> modes = new ArrayList<>();
    private final TabbedPaneFactory tabbedPaneFactory;
    private final ExchangeUiRestorePanel exchangeUiRestorePanel;
    private final HyperVUiRestorePanel hypervUiRestorePanel;
    private final SystemStateUiRestorePanel systemStateUiRestorePanel;
    private final UiDeveloperMode developerMode;
    private final RestoreSourcePreparationUiView restoreSourcePreparationUiView;
    private final RestoreSourcePreparationUiController restoreSourcePreparationUiController;
    private final JPanel warningPane;
    private final JLabel warningLabel;
    private final JLabel meteredWarningLabel;
    /**
     * Mode that last received activate(). modeSelected always deactivates the old mode before
     * activating the new one.
     */
    private RestoreModePanel activeMode;
    /**
     * Backup whose pane should be shown. Every chooser callback that shows a message clears it, so
     * continueActivate falls back to the info panel.
     */
    private Optional<BackupInfo> activeBackup = Optional.empty();
    /**
     * Component currently docked in the center of rootPanel. switchPane compares by reference so
     * the same pane is never removed and re-added.
     */
    private JComponent activePane;
    private boolean active;
    /**
     * While true, steps that would swap the center pane only update text and activePaneContainer,
     * so the prompt stays in front; the warning strip also stays hidden when labels are added.
     */
    private boolean passwordPromptActive = false;
    /**
     * True from selectBackup until switched() runs for that load; selections made meanwhile go to
     * pending.
     */
    private boolean switching;
    /**
     * Swing timer that shows the preparation view if a load is still running; null when no load is
     * in flight.
     */
    private Timer switchTimer;
    /**
     * Latest selection made during a load; each new one overwrites the last, so skipped selections
     * are never loaded.
     */
    private BackupInfo pending;
    /**
     * Background java.util.Timer (not the Swing thread) that keeps the loaded backup's index
     * touched; replaced on each successful load.
     */
    private java.util.Timer cacheTouchTimer;
    private final StringResource strRes;
    /**
     * Pane to show once the password prompt is dismissed; it is recorded even while the prompt
     * hides it.
     */
    private JComponent activePaneContainer;
    private final UiSettings settings;
    private final UiPasswordSetting uiPasswordSetting;
    private final MeteredConnectionDetectionUiService meteredConnectionDetectionUiService;

    /**
     * Builds every mode panel up front. Chooser and warning strip dock north with hidemode 3 so
     * hidden ones take no space. The info panel starts in the center, and both activePane and
     * activePaneContainer point to it so the first switchPane has a pane to remove.
     */
    RestorePanel(UiPreconditions uiPreconditions, JFrame owner, RestoreModel restoreModel,
                 @Nonnull StringResource strRes, UiStyles uiStyles, AsyncRequestService asyncRequestService,
                 UiDeveloperMode developerMode, RestoreSourcePreparationUiView restoreSourcePreparationUiView,
                 RestoreSourcePreparationUiController restoreSourcePreparationUiController,
                 LocalRestorePanelFactory localRestorePanelFactory,
                 NetworkRestorePanelFactory networkRestorePanelFactory,
                 SqlUiRestorePanelFactory sqlUiRestorePanelFactory,
                 ExchangeUiRestorePanelFactory exchangeUiRestorePanelFactory,
                 HyperVUiRestorePanelFactory hypervUiRestorePanelFactory,
                 ApplicationsRestorePanelFactory applicationsRestorePanelFactory, EventBus eventBus,
                 GuiPasswordPanelFactory guiPasswordPanelFactory, UiSettings settings, UiPasswordSetting uiPasswordSetting,
                 BackupChooserPanelFactory backupChooserPanelFactory,
                 SystemStateUiRestorePanelFactory systemStateUiRestorePanelFactory,
                 MeteredConnectionDetectionUiService meteredConnectionDetectionUiService) {
        this.uiPreconditions = uiPreconditions;
        this.restoreModel = restoreModel;
        this.asyncRequestService = asyncRequestService;
        this.developerMode = developerMode;
        this.restoreSourcePreparationUiView = restoreSourcePreparationUiView;
        this.restoreSourcePreparationUiController = restoreSourcePreparationUiController;
        this.strRes = strRes;
        this.settings = settings;
        this.uiPasswordSetting = uiPasswordSetting;
        this.meteredConnectionDetectionUiService = meteredConnectionDetectionUiService;

        // Registration lets the event bus deliver GuiPasswordPassEvent to
        // handleGuiPasswordPassEvent.
        eventBus.register(this);

        // Tab changes in every tabbed pane route through modeSelected, so deactivate/activate stay
        // paired however the mode changes.
        tabbedPaneFactory = new TabbedPaneFactory(this::modeSelected, uiStyles);
        localRestorePanel = localRestorePanelFactory.create(owner);
        networkRestorePanel = networkRestorePanelFactory.create(owner);
        exchangeUiRestorePanel = exchangeUiRestorePanelFactory.create(owner);
        hypervUiRestorePanel = hypervUiRestorePanelFactory.create(owner);
        sqlUiRestorePanel = sqlUiRestorePanelFactory.create(owner);
        applicationsRestorePanel = applicationsRestorePanelFactory.create(owner);
        systemStateUiRestorePanel = systemStateUiRestorePanelFactory.create(owner);
        modes.add(localRestorePanel);
        modes.add(networkRestorePanel);
        modes.add(sqlUiRestorePanel);
        modes.add(exchangeUiRestorePanel);
        modes.add(hypervUiRestorePanel);
        modes.add(applicationsRestorePanel);
        modes.add(systemStateUiRestorePanel);
        // Local restore is the default mode; it is activated on the first continueActivate.
        activeMode = modes.get(0);
        infoPanel = new RestoreInfoPanel(strRes);
        restoreGuiPasswordPanel = new RestoreGuiPasswordPanel(strRes, guiPasswordPanelFactory);

        warningLabel = new JLabel(strRes.getString("ui.backup.unavailable.warning.storageserver"));
        warningLabel.setForeground(Color.WHITE);
        meteredWarningLabel = new JLabel(strRes.getString("ui.restore.warning.metered.connection"));
        meteredWarningLabel.setForeground(Color.WHITE);

        warningPane = new JPanel(new MigLayout("gap rel 2, wrap 1, ins 10 10 10 10"));
        warningPane.setBackground(uiStyles.getWarningForeground());
        warningPane.setBorder(BorderFactory.createEmptyBorder());
        warningPane.setVisible(false);
        // The strip's visibility follows its content: the listener shows or hides it as labels are
        // added or removed.
        warningPane.addContainerListener(warningPaneVisibilityManager());

        backupChooserPanel = backupChooserPanelFactory.create(owner, restoreModel, new RestoreBackupChooserCallback());
        rootPanel = new JPanel(new MigLayout("fill"));

        // Added in this order, the chooser docks above the warning strip.
        rootPanel.add(backupChooserPanel.getUI(), "dock north, hidemode 3");
        rootPanel.add(warningPane, "dock north, hidemode 3");
        rootPanel.add(infoPanel.getUI(), "dock center, grow");

        activePane = infoPanel.getUI();
        activePaneContainer = infoPanel.getUI();
    }

    /**
     * Keeps the strip visible exactly while it holds labels. For example, removing the metered
     * label while the offline warning remains keeps it shown. Adding a label does not show the
     * strip under the password prompt.
     */
    private ContainerListener warningPaneVisibilityManager() {
        return new ContainerListener() {
            @Override
            public void componentAdded(ContainerEvent e) {
                warningPane.setVisible(!passwordPromptActive);
                warningPane.revalidate();
                warningPane.repaint();
            }

            @Override
            public void componentRemoved(ContainerEvent e) {
                // Other labels may remain after a removal, so the remaining count decides
                // visibility rather than the event itself.
                if (warningPane.getComponentCount() > 0) {
                    warningPane.setVisible(true);
                    warningPane.revalidate();
                    warningPane.repaint();
                } else {
                    warningPane.setVisible(false);
                }

            }
        };
    }

    /**
     * Lists the modes the backup actually contains, in the same order as the modes field. Exchange
     * and generic applications also need their beta flags, and applications needs at least one VSS
     * writer. For example, a backup with only local and SQL data yields [local, sql], which
     * selectPane turns into a two-tab pane.
     */
    private List<RestoreModePanel> getRestoreModes(BackupInfoExtended backupInfoExtended) {
        List<RestoreModePanel> modes = Lists.newArrayListWithCapacity(3);
        if (backupInfoExtended.getLocal().isPresent()) {
            modes.add(localRestorePanel);
        }

        if (backupInfoExtended.getNetwork().isPresent()) {
            modes.add(networkRestorePanel);
        }

        if (backupInfoExtended.getSql().isPresent()) {
            modes.add(sqlUiRestorePanel);
        }

        if (developerMode.isFeatureEnabled(BetaFeatureFlag.VSS_EXCHANGE) && backupInfoExtended.getExchange().isPresent()) {
            modes.add(exchangeUiRestorePanel);
        }

        if (backupInfoExtended.getHyperV().isPresent()) {
            modes.add(hypervUiRestorePanel);
        }

        if (backupInfoExtended.getSystemState().isPresent()) {
            modes.add(systemStateUiRestorePanel);
        }

        final Optional<GenericVssTransferModel> vss = backupInfoExtended.getVss();
        if (developerMode.isFeatureEnabled(BetaFeatureFlag.VSS_GENERIC) && vss.isPresent() && !vss.get().getWriters().isEmpty()) {
            modes.add(applicationsRestorePanel);
        }

        return modes;
    }

    /**
     * Deactivating before activating keeps at most the new mode running. Passing the current mode
     * deactivates and reactivates it.
     */
    private void modeSelected(RestoreModePanel mode) {
        LOGGER.debug("Restore mode selected {}", mode.getTitle());
        activeMode.deactivate();
        activeMode = mode;
        activeMode.activate();
    }

    /**
     * Starts two independent async requests whose callbacks may arrive in either order. A password
     * setting of 1 shows the prompt; any other value activates directly. The metered check only
     * adds or removes its label, and the container listener decides visibility.
     */
    public void activate() {
        asyncRequestService.doRequestForObject(() -> uiPasswordSetting.getValue(settings), val -> {
            if (val == 1) {
                setPasswordPrompt();
            } else {
                continueActivate();
            }
        }, t -> LOGGER.error("Could not query guiPasswordPromptSetting", t));
        asyncRequestService.doRequestForObject(meteredConnectionDetectionUiService::meteredConnectionActive, meteredConnectionActive -> {
            if (meteredConnectionActive) {
                warningPane.add(meteredWarningLabel);
            } else {
                warningPane.remove(meteredWarningLabel);
            }
        }, failResult -> LOGGER.error(failResult.getMessage()));
    }

    /**
     * activePaneContainer is left untouched, so continueActivate can return to the pane shown
     * before the prompt. The chooser is hidden so no backup can be picked behind the prompt.
     */
    private void setPasswordPrompt() {
        passwordPromptActive = true;
        backupChooserPanel.getUI().setVisible(false);
        switchPane(restoreGuiPasswordPanel.getUI(), false, Optional.empty());
        restoreGuiPasswordPanel.setFocus();
    }

    /**
     * Shows the warning strip only if it holds labels. The center pane is restored only once the
     * chooser has loaded; before that, chooser callbacks choose the pane. Passing activeBackup
     * re-runs setWarning for the restored backup.
     */
    private void continueActivate() {
        warningPane.setVisible(warningPane.getComponentCount() > 0);
        passwordPromptActive = false;
        uiPreconditions.checkUiThread();
        backupChooserPanel.getUI().setVisible(true);
        if (backupChooserPanel.isLoaded()) {
            if (activeBackup.isPresent()) {
                switchPane(activePaneContainer, activeBackup.get().isReadOnly(), activeBackup);
            } else {
                switchPane(infoPanel.getUI(), false, Optional.empty());
            }
        }
        active = true;
        backupChooserPanel.activate();
        activeMode.activate();
    }

    /**
     * The strip is hidden but keeps its labels, so continueActivate can show it again.
     */
    public void deactivate() {
        uiPreconditions.checkUiThread();
        active = false;
        backupChooserPanel.deactivate();
        activeMode.deactivate();
        warningPane.setVisible(false);
    }

    public void snapshotsSetupChanged() {
        backupChooserPanel.snapshotsSetupChanged();
    }

    public void accountWizardCompleted() {
        backupChooserPanel.accountWizardCompleted();
    }

    public void refreshBackupList() {
        backupChooserPanel.refreshBackupList();
    }

    public void backupCompleted() {
        backupChooserPanel.backupCompleted();
    }

    public JComponent getUI() {
        return rootPanel;
    }

    /**
     * Ignored when disconnected or while the password prompt is up; otherwise delegated to the
     * current mode.
     */
    public void restore(boolean connected) {
        if (!connected) {
            return;
        }
        if (passwordPromptActive) return;
        activeMode.restore();
    }

    /**
     * Reselecting repeats the preparation and load for the current backup. Without a backup, the
     * info panel must be in the center, or checkState throws IllegalStateException.
     */
    public void refresh() {
        Preconditions.checkState(active, "refresh may only get called when restore is active");
        if (activeBackup.isPresent()) {
            selectBackup(activeBackup.get());
        } else {
            Preconditions.checkState(activePane == infoPanel.getUI(), "info panel must be selected when backup info is not present");
        }
    }

    /**
     * Each message callback clears activeBackup before showing its text, so a later activation
     * shows the message instead of a stale backup.
     */
    private class RestoreBackupChooserCallback implements BackupChooserCallback {

        /**
         * The text is updated even under the prompt so it is ready afterwards; only the pane swap
         * waits for the prompt to close.
         */
        private void showInfoText(String infoKey) {
            infoPanel.setText(infoKey);
            if (!passwordPromptActive) {
                switchPane(infoPanel.getUI(), false, Optional.empty());
            }
        }

        @Override
        public void loadingBackupList() {
            activeBackup = Optional.empty();
            showInfoText("ui.loading.backup.list");
        }

        @Override
        public void accountNotSetup() {
            activeBackup = Optional.empty();
            showInfoText("ui.account.not.setup.message");
        }

        @Override
        public void accountDisabled() {
            activeBackup = Optional.empty();
            showInfoText("ui.account.disabled.message");
        }

        @Override
        public void accountError() {
            activeBackup = Optional.empty();
            showInfoText("ui.account.error.message");
        }

        @Override
        public void listBackupsCancelled() {
            activeBackup = Optional.empty();
            showInfoText("ui.list.backups.cancelled.message");
        }

        @Override
        public void noBackupsFound() {
            activeBackup = Optional.empty();
            showInfoText("ui.no.backups.available");
        }

        @Override
        public void backupSelected(BackupInfo backupInfo) {
            selectBackup(backupInfo);
        }

        @Override
        public void setWarningOnPanel() {
            // Re-evaluates the backup warning only when a backup is selected.
            activeBackup.ifPresent(RestorePanel.this::setWarning);
        }
    }

    /**
     * Chooses one text for the shared warningLabel. Offline backups get the offline warning.
     * Read-only backups get the mirror warning when the non-blank alternate server equals the
     * account's mirror server, the custom-server warning when it differs, and the storage-server
     * warning when it is absent or blank. Writable backups remove the label, leaving only the
     * metered warning if present.
     */
    private void setWarning(BackupInfo backupInfo) {
        Optional<String> mirrorServer = restoreModel.getAccountInfo().flatMap(AccountDto::getMirrorServer);
        Optional<String> alternateServer = restoreModel.getMirrorRestoreUIModel().getServer();
        if (backupInfo.getType() == BackupType.OFFLINE) {
            warningLabel.setText(strRes.getString("ui.backup.offline.warning"));
            warningPane.add(warningLabel);
        } else if (backupInfo.isReadOnly()) {
            if (alternateServer.isPresent() && !alternateServer.get().isEmpty()) {
                warningLabel.setText(mirrorServer.isPresent() && alternateServer.get().equals(mirrorServer.get()) ?
                        strRes.getString("ui.backup.unavailable.warning.mirrorserver") :
                        strRes.getString("ui.backup.unavailable.warning.customserver"));
            } else {
                warningLabel.setText(strRes.getString("ui.backup.unavailable.warning.storageserver"));
            }

            warningPane.add(warningLabel);
        } else {
            warningPane.remove(warningLabel);
        }
    }

    /**
     * Warnings are refreshed whenever info is given, even if the pane does not change. The old
     * pane is removed before the new one docks, so the center holds one pane.
     */
    private void switchPane(JComponent pane, boolean warn, Optional<BackupInfo> info) {
        uiPreconditions.checkUiThread();
        info.ifPresent(this::setWarning);
        if (pane != activePane) {
            rootPanel.remove(activePane);
            activePane = pane;
            rootPanel.add(pane, "dock center, grow");
            rootPanel.revalidate();
            rootPanel.repaint();
        }
    }

    /**
     * Throws IllegalStateException if the backup contains no mode. Tabbed panes frame their
     * content, so the local and network borders are cleared there and given a line border when
     * shown alone. A single mode is made active directly because no tab listener will do it.
     */
    private void selectPane(BackupInfo backupInfo, BackupInfoExtended backupInfoExtended) {
        List<RestoreModePanel> modes = getRestoreModes(backupInfoExtended);
        Preconditions.checkState(!modes.isEmpty(), "empty backup");

        JComponent container;
        if (modes.size() > 1) {
            localRestorePanel.getUI().setBorder(BorderFactory.createEmptyBorder());
            networkRestorePanel.getUI().setBorder(BorderFactory.createEmptyBorder());
            container = tabbedPaneFactory.createTabbedPane(activeMode, modes);
        } else {
            localRestorePanel.getUI().setBorder(BorderFactory.createLineBorder(Color.lightGray));
            networkRestorePanel.getUI().setBorder(BorderFactory.createLineBorder(Color.lightGray));
            container = modes.get(0).getUI();
            if (activeMode != modes.get(0)) {
                modeSelected(modes.get(0));
            }
        }
        // Recorded even under the prompt so continueActivate shows this pane later.
        activePaneContainer = container;
        if (!passwordPromptActive) {
            switchPane(container, backupInfo.isReadOnly(), Optional.of(backupInfo));
        }
    }

    /**
     * Only one load runs at a time; a selection made during a load waits in pending. The 250 ms
     * Swing timer repeats until switched() stops it, so the preparation view appears only for
     * loads slower than that. The timer keeps running across chained pending loads because
     * switched() only stops it when nothing is pending.
     */
    private void selectBackup(BackupInfo backupInfo) {
        Preconditions.checkNotNull(backupInfo, "backupInfo");
        uiPreconditions.checkUiThread();
        if (switching) {
            pending = backupInfo;
            return;
        }
        switching = true;
        activeBackup = Optional.of(backupInfo);
        if (switchTimer == null) {
            switchTimer = new Timer(250, e -> {
                infoPanel.setText("ui.loading.backup");
                if (!passwordPromptActive) {
                    switchPane(restoreSourcePreparationUiView.getUI(), false, Optional.empty());
                }
            });
            switchTimer.start();
        }
        // Success continues with loadBackup and failure with loadFailed; both end in switched().
        restoreSourcePreparationUiController.prepare(backupInfo, restoreModel.getMirrorRestoreUIModel().getServer(), () -> loadBackup(backupInfo), this::loadFailed);
    }

    private void loadBackup(BackupInfo backupInfo) {
        // Extended info is fetched asynchronously. A failure is logged and handled like a failed
        // preparation.
        asyncRequestService.doRequestForObject(() -> restoreModel.getBackupInfoExtended(backupInfo), backupInfoExtended -> loadSucceeded(backupInfo, backupInfoExtended), e -> {
            LOGGER.error("list backup writers failed", e);
            loadFailed();
        });
    }

    /**
     * First touch after 1 s, then every 60 * 60 * 1000 = 3,600,000 ms (one hour). Exceptions are
     * caught because an uncaught one would end the java.util.Timer thread and all later touches.
     */
    private void startTouchTimer(BackupInfo backupInfo) {
        if (cacheTouchTimer != null) {
            cacheTouchTimer.cancel();
        }
        cacheTouchTimer = new java.util.Timer();
        cacheTouchTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    restoreModel.touchBackupIndex(backupInfo.getDate());
                } catch (Exception e) {
                    LOGGER.warn("Could not touch backup index", e);
                }
            }
        }, 1000, 60 * 60 * 1000);
    }

    /**
     * If a newer selection is pending, this result is dropped and that load has already started.
     * selectPane may change the active mode before every panel, hidden ones included, receives the
     * backup.
     */
    private void loadSucceeded(BackupInfo backupInfo, BackupInfoExtended backupInfoExtended) {
        if (!switched()) {
            return;
        }

        startTouchTimer(backupInfo);
        selectPane(backupInfo, backupInfoExtended);
        modes.forEach(m -> m.loadBackup(backupInfo, backupInfoExtended));
    }

    private void loadFailed() {
        if (!switched()) {
            return;
        }
        infoPanel.setText("ui.failed.to.load.backup");
        // Set so that leaving the password prompt shows the failure message rather than an older
        // pane.
        activePaneContainer = infoPanel.getUI();
        if (!passwordPromptActive) {
            switchPane(infoPanel.getUI(), false, Optional.empty());
        }
    }

    /**
     * Clears switching before chaining so selectBackup starts the pending load instead of
     * re-queuing it. Example: A is loading and B then C are picked, so pending holds C. When A
     * finishes, C starts, false is returned, A's result is discarded, and B is never loaded.
     */
    private boolean switched() {
        uiPreconditions.checkUiThread();
        switching = false;
        BackupInfo next = pending;
        pending = null;
        if (next != null) {
            selectBackup(next);
            return false;
        }

        switchTimer.stop();
        switchTimer = null;
        return true;
    }

    /**
     * Builds tabbed panes and keeps only the newest one wired to modeSelected.
     */
    private static class TabbedPaneFactory {
        private final Consumer<RestoreModePanel> modeSelected;
        private final UiStyles uiStyles;
        private JTabbedPane currentTabbedPane = null;

        TabbedPaneFactory(Consumer<RestoreModePanel> modeSelected, UiStyles uiStyles) {
            this.modeSelected = modeSelected;
            this.uiStyles = uiStyles;
        }

        private void disarmTabbedPane() {
            if (currentTabbedPane == null) {
                return;
            }

            // Remove change listeners so that old tab panel's modeSelected() is not called.
            JTabbedPane pane = currentTabbedPane;
            for (ChangeListener listener : pane.getChangeListeners()) {
                pane.removeChangeListener(listener);
            }
            currentTabbedPane = null;
        }

        /**
         * Tabs sit on the left. The selected tab is the active mode's position, or 0 if it is not
         * among the tabs. The listener is added after setSelectedIndex, so setting the initial tab
         * does not fire modeSelected. For example, with active SQL and modes [local, network],
         * index 0 is chosen and local is activated explicitly below.
         */
        JTabbedPane createTabbedPane(RestoreModePanel activeMode, List<RestoreModePanel> modes) {
            disarmTabbedPane();

            final JTabbedPane pane = new JTabbedPane(JTabbedPane.LEFT);
            ModePaneHelper helper = new ModePaneHelper(pane, uiStyles);
            for (RestoreModePanel mode : modes) {
                String title = mode.getTitle();
                helper.add(title, title, mode.getIcon(), mode.getUI());
            }

            int selectedIndex = 0;
            for (int i = 0; i < modes.size(); i++) {
                if (modes.get(i) == activeMode) {
                    selectedIndex = i;
                }
            }
            pane.setSelectedIndex(selectedIndex);

            // Captures this call's modes list, so tab indices map to the same panels.
            pane.addChangeListener(e -> {
                int idx = ((JTabbedPane) e.getSource()).getSelectedIndex();
                RestoreModePanel tabMode = modes.get(idx);
                modeSelected.accept(tabMode);
            });
            RestoreModePanel selectedMode = modes.get(selectedIndex);
            if (activeMode != selectedMode) {
                modeSelected.accept(selectedMode);
            }

            currentTabbedPane = pane;

            return pane;
        }
    }

    @Subscribe
    public void handleGuiPasswordPassEvent(GuiPasswordPassEvent event) {
        // Only RESTORE events resume this panel. continueActivate checks for the UI thread, so the
        // event must be posted from it.
        if (event.getType() == GuiPasswordEvent.EventType.RESTORE) {
            continueActivate();
        }
    }
}
