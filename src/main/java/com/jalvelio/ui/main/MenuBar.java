/*
 * Builds the application's main menu bar as a Spring component, assembling File, Tools and Help
 * menus from injected Swing actions and localized resource strings. Platform checks decide which
 * items exist: About, Options and Exit are added only off macOS, where About and Preferences are
 * instead routed through native handlers, and the instant data item exists only on Windows. The
 * bar registers with the event bus so archive, insight scan and instant data items can change
 * visibility, enablement or tooltips after construction; the archive and scan items start hidden
 * until an event shows them.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.jalvelio.shared.flags.BetaFeatureFlag;
import com.jalvelio.ui.RemoteUI;
import com.jalvelio.ui.about.AboutAction;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.archiving.ArchiveAction;
import com.jalvelio.ui.archiving.ArchiveLicenceChangeEvent;
import com.jalvelio.ui.backup.size.SizeAction;
import com.jalvelio.ui.insight.InsightScanAction;
import com.jalvelio.ui.insight.InsightScanActionChangeEvent;
import com.jalvelio.ui.insight.InsightUiUtils;
import com.jalvelio.ui.instantdata.InstantDataAction;
import com.jalvelio.ui.instantdata.InstantDataSettingsChangeEvent;
import com.jalvelio.ui.macos.Handler;
import com.jalvelio.ui.macos.OSXHandler;
import com.jalvelio.ui.model.UiBrand;
import com.jalvelio.ui.selection.report.generator.GenerateReportAction;
import com.jalvelio.ui.snapshot.SnapshotExportAction;
import com.jalvelio.ui.snapshot.SnapshotImportAction;
import com.jalvelio.ui.update.UpdateAction;
import com.jalvelio.ui.wizard.account.AccountWizardAction;
import com.jalvelio.ui.wizard.backup.BackupWizardAction;
import com.jalvelio.ui.wizard.setup.SetupWizardAction;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.sun.jna.Platform;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class MenuBar extends JMenuBar {

    /**
     * Kept as a field so the event handlers can look up strings after construction.
     */
    private final StringResource stringResource;
    /**
     * The scan item and its separator are hidden at build time and later handed together to the
     * insight helper on each scan event.
     */
    private final JMenuItem scanMenuItem;
    private final java.awt.Component insightSeperator;
    /**
     * The archive item and its separator are shown only while the latest ArchiveLicenceChangeEvent
     * reports a licence.
     */
    private final JMenuItem archiveMenuItem;
    private final java.awt.Component archiveSeperator;
    /**
     * Not final because it is assigned only on Windows; on other platforms it stays null, which
     * the instant data handler checks for.
     */
    private JMenuItem instantDataMenuItem;

    private String getResourceString(String resourceKey) {
        return stringResource.getString(resourceKey);
    }

    /**
     * Uses the first character of the localized string as the keyboard mnemonic, so every mnemonic
     * resource must be non-empty or charAt(0) throws.
     */
    private char getResourceMnemonic(String resourceKey) {
        return getResourceString(resourceKey).charAt(0);
    }

    @Autowired
    MenuBar(
            StringResource stringResource,
            UiBrand uiBrand,
            EventBus eventBus,
            UiDeveloperMode featureFlags,
            ScheduleBackupAction scheduleBackupAction,
            SetupWizardAction setupWizardAction,
            AccountWizardAction accountWizardAction,
            BackupWizardAction backupWizardAction,
            SnapshotExportAction snapshotExportAction,
            SnapshotImportAction snapshotImportAction,
            OptionsAction optionsAction,
            AboutAction aboutAction,
            ApiAction apiAction,
            UpdateAction updateAction,
            BackupAction backupAction,
            ArchiveAction archiveAction,
            RestoreAction restoreAction,
            SizeAction sizeAction,
            ExitAction exitAction,
            IconLegend iconLegend,
            GenerateReportAction generateReportAction,
            InsightScanAction insightScanAction,
            InstantDataAction instantDataAction) {
        this.stringResource = stringResource;
        // Registration connects the @Subscribe handlers below to the shared bus, so archive,
        // insight and instant data events reach this bar.
        eventBus.register(this);
        JMenu fileMenu = new JMenu(getResourceString("ui.menu.file"));
        JMenu toolsMenu = new JMenu(getResourceString("ui.menu.tools"));
        JMenu viewMenu = new JMenu(getResourceString("ui.menu.view"));
        JMenu helpMenu = new JMenu(getResourceString("ui.menu.help"));

        this.setBorder(BorderFactory.createEmptyBorder());

        fileMenu.setMnemonic(getResourceMnemonic("ui.menu.file.mnemonic"));
        fileMenu.setName("fileMenu");
        toolsMenu.setMnemonic(getResourceMnemonic("ui.menu.tools.mnemonic"));
        toolsMenu.setName("settingsMenu");
        viewMenu.setMnemonic(getResourceMnemonic("ui.menu.view.mnemonic"));
        viewMenu.setName("viewMenu");
        helpMenu.setMnemonic(getResourceMnemonic("ui.menu.help.mnemonic"));
        helpMenu.setName("helpMenu");

        // add(Action) returns the item it creates, and that item's text is then replaced by the
        // menu-specific resource instead of the action's own name.
        JMenuItem menuItem = toolsMenu.add(scheduleBackupAction);
        menuItem.setMnemonic(getResourceMnemonic("ui.menu.tools.auto.backups.mnemonic"));
        menuItem.setText(getResourceString("ui.menu.tools.auto.backups"));
        // The variable is reused as a JMenu here, so the wizard items below go into this submenu
        // rather than straight into the tools menu.
        menuItem = new JMenu(getResourceString("ui.menu.tools.wizards"));
        menuItem.setMnemonic(getResourceMnemonic("ui.menu.tools.wizards.mnemonic"));
        toolsMenu.add(menuItem);

        // Setup wizard is only offered when the jalvelio.dev system property is true
        if (System.getProperty("jalvelio.dev", "false").equalsIgnoreCase("true")) {
            JMenuItem setupWizardMenuItem = new JMenuItem(setupWizardAction);
            setupWizardMenuItem.setMnemonic(getResourceMnemonic("ui.menuitem.tools.wizards.setup.mnemonic"));
            menuItem.add(setupWizardMenuItem);
        }
        // Account wizard is not offered in the remote UI
        if (!RemoteUI.isRemoteUI()) {
            JMenuItem actionWizardMenuItem = new JMenuItem(accountWizardAction);
            actionWizardMenuItem.setMnemonic(getResourceMnemonic("ui.menuitem.tools.wizards.account.mnemonic"));
            menuItem.add(actionWizardMenuItem);
        }
        // The backup wizard is the one wizard added unconditionally, so the submenu always has at
        // least this entry.
        JMenuItem backupWizardMenuItem = new JMenuItem(backupWizardAction);
        backupWizardMenuItem.setMnemonic(getResourceMnemonic("ui.menuitem.tools.wizards.backup.mnemonic"));
        menuItem.add(backupWizardMenuItem);

        // Snapshot menu
        toolsMenu.addSeparator();
        JMenu snapshotMenu = new JMenu(getResourceString("ui.menu.snapshot"));
        snapshotMenu.setMnemonic(getResourceMnemonic("ui.menu.snapshot.mnemonic"));
        snapshotMenu.setName("Snapshot");
        toolsMenu.add(snapshotMenu);
        // Snapshot items take a plain listener instead of an Action, so their text, action command
        // and component name are all set explicitly here.
        menuItem = new JMenuItem(getResourceString("ui.menuitem.snapshot.export.backup"));
        menuItem.setActionCommand("snapshot");
        menuItem.setName("Snapshot");
        menuItem.addActionListener(snapshotExportAction);
        snapshotMenu.add(menuItem);
        menuItem = new JMenuItem(getResourceString("ui.menuitem.snapshot.import.restore"));
        menuItem.setActionCommand("recover");
        menuItem.setName("Recover");
        menuItem.addActionListener(snapshotImportAction);
        snapshotMenu.add(menuItem);

        // Non-Mac only
        if (!Platform.isMac()) {
            // On macOS the options action is reached instead through the native Preferences
            // handler set up near the end of the constructor.
            JMenuItem options = new JMenuItem(optionsAction);
            options.setMnemonic(getResourceMnemonic("ui.menu.tools.options.mnemonic"));
            toolsMenu.add(options);
        }

        // Add Icon Legend
        helpMenu.add(iconLegend);
        helpMenu.addSeparator();

        // Check for Updates
        menuItem = new JMenuItem(getResourceString("ui.update"));
        menuItem.setActionCommand("UpdateCheck");
        menuItem.addActionListener(updateAction);
        menuItem.setMnemonic(getResourceMnemonic("ui.menuitem.help.update.mnemonic"));
        helpMenu.add(menuItem);

        // Browse API item, registered for events so its visibility follows the feature flag
        menuItem = new FeatureFlagMenuItem(getResourceString("ui.menuitem.help.browse.api"), BetaFeatureFlag.UI_SHOW_BROWSE_API)
        .evaluateFlag(featureFlags)
        .registerWith(eventBus);
        // This item's visibility is governed by FeatureFlagMenuItem rather than by platform; the
        // listener and mnemonic are attached the same way as for ordinary items.
        menuItem.addActionListener(apiAction);
        menuItem.setMnemonic(getResourceMnemonic("ui.menuitem.help.browse.api.mnemonic"));
        helpMenu.add(menuItem);

        // Remove about item if Mac
        if (!Platform.isMac()) {
            // About
            menuItem = new JMenuItem(getResourceString("ui.menuitem.help.about") + " " + uiBrand.getBrandName());
            // The label combines the localized About text with the brand name from UiBrand; the
            // action command is a fixed string passed to the about action.
            menuItem.setActionCommand("About Letsbackup");
            menuItem.addActionListener(aboutAction);
            menuItem.setMnemonic(getResourceMnemonic("ui.menuitem.help.about.mnemonic"));
            helpMenu.add(menuItem);
        }

        // File Menu Selections
        fileMenu.add(backupAction);
        // Backup, size and report items take their text and settings from the actions themselves,
        // with no overrides.
        fileMenu.add(sizeAction);
        fileMenu.add(generateReportAction);

        fileMenu.addSeparator();
        // Add Restore Information/Selection
        menuItem = fileMenu.add(restoreAction);
        // Text and mnemonic come from file-menu resources because RestoreAction is constructed
        // with no name of its own.
        menuItem.setText(getResourceString("ui.menu.file.restore"));
        menuItem.setMnemonic(getResourceMnemonic("ui.menu.file.restore.mnemonic"));
        if (Platform.isWindows()) {
            // The returned item is kept in the field so later instant data events can enable or
            // disable it and set its tooltip.
            instantDataMenuItem = fileMenu.add(instantDataAction);
        }

        // The separator is hidden together with the archive item, so a menu without the archive
        // item shows no stray divider.
        archiveSeperator = fileMenu.add(new JPopupMenu.Separator());
        archiveSeperator.setVisible(false);
        menuItem = fileMenu.add(archiveAction);
        menuItem.setVisible(false);
        menuItem.setMnemonic(getResourceMnemonic("ui.menu.file.archive.mnemonic"));
        archiveMenuItem = menuItem;

        // Same pattern as the archive block: separator and scan item start hidden, and their later
        // state is left to InsightUiUtils.handleComponentChange on each
        // InsightScanActionChangeEvent.
        insightSeperator = fileMenu.add(new JPopupMenu.Separator());
        insightSeperator.setVisible(false);
        menuItem = fileMenu.add(insightScanAction);
        menuItem.setVisible(false);
        scanMenuItem = menuItem;

        // Non-Mac: exit item in the file menu
        if (!Platform.isMac()) {
            // Off macOS, Exit goes last in the File menu behind its own separator.
            fileMenu.addSeparator();
            fileMenu.add(exitAction);
        } else { // Mac specific
            // Route the macOS About and Preferences menu items to our actions
            OSXHandler.aboutHandler(new Handler() {
                // The native macOS About menu runs the same about action, with the help menu as
                // event source and "about" as command.
                @SuppressFBWarnings("UMAC_UNCALLABLE_METHOD_OF_ANONYMOUS_CLASS")
                public void show() {
                    aboutAction.actionPerformed(new ActionEvent(helpMenu, 0, "about"));
                }
            });
            // macOS Preferences runs the options action with the tools menu as source, which
            // satisfies the Component cast in OptionsAction.
            OSXHandler.preferencesHandler(new Handler() {
                @SuppressFBWarnings("UMAC_UNCALLABLE_METHOD_OF_ANONYMOUS_CLASS")
                public void show() {
                    optionsAction.actionPerformed(new ActionEvent(toolsMenu, 0, "options"));
                }
            });
        }

        // Menus appear on the bar in the order added: File, Tools, Help.
        add(fileMenu);
        add(toolsMenu);
        add(helpMenu);
    }

    @Subscribe
    private void handleArchiveLicenceChanged(ArchiveLicenceChangeEvent event) {
        // Item and separator follow the same licensed flag, so they appear and disappear together.
        archiveMenuItem.setVisible(event.isLicensed());
        archiveSeperator.setVisible(event.isLicensed());
    }

    @Subscribe
    private void handleInsightScanChanged(InsightScanActionChangeEvent event) {
        // Passes the scan item, its separator and the string resource so the shared helper can
        // apply the event to this menu's components.
        InsightUiUtils.handleComponentChange(event, scanMenuItem, insightSeperator, stringResource);
    }

    @Subscribe
    private void handleInstantDataLicenceChanged(InstantDataSettingsChangeEvent event) {
        // Null where no instant data item was added, in which case the event is ignored.
        if (instantDataMenuItem != null) {
            instantDataMenuItem.setEnabled(event.isEnable());
            // When the event carries no tooltip, the generic instant data tooltip resource is used
            // instead.
            String tooltip = event.getTooltip().orElseGet(() -> stringResource.getString("ui.instant.data.tooltip"));
            instantDataMenuItem.setToolTipText(tooltip);
        }
    }

    /**
     * Menu item whose visibility follows one beta feature flag: evaluateFlag sets the initial
     * state and registerWith subscribes it so each UiDeveloperMode.ChangeEvent reapplies the flag.
     * Both return this so they chain from the constructor.
     */
    private static class FeatureFlagMenuItem extends JMenuItem {
        private final BetaFeatureFlag flag;

        FeatureFlagMenuItem(String text, BetaFeatureFlag flag) {
            super(text);
            this.flag = flag;
        }

        FeatureFlagMenuItem evaluateFlag(UiDeveloperMode featureFlags) {
            setVisible(featureFlags.isFeatureEnabled(flag));
            return this;
        }

        FeatureFlagMenuItem registerWith(EventBus eventBus) {
            eventBus.register(this);
            return this;
        }

        @Subscribe
        private void handleFeatureFlagsChanged(UiDeveloperMode.ChangeEvent event) {
            // Reads the flag from the set carried by the event rather than the one passed to
            // evaluateFlag, so the latest state wins.
            setVisible(event.getFeatureFlags().isFeatureEnabled(flag));
        }
    }

}
