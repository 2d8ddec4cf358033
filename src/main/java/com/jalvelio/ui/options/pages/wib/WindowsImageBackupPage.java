/*
 * Provides the options page where the user picks the Windows Image Backup level (none, system
 * state or all critical volumes) and the drive that receives the dump. load() restores the saved
 * choices, clears the drive list and asks the server for a WibTransferModel in the background.
 * When the model arrives, init() fills the drive list and apply() writes warnings for the current
 * choice. Every later change of a radio button or drive re-queries the server and runs apply()
 * again. saveContentsToUiModel() writes the type and drive back to the settings. A link opens the
 * override dialog when the chosen drive is a critical one.
 */
package com.jalvelio.ui.options.pages.wib;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.wib.WibTransferModel;
import com.jalvelio.shared.settings.WibTypeSetting;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.options.AbstractOptionPageFactory;
import com.jalvelio.ui.options.AbstractOptionsPage;
import com.jalvelio.ui.options.OptionPageId;
import com.jalvelio.ui.options.OptionPanelFactory;
import com.jalvelio.ui.options.pages.SectionPanel;
import com.jalvelio.ui.settings.UiSettings;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXHyperlink;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsImageBackupPage extends AbstractOptionsPage {
    private final Logger log = LoggerFactory.getLogger(WindowsImageBackupPage.class);
    private final EventBus eventBus;
    private final RestService restService;
    private final UiSettings settings;
    private final UiStyles uiStyles;
    private final UiImages uiImages;
    private final StringResource strRes;

    private final JRadioButton noneButton;
    private final JRadioButton systemStateButton;
    private final JRadioButton allCriticalButton;
    private final JComboBox<String> dumpTargetDriveComboBox;
    private final JLabel dumpTargetDriveLabel;

    private final JLabel noteLabel;
    /**
     * A read-only, label-styled text area that shows the combined warnings built by apply().
     */
    private final JTextArea verifyResult;
    private final JXHyperlink overrideLink;
    /**
     * A warning strip that is shown only when the server reports a virtualised host.
     */
    private final JTextArea vmWarningPanel;

    private WindowsImageBackupPage(
            final AsyncRequestService asyncRequestService,
            final EventBus eventBus,
            final RestService restService,
            final UiSettings settings,
            final UiStyles uiStyles,
            final UiImages uiImages,
            final StringResource strRes) {
        super(asyncRequestService);
        this.eventBus = eventBus;
        this.restService = restService;
        this.settings = settings;
        this.uiStyles = uiStyles;
        this.uiImages = uiImages;
        this.strRes = strRes;
        noneButton = new JRadioButton(strRes.getString("wib.none"));
        systemStateButton = new JRadioButton(strRes.getString("wib.system.state"));
        allCriticalButton = new JRadioButton(strRes.getString("wib.all.critical"));
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(noneButton);
        buttonGroup.add(systemStateButton);
        buttonGroup.add(allCriticalButton);

        // A placeholder model; load() replaces it with an empty one and init() with the server's
        // drive list.
        dumpTargetDriveComboBox = new JComboBox<>(new DefaultComboBoxModel<>(new String[]{"C:"}));
        dumpTargetDriveLabel = new JLabel(strRes.getString("wib.dump.target.drive") + " ");
        noteLabel = new JLabel(strRes.getString("wib.note"));

        JLabel dummyLabel = new JLabel();
        verifyResult = new JTextArea();
        // An empty preferred size lets the layout's "grow" and "wmin" constraints set the width,
        // so long text wraps instead of widening the page.
        verifyResult.setPreferredSize(new Dimension());
        verifyResult.setLineWrap(true);
        verifyResult.setWrapStyleWord(true);
        // The font is borrowed from a plain label so the text area reads like label text.
        verifyResult.setFont(dummyLabel.getFont());
        verifyResult.setOpaque(false);
        verifyResult.setForeground(uiStyles.getWarningForeground());
        verifyResult.setFocusable(false);
        verifyResult.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        overrideLink = new JXHyperlink();
        overrideLink.setText(strRes.getString("wib.override.critical.volume.check"));
        overrideLink.setVisible(false);
        // The clicked color is set to the unclicked one, so the link looks the same after it has
        // been used.
        overrideLink.setClickedColor(overrideLink.getUnclickedColor());
        overrideLink.addActionListener(this::launchOverrideDialog);

        JPanel warningPanel = new JPanel();
        warningPanel.setBackground(uiStyles.getWarningForeground());

        setLayout(new MigLayout("gap rel 0, fillx, ins 0"));

        // The anonymous subclass's initializer adds the rows directly into the section's content
        // panel.
        JPanel backupSettingsPanel = new SectionPanel(strRes, "wib.backup.settings") {{
            setContentPanelLayout(new MigLayout("fillx, ins 0"));
            add(noneButton, "wrap");
            add(systemStateButton, "wrap");
            add(allCriticalButton, "wrap");
            add(dumpTargetDriveLabel, "gap left 22, gap top 10, split 2");
            add(dumpTargetDriveComboBox, "wrap");
            add(noteLabel, "gap left 22, gap top 5, wrap");
            add(verifyResult, "wmin 10, grow, gap left 20, gap top 10, wrap");
            // With "hidemode 3" the link takes no space while apply() keeps it hidden.
            add(overrideLink, "gap top 10, align right, hidemode 3, wrap");
        }};

        vmWarningPanel = new JTextArea();
        vmWarningPanel.setMargin(new Insets(10, 10, 10, 5));
        vmWarningPanel.setPreferredSize(new Dimension());
        vmWarningPanel.setBackground(uiStyles.getWarningForeground());
        vmWarningPanel.setLineWrap(true);
        vmWarningPanel.setWrapStyleWord(true);
        vmWarningPanel.setFont(dummyLabel.getFont());
        vmWarningPanel.setForeground(Color.WHITE);
        vmWarningPanel.setText(strRes.getString("wib.virtual.envoronment.warning"));
        vmWarningPanel.setFocusable(false);
        vmWarningPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        add(vmWarningPanel, "grow, wmin 5, wrap, hidemode 3");
        add(backupSettingsPanel, "grow, wrap");

        // Each change fetches a fresh model and passes it to apply(), which reads the selection
        // current when the reply arrives rather than when the click happened.
        ActionListener changeListener = (e) -> {
            setControlsEnabled(!noneButton.isSelected());
            beginWindowsImageBackupQuery(this::apply);
        };

        noneButton.addActionListener(changeListener);
        systemStateButton.addActionListener(changeListener);
        allCriticalButton.addActionListener(changeListener);
        dumpTargetDriveComboBox.addActionListener(changeListener);
    }

    private void launchOverrideDialog(final ActionEvent e) {
        // The dialog is parented to the window that contains the clicked link.
        final Window parent = UiUtilities.getWindowAncestor((Component)e.getSource());
        final UiDialog dialog = new UiDialog(
                parent,
                uiImages,
                new OverrideCriticalVolumesDialogContentView(
                        strRes,
                        eventBus,
                        uiStyles,
                        uiImages,
                        parent,
                        restService));
        dialog.setVisible(true);
    }

    @Override
    protected void saveContentsToUiModel() {
        // When no radio button is selected, getWibType() yields NONE, so that is what gets saved.
        settings.setEnum("wib.type", getWibType());
        // The combo may be empty until the async query fills it, and getSelectedItem() then
        // returns null; the saved target is then kept.
        final Object dumpTarget = dumpTargetDriveComboBox.getSelectedItem();
        if (dumpTarget != null) {
            settings.setString("wib.dump.target", dumpTarget.toString());
        }
    }

    @Override
    protected void validateUiModel() {
        // No validation needed
    }

    private WibTypeSetting.WibType getWibType() {
        if (systemStateButton.isSelected()) {
            return WibTypeSetting.WibType.SYSTEM_STATE;
        }
        if (allCriticalButton.isSelected()) {
            return WibTypeSetting.WibType.ALL_CRITICAL;
        }
        return WibTypeSetting.WibType.NONE;
    }

    @Override
    public void load() {
        // The saved target is read before the combo is reset, so init() can reselect it later.
        final String targetDrive = settings.getString("wib.dump.target");

        // Emptying the model hides stale drives while the query runs; until it finishes, saving
        // skips the drive because the selection is null.
        dumpTargetDriveComboBox.setModel(new DefaultComboBoxModel<>());
        // The three radio buttons mirror the saved type. If the setting matches none of them, no
        // button is selected and the drive controls stay enabled.
        final WibTypeSetting.WibType wibType = settings.getEnum("wib.type", WibTypeSetting.WibType.class);
        noneButton.setSelected(wibType == WibTypeSetting.WibType.NONE);
        systemStateButton.setSelected(wibType == WibTypeSetting.WibType.SYSTEM_STATE);
        allCriticalButton.setSelected(wibType == WibTypeSetting.WibType.ALL_CRITICAL);

        setControlsEnabled(!noneButton.isSelected());

        // load() routes the result through init() to rebuild the drive list; the change listener
        // calls apply() directly and keeps the current list.
        beginWindowsImageBackupQuery(
                (transferModel) -> init(targetDrive, transferModel));
    }

    private void init(final String targetDrive, final WibTransferModel transferModel) {
        // The TreeSet sorts and removes duplicates. Example: drives [D:, C:] with a saved "E:"
        // give [C:, D:, E:] with E: selected, and apply() then reports that E: does not exist.
        final Set<String> systemVolumes = Sets.newTreeSet(transferModel.getDriveLetters());
        // A saved drive the server no longer reports is kept in the list, so the stored choice is
        // shown rather than silently replaced.
        if (!Strings.isNullOrEmpty(targetDrive) && !systemVolumes.contains(targetDrive)) {
            systemVolumes.add(targetDrive);
        }

        dumpTargetDriveComboBox.setModel(
                new DefaultComboBoxModel<>(systemVolumes.toArray(new String[systemVolumes.size()])));
        dumpTargetDriveComboBox.setSelectedItem(targetDrive);

        apply(transferModel);
    }

    private void setControlsEnabled(final boolean enabled) {
        dumpTargetDriveLabel.setEnabled(enabled);
        dumpTargetDriveComboBox.setEnabled(enabled);
        noteLabel.setEnabled(enabled);
        verifyResult.setEnabled(enabled);
    }

    /**
     * The handler runs in done() on the event dispatch thread. A failed or interrupted query is
     * only logged, so the page keeps its current state, for example an empty drive list after
     * load().
     */
    private void beginWindowsImageBackupQuery(final WibTransferModelHandler handler) {
        new SwingWorker<WibTransferModel, Object>() {
            @Override
            protected WibTransferModel doInBackground() throws Exception {
                return restService.getForObject("wib", WibTransferModel.class);
            }

            @Override
            protected void done() {
                try {
                    final WibTransferModel result = get();
                    handler.handle(result);
                } catch (InterruptedException e) {
                    log.error("Windows Image Backup query interrupted", e);
                } catch (ExecutionException e) {
                    log.error("Windows Image Backup query failed", e);
                }
            }
        }.execute();
    }

    /**
     * The match ignores case, so "c:" counts as "C:". A null or empty drive is never critical.
     */
    private boolean isCriticalDriveLetter(final List<String> criticalDriveLetters, final String driveLetter) {
        return !Strings.isNullOrEmpty(driveLetter) && Iterables.any(criticalDriveLetters, driveLetter::equalsIgnoreCase);
    }

    private void apply(WibTransferModel transferModel) {
        // Throws IllegalStateException when called off the event dispatch thread; both callers
        // reach it from a worker's done().
        Preconditions.checkState(SwingUtilities.isEventDispatchThread(), "must be called on the event dispatch thread");

        // The link is hidden first and shown again only when the selected drive is critical, so it
        // never stays visible from an earlier result.
        overrideLink.setVisible(false);
        vmWarningPanel.setVisible(transferModel.isHostVirtualised());
        boolean enableVolume = !noneButton.isSelected();
        if (enableVolume) {
            setControlsEnabled(true);
            final boolean wibNotInstalled = !transferModel.isInstalled();
            // This is null while the drive list is empty. A null drive is not critical and not in
            // the reported list, so only the "does not exist" warning applies.
            final String dumpTargetDrive = (String)dumpTargetDriveComboBox.getSelectedItem();
            final boolean dumpTargetNotAllowed = isCriticalDriveLetter(transferModel.getCriticalDriveLetters(), dumpTargetDrive);
            final boolean dumpTargetExists = transferModel.getDriveLetters().contains(dumpTargetDrive);
            // Warnings are appended in a fixed order: not installed, then critical target, then
            // missing target.
            final StringBuilder builder = new StringBuilder();
            if (wibNotInstalled) {
                builder.append(strRes.getString("wib.windows.server.backup.is.not.installed.on.this.computer"));
            }
            if (dumpTargetNotAllowed) {
                builder.append(strRes.getString("wib.dump.to.system.drive.not.allowed.with.all.critical"));
                overrideLink.setVisible(true);
            }
            if (!dumpTargetExists) {
                builder.append(strRes.getString("wib.dump.target.drive.does.not.exist"));
            }
            verifyResult.setText(builder.toString());
        } else {
            setControlsEnabled(false);
            // With "none" selected, the drive controls are disabled and any earlier warnings are
            // cleared.
            verifyResult.setText("");
        }
    }

    @Override
    public void enableControls() {
    }

    /**
     * Each createPanel() call builds a new page that shares the given services.
     */
    public static synchronized OptionPanelFactory getFactory(
            final AsyncRequestService asyncRequestService,
            final EventBus eventBus,
            final RestService restService,
            final UiSettings settings,
            final UiStyles uiStyles,
            final UiImages uiImages,
            final StringResource strRes) {
        return new AbstractOptionPageFactory(
                OptionPageId.WINDOWS_IMAGE_BACKUP_PAGE,
                strRes.getString("wib.page.title")) {
            @Override
            public WindowsImageBackupPage createPanel() {
                return new WindowsImageBackupPage(
                        asyncRequestService,
                        eventBus,
                        restService,
                        settings,
                        uiStyles,
                        uiImages,
                        strRes);
            }
        };
    }

    /**
     * The callback that receives the fetched model on the event dispatch thread; it is supplied
     * either as the init lambda or as a reference to apply.
     */
    private interface WibTransferModelHandler {
        void handle(WibTransferModel transferModel);
    }
}
