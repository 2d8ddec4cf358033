/*
 * Swing top bar for choosing a backup to restore: a combo box lists backups under bold headings
 * (local, pending, online, archived, snapshots), beside buttons for refresh, report generation and
 * picking an alternate restore server. refresh() disables the controls and runs
 * AccountEnabledWorker off the UI thread. setAccountStatus then either starts ListBackupsWorker or
 * shows an account problem. That worker polls the restore task until it completes, and
 * listBackupsCompleted rebuilds the combo model or handles the error code. The flags active and
 * loaded decide whether an invalidation refreshes now or on the next activate(), and activeBackup
 * carries the selection across rebuilds. The constructor registers the instance on the event bus,
 * which delivers mirror-dialog, rollup-completed and feature-flag events.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.dto.tasks.GetBackupDatesSuccess;
import com.jalvelio.dto.tasks.PayloadType;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.shared.flags.BetaFeatureFlag;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.ui.restore.mirror.MirrorSelectCompleteEvent;
import com.jalvelio.ui.restore.mirror.MirrorSelectDisposeEvent;
import com.jalvelio.ui.restore.mirror.MirrorSelectPanel;
import com.jalvelio.ui.rollup.progress.RollupCompletedEvent;
import com.jalvelio.ui.selection.report.generator.ReportGeneratorController;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel for showing the user all the backups which are available.
 */
class BackupChooserPanel
{
	private static final Logger LOGGER = LoggerFactory.getLogger(BackupChooserPanel.class);
	
	/**
	 * Exit codes from the list-backups task that handleErrorCode routes to the not-setup and
	 * disabled handlers; any other nonzero code goes to its default branch.
	 */
	private static final int ACCOUNT_NOT_SETUP = 22;
	private static final int ACCOUNT_DISABLED = 24;
	
	private final JFrame owner;
	private final UiPreconditions uiPreconditions;
	private final UiImages uiImages;
	private final UiStyles uiStyles;
	private final RestoreModel restoreModel;
	private final StringResource strRes;
	private final AbstractAction setupWizardAction;
	private final BackupChooserCallback chooserCallback;
	/**
	 * Heading rows placed in the combo model ahead of each non-empty group; Delimiter does not
	 * override equals, so the model finds these by identity.
	 */
	private final Delimiter localCopyDelimiter;
	private final Delimiter onlineDelimiter;
	private final Delimiter snapshotsDelimiter;
	private final Delimiter archivedDelimiter;
	private final Delimiter pendingDelimiter;
	private final EventBus eventBus;
	private final AsyncRequestService requestService;
	private final RestService restService;
	private final RestErrorInfoUtilities restErrorInfoUtilities;
	private JPanel panel;
	private JComboBox<Object> backupsComboBox;
	private JButton refreshButton;
	private JButton reportButton;
	private JButton alternateServerDialogButton;
	
	/**
	 * Outcome of AccountEnabledWorker, read on the UI thread by setAccountStatus to choose between
	 * listing backups and reporting an account problem.
	 */
	private enum Scenario
	{
		OK,
		ACCOUNT_NOT_SETUP,
		ACCOUNT_DISABLED,
		ACCOUNT_ERROR
	}
	/**
	 * Non-null while a listing runs; setAccountStatus requires it to be null before starting one,
	 * and it is cleared when the listing completes or is cancelled.
	 */
	private ListBackupsWorker listBackupsWorker = null;
	/**
	 * Backup last passed to chooserCallback; the item listener compares against it to skip repeat
	 * notifications, setBackups reselects it after a rebuild, and error paths clear it so the next
	 * rebuild falls back to a default.
	 */
	private BackupInfo activeBackup;
	/**
	 * active tracks activate()/deactivate(); loaded is reset to false when the list is invalidated
	 * while inactive, so the next activate() refreshes.
	 */
	private boolean active;
	private boolean loaded;
	/**
	 * Re-entry guards: the message dialogs in onAccountNotSetup and onAccountDisabled are modal
	 * and keep dispatching events, so a second trigger while one is open returns early instead of
	 * stacking dialogs.
	 */
	private boolean handleAccountNotSetup;
	private boolean handleAccountDisabled;
	private JDialog mirrorSelectDialog;
	private ReportGeneratorController reportGeneratorController;
	
	/**
	 * Non-selectable row in the combo box; the renderer draws its name bold italic, and the custom
	 * model moves any selection of it onto the following backup.
	 */
	private static class Delimiter
	{
		private final String name;
		
		Delimiter(String name)
		{
			this.name = name;
		}
		
		public String getName()
		{
			return name;
		}
	}
	
	BackupChooserPanel(JFrame owner, UiPreconditions uiPreconditions, UiImages uiImages, UiStyles uiStyles, RestoreModel restoreModel, StringResource strRes, AbstractAction setupWizardAction, BackupChooserCallback chooserCallback, EventBus eventBus, AsyncRequestService requestService, RestService restService, RestErrorInfoUtilities restErrorInfoUtilities, ReportGeneratorController reportGeneratorController, UiDeveloperMode uiDeveloperMode)
	{
		this.owner = owner;
		this.uiPreconditions = uiPreconditions;
		this.uiImages = uiImages;
		this.uiStyles = uiStyles;
		this.restoreModel = restoreModel;
		this.strRes = strRes;
		this.setupWizardAction = setupWizardAction;
		this.chooserCallback = chooserCallback;
		this.eventBus = eventBus;
		this.requestService = requestService;
		this.restService = restService;
		this.restErrorInfoUtilities = restErrorInfoUtilities;
		this.reportGeneratorController = reportGeneratorController;
		this.localCopyDelimiter = new Delimiter(strRes.getString("ui.local"));
		this.onlineDelimiter = new Delimiter(strRes.getString("ui.online"));
		this.snapshotsDelimiter = new Delimiter(strRes.getString("ui.snapshots"));
		this.archivedDelimiter = new Delimiter(strRes.getString("ui.archived"));
		this.pendingDelimiter = new Delimiter(strRes.getString("ui.pending"));
		
		createPanel();
		this.eventBus.register(this);
	}
	
	/**
	 * The combo box measures this value with its renderer to size itself, instead of measuring
	 * every item; the extreme date and IMPORT_PENDING type give the renderer a date text and an
	 * icon to measure.
	 */
	private BackupInfo createPrototypeInfo()
	{
		BackupInfo prototypeBackupInfo = new BackupInfo();
		prototypeBackupInfo.setDate(Instant.ofEpochMilli(Long.MAX_VALUE));
		prototypeBackupInfo.setPath("");
		prototypeBackupInfo.setPayloadType(PayloadType.FULL);
		prototypeBackupInfo.setType(BackupType.IMPORT_PENDING);
		return prototypeBackupInfo;
	}
	
	private void createRefreshButton()
	{
		refreshButton = new JButton(new ImageIcon(uiImages.getImage(UiImage.REFRESH)));
		refreshButton.addActionListener(l -> refresh());
		refreshButton.setToolTipText(strRes.getString("ui.refresh"));
	}
	
	private void createReportButton()
	{
		reportButton = new JButton(new ImageIcon(uiImages.getImage(UiImage.GENERATE_REPORT)));
		reportButton.addActionListener(l -> generateReport());
		reportButton.setToolTipText(strRes.getString("ui.report.generate.tooltip"));
	}
	
	private void createRestoreFromAlternateServerButton()
	{
		alternateServerDialogButton = new JButton(new ImageIcon(uiImages.getImage(UiImage.RESTORE_FROM_ALTERNATE_LOCATION)));
		alternateServerDialogButton.setToolTipText(strRes.format("ui.restore.from.alternate"));
		alternateServerDialogButton.addActionListener(l -> createMirrorSelectDialog());
	}
	
	/**
	 * Builds a fresh application-modal dialog and MirrorSelectPanel on every click; setVisible
	 * blocks until the dialog closes. The two mirror-select event handlers below close it by
	 * disposing the dialog kept in mirrorSelectDialog.
	 */
	private void createMirrorSelectDialog()
	{
		mirrorSelectDialog = new JDialog(owner, strRes.format("ui.alternate.dialog.title"), Dialog.ModalityType.APPLICATION_MODAL);
		mirrorSelectDialog.setResizable(false);
		
		MirrorSelectPanel mirrorPanel = new MirrorSelectPanel(strRes, requestService, restService, restErrorInfoUtilities, eventBus, uiImages, restoreModel, uiStyles);
		mirrorSelectDialog.getContentPane().add(mirrorPanel.getPanel());
		
		mirrorSelectDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		mirrorSelectDialog.pack();
		mirrorSelectDialog.setLocationRelativeTo(owner);
		mirrorSelectDialog.setVisible(true);
	}
	
	/**
	 * The combo box starts disabled with a single loading heading until the first listing replaces
	 * its model.
	 */
	private void createPanel()
	{
		Delimiter loadingDelimiter = new Delimiter(strRes.getString("ui.loading"));
		
		createComboBox(loadingDelimiter, createPrototypeInfo());
		
		createRefreshButton();
		createReportButton();
		createRestoreFromAlternateServerButton();
		
		Stream.of(refreshButton, reportButton, alternateServerDialogButton)
			.forEach(uiStyles::styleIconPanelButtons);
		
		JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
		
		buttonPanel.add(refreshButton, "align right");
		buttonPanel.add(reportButton, "align right");
		buttonPanel.add(alternateServerDialogButton, "align right");
		buttonPanel.setBackground(uiStyles.getTabTopPanelColour());
		
		// The combo box takes the spare width (pushx), so the button group stays at the right
		// edge.
		panel = new JPanel(new MigLayout("fillx, insets 2 4 2 4, hmin 44, ay center"));
		panel.setBackground(uiStyles.getTabTopPanelColour());
		
		JLabel backupLabel = new JLabel(strRes.getString("ui.choose.backup"));
		backupLabel.setForeground(Color.white);
		panel.add(backupLabel);
		panel.add(backupsComboBox, "align left, pushx");
		panel.add(buttonPanel, "growx, align right");
	}
	
	/**
	 * Stores the chosen source and custom server in the restore model before calling refresh(), so
	 * a listing started here runs after the model holds the new location. If a refresh is already
	 * in progress, refresh() returns without starting another. The tooltip then reflects the
	 * choice, and for CUSTOM the server name is a format argument.
	 */
	@Subscribe
	public void handleMirrorSelectCompleteEvent(MirrorSelectCompleteEvent event)
	{
		mirrorSelectDialog.dispose();
		String alternateServer = event.getCustomServer();
		
		MirrorRestoreUIModel.RestoreSource location = event.getSource();
		
		restoreModel.getMirrorRestoreUIModel().setLocation(location);
		restoreModel.getMirrorRestoreUIModel().setCustomServer(alternateServer);
		
		refresh();
		
			
		switch (location)
		{
			case NONE:
				alternateServerDialogButton.setToolTipText(strRes.format("ui.restore.from.alternate"));
				break;
			case LAST_KNOWN:
				alternateServerDialogButton.setToolTipText(strRes.format("ui.restore.from.mirror.server"));
				break;
			case CUSTOM:
				alternateServerDialogButton.setToolTipText(strRes.format("ui.restore.from.alternate.server.0", alternateServer));
				break;
			default:
				throw new IllegalStateException("Unknown restore source: " + location);
		}
	}
	
	@Subscribe
	public void handleMirrorSelectDisposeEvent(MirrorSelectDisposeEvent event)
	{
		mirrorSelectDialog.dispose();
	}
	
	/**
	 * Wires the combo box. The renderer draws headings and backups, the item listener tells
	 * chooserCallback about new selections, the key listener skips headings on Up, and the action
	 * listener posts BackupSelectedEvent and toggles the report button.
	 */
	private void createComboBox(Delimiter delimiter, BackupInfo protoDisplayValue)
	{
		backupsComboBox = new JComboBox<>(new Object[]{delimiter});
		backupsComboBox.setEnabled(false);
		backupsComboBox.setSelectedItem(delimiter);
		backupsComboBox.setPrototypeDisplayValue(protoDisplayValue);
		
		BackupListCellRenderer renderer = new BackupListCellRenderer(uiImages, strRes);
		backupsComboBox.setRenderer(renderer);
		backupsComboBox.addItemListener(createComboItemListener());
		backupsComboBox.addKeyListener(createComboKeyListener());
		backupsComboBox.addPopupMenuListener(new PopupMenuListener()
		{
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				// Makes the next render of the selected row scroll the row above it into view, so
				// the heading over the current selection shows when the popup opens.
				renderer.setEnsurePreviousIndexVisible();
				// One row per 34 pixels of owner height after reserving 200, never fewer than 8.
				// Example: a 600-pixel-high owner gives (600-200)/34 = 11 rows, while a 400-pixel
				// owner gives 5, raised to 8.
				int rowCount = (int) ((owner.getSize().getHeight() - 200) / 34);
				backupsComboBox.setMaximumRowCount(rowCount >= 8 ? rowCount : 8);
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
				// ignore
			}
			
			@Override
			public void popupMenuCanceled(PopupMenuEvent e)
			{
				// ignore
			}
		});
		
		// Runs on every selection set, including programmatic ones after a rebuild. A BackupInfo
		// is posted as a present Optional and anything else (a heading, or no selection) as empty.
		// Reports are offered only for ONLINE backups.
		backupsComboBox.addActionListener(l ->
		{
			Object selectedItem = backupsComboBox.getSelectedItem();
			if (selectedItem instanceof BackupInfo)
			{
				BackupInfo backupInfo = (BackupInfo)selectedItem;
				eventBus.post((BackupSelectedEvent)() -> Optional.of(backupInfo));
				
				if (backupInfo.getType() == BackupType.ONLINE)
				{
					reportButton.setEnabled(true);
					reportButton.setToolTipText(strRes.getString("ui.report.generate.tooltip"));
				}
				else
				{
					reportButton.setEnabled(false);
					reportButton.setToolTipText(strRes.getString("ui.reports.not.supported.for.backup.type"));
				}
			}
			else
			{
				eventBus.post((BackupSelectedEvent)Optional::empty);
				reportButton.setEnabled(false);
				reportButton.setToolTipText(strRes.getString("ui.reports.not.supported.for.backup.type"));
			}
		});
	}
	
	/**
	 * Up arrow normally lands on a heading when the row above is one; this jumps two rows instead.
	 * Example: at index 5 with a heading at 4, index 3 is selected. Consuming the event stops the
	 * combo box's own Up handling from moving a further row. Index 0 is always a heading and index
	 * 1 the first backup, so at 1 or less nothing happens.
	 */
	private KeyAdapter createComboKeyListener()
	{
		return new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_UP)
				{
					int selectedIndex = backupsComboBox.getSelectedIndex();
					if (selectedIndex <= 1)
					{
						return;
					}
					
					if (backupsComboBox.getItemAt(selectedIndex - 1) instanceof Delimiter)
					{
						backupsComboBox.setSelectedIndex(selectedIndex - 2);
						e.consume();
					}
				}
			}
		};
	}
	
	/**
	 * Reacts only to SELECTED changes. A backup equal to activeBackup is ignored, so re-selecting
	 * the same backup after a rebuild does not reload it in chooserCallback.
	 */
	private ItemListener createComboItemListener()
	{
		return e ->
		{
			if (e.getStateChange() == ItemEvent.SELECTED)
			{
				BackupInfo item = (BackupInfo)e.getItem();
				if (Objects.equals(activeBackup, item))
				{
					return;
				}
				
				LOGGER.debug("New active backup: {} - {}", item.getDate(), item.getType());
				activeBackup = item;
				chooserCallback.backupSelected(item);
			}
		};
	}
	
	
	public JComponent getUI()
	{
		return panel;
	}
	
	/**
	 * The first activation, or one after an invalidation, starts a refresh. The loading message
	 * and callback are shown only when no backup is selected yet, so an existing selection stays
	 * visible while the list reloads.
	 */
	public void activate()
	{
		active = true;
		if (!loaded)
		{
			if (activeBackup == null)
			{
				setErrorMessage("ui.loading");
				chooserCallback.loadingBackupList();
			}
			loaded = true;
			refresh();
		}
	}
	
	public boolean isLoaded()
	{
		return loaded;
	}
	
	public void deactivate()
	{
		active = false;
	}
	
	/**
	 * Keeps activeBackup, so a rebuild can reselect the current backup once snapshots are shown or
	 * hidden. When inactive, it only marks the list stale for the next activate().
	 */
	void snapshotsSetupChanged()
	{
		if (active)
		{
			loaded = true;
			refresh();
		}
		else
		{
			loaded = false;
		}
	}
	
	@Subscribe
	public void rollupCompleted(RollupCompletedEvent event)
	{
		backupCompleted();
	}
	
	/**
	 * Clears activeBackup, so the rebuilt list falls back to the default choice (the newest entry
	 * of the first non-empty group) instead of the previous selection.
	 */
	void backupCompleted()
	{
		setErrorMessage("ui.loading");
		activeBackup = null;
		chooserCallback.loadingBackupList();
		if (active)
		{
			loaded = true;
			refresh();
		}
		else
		{
			loaded = false;
		}
	}
	
	/**
	 * Like backupCompleted, but when active it refreshes without setting loaded.
	 */
	void accountWizardCompleted()
	{
		setErrorMessage("ui.loading");
		activeBackup = null;
		chooserCallback.loadingBackupList();
		if (active)
		{
			refresh();
		}
		else
		{
			loaded = false;
		}
	}
	
	/**
	 * Must run on the UI thread. The enabled state of the refresh button doubles as the busy flag:
	 * it is disabled here and re-enabled when the listing ends or setAccountStatus reports an
	 * account problem. Clicks are impossible while it is disabled, so only programmatic calls are
	 * dropped with a log line.
	 */
	public void refresh()
	{
		uiPreconditions.checkUiThread();
		
		if (!refreshButton.isEnabled())
		{
			LOGGER.info("Refresh backup list already in progress");
			return;
		}
		
		refreshButton.setEnabled(false);
		backupsComboBox.setEnabled(false);
		reportButton.setEnabled(false);
		
		LOGGER.info("Check to see whether the account is setup and enabled");
		AccountEnabledWorker accountEnabledWorker = new AccountEnabledWorker();
		accountEnabledWorker.execute();
	}
	
	/**
	 * The combo action listener enables this button when an ONLINE backup is selected; only that
	 * backup's date goes to the report controller.
	 */
	private void generateReport()
	{
		uiPreconditions.checkUiThread();
		
		BackupInfo backupInfo = (BackupInfo)backupsComboBox.getSelectedItem();
		Preconditions.checkNotNull(backupInfo, "Invalid backup, cannot generate report");
		
		reportGeneratorController.generateBackupSelectionReport(backupInfo.getDate(), false);
	}
	
	private void setBackups(List<BackupInfo> backups, boolean showSnapshots)
	{
		rebuildBackupsModel(backups, Optional.ofNullable(activeBackup), showSnapshots);
	}
	
	/**
	 * Installs a plain DefaultComboBoxModel without the heading-skipping override, so the single
	 * message heading stays selected and shown while the combo box is disabled.
	 */
	private void setErrorMessage(String key)
	{
		Delimiter message = new Delimiter(strRes.getString(key));
		backupsComboBox.setModel(new DefaultComboBoxModel<>(new Object[]{message}));
		backupsComboBox.setSelectedItem(message);
		backupsComboBox.setEnabled(false);
	}
	
	/**
	 * Sorts the given list in place, newest first. On equal dates, SNAPSHOT and LOCAL (key 1)
	 * follow other types (key 0); for example, an ONLINE and a LOCAL backup at the same instant
	 * list ONLINE first. The filters below keep this order inside each group. Groups are appended
	 * as local, pending, online, archived, snapshots.
	 */
	private void rebuildBackupsModel(List<BackupInfo> backups, Optional<BackupInfo> selectedBackup, boolean showSnapshots)
	{
		backups.sort(Comparator.comparing(BackupInfo::getDate)
			.reversed()
			.thenComparing((b) -> b.getType() == BackupType.SNAPSHOT || b.getType() == BackupType.LOCAL ? 1 : 0));
		
		final List<Object> data = Lists.newArrayList();
		final List<BackupInfo> localCopyBackups = addLocalBackups(backups, data);
		final List<BackupInfo> platformBackups = addPlatformBackups(backups, data);
		final List<BackupInfo> snapshotBackups = addSnapshotBackups(backups, data, showSnapshots);
		
		backupsComboBox.setModel(createComboBoxModel(data));
		
		// Types outside the named groups, and non-FULL snapshots, are never added to data, so a
		// list holding only such backups also ends in the no-backups state.
		if (platformBackups.isEmpty() && snapshotBackups.isEmpty() && localCopyBackups.isEmpty())
		{
			onNoBackupsFound();
		}
		else
		{
			selectBackup(selectedBackup, localCopyBackups, platformBackups, snapshotBackups);
			backupsComboBox.setEnabled(true);
		}
	}
	
	/**
	 * Reselects the previous backup when an equal one is still present; otherwise, or when nothing
	 * was selected, it takes the default from getDefaultSupplier.
	 */
	private void selectBackup(Optional<BackupInfo> selectedBackup, List<BackupInfo> localCopyBackups, List<BackupInfo> platformBackups, List<BackupInfo> snapshotBackups)
	{
		Supplier<BackupInfo> defaultSupplier = getDefaultSupplier(localCopyBackups, platformBackups, snapshotBackups);
		BackupInfo backupInfo = selectedBackup
			.map((info) -> findSelectedItem(info, localCopyBackups, platformBackups, snapshotBackups, defaultSupplier))
			.orElseGet(defaultSupplier);
		
		LOGGER.debug("Backup selected after rebuilding dropdown model: {} - {}", backupInfo.getDate(), backupInfo.getType());
		backupsComboBox.setSelectedItem(backupInfo);
	}
	
	/**
	 * Searches local, then platform, then snapshot entries for an equal backup; if none matches,
	 * it uses the default.
	 */
	private BackupInfo findSelectedItem(BackupInfo selectedInfo, List<BackupInfo> localCopyBackups, List<BackupInfo> platformBackups, List<BackupInfo> snapshotBackups, Supplier<BackupInfo> defaultSupplier)
	{
		Predicate<BackupInfo> match = backup -> backup.equals(selectedInfo);
		return localCopyBackups.stream().filter(match).findFirst()
			.orElseGet(() -> platformBackups.stream().filter(match).findFirst()
				.orElseGet(() -> snapshotBackups.stream().filter(match).findFirst()
					.orElseGet(defaultSupplier)));
	}
	
	/**
	 * The first local backup, otherwise the first platform entry, otherwise the first snapshot;
	 * since each list is newest first, this is the newest of that group. It is only called once at
	 * least one list is non-empty, so get(0) has an element.
	 */
	private Supplier<BackupInfo> getDefaultSupplier(List<BackupInfo> localCopyBackups, List<BackupInfo> platformBackups, List<BackupInfo> snapshotBackups)
	{
		return () ->
				!localCopyBackups.isEmpty() ?
				localCopyBackups.get(0) :
				!platformBackups.isEmpty() ?
				platformBackups.get(0) :
				snapshotBackups.get(0);
	}
	
	/**
	 * Selecting a heading selects the entry right after it instead; for example, choosing an
	 * Online heading at index 3 selects index 4. A heading is only added before a non-empty group,
	 * so the following entry is always a backup.
	 */
	private ComboBoxModel<Object> createComboBoxModel(final List<Object> data)
	{
		return new DefaultComboBoxModel<Object>(data.toArray())
		{
			@Override
			public void setSelectedItem(Object anObject)
			{
				if (!(anObject instanceof Delimiter))
				{
					super.setSelectedItem(anObject);
				}
				else
				{
					int index = getIndexOf(anObject);
					if (index < getSize())
					{
						setSelectedItem(getElementAt(index + 1));
					}
				}
			}
		};
	}
	
	/**
	 * With snapshots enabled, only FULL-payload SNAPSHOT backups are listed; otherwise the group
	 * is empty and gets no heading.
	 */
	private List<BackupInfo> addSnapshotBackups(List<BackupInfo> backups, List<Object> data, boolean showSnapshots)
	{
		final List<BackupInfo> snapshotBackups;
		
		if (showSnapshots)
		{
			LOGGER.debug("Snapshots will be shown in dropdown if available");
			snapshotBackups = backups.stream().filter(backup -> backup.getType() == BackupType.SNAPSHOT && backup.getPayloadType() == PayloadType.FULL).collect(Collectors.toList());
		}
		else
		{
			LOGGER.debug("Snapshots will not be shown in dropdown");
			snapshotBackups = Collections.emptyList();
		}
		
		if (!snapshotBackups.isEmpty())
		{
			LOGGER.debug("{} snapshots available to show in dropdown", snapshotBackups.size());
			data.add(snapshotsDelimiter);
			data.addAll(snapshotBackups);
		}
		
		return snapshotBackups;
	}
	
	/**
	 * ONLINE, ROLLUP and HSM share the online heading; pending goes first and archived (OFFLINE)
	 * last.
	 */
	private List<BackupInfo> addPlatformBackups(List<BackupInfo> backups, List<Object> data)
	{
		List<BackupInfo> platformBackups = backups.stream().filter(backup -> backup.getType() != BackupType.SNAPSHOT && backup.getType() != BackupType.LOCAL).collect(Collectors.toList());
		final List<BackupInfo> ret = new ArrayList<>();
		
		if (!platformBackups.isEmpty())
		{
			final List<BackupInfo> offlineBackups = platformBackups.stream().filter(backup -> backup.getType() == BackupType.OFFLINE).collect(Collectors.toList());
			final List<BackupInfo> pendingBackups = platformBackups.stream().filter(backup -> backup.getType() == BackupType.IMPORT_PENDING).collect(Collectors.toList());
			final List<BackupInfo> onlineBackups =
				platformBackups.stream().filter(backup -> backup.getType() == BackupType.ONLINE || backup.getType() == BackupType.ROLLUP || backup.getType() == BackupType.HSM).collect(Collectors.toList());
			
			addBackups(pendingDelimiter, data, ret, pendingBackups);
			addBackups(onlineDelimiter, data, ret, onlineBackups);
			addBackups(archivedDelimiter, data, ret, offlineBackups);
		}
		
		return ret;
	}
	
	/**
	 * Appends the heading and entries only for a non-empty group. ret receives only the first
	 * non-empty group, so the platform list that selectBackup searches and defaults from holds
	 * just that group (pending if any, else online, else archived).
	 */
	private void addBackups(Delimiter delimiter, List<Object> data, List<BackupInfo> ret, List<BackupInfo> backups)
	{
		if (!backups.isEmpty())
		{
			data.add(delimiter);
			data.addAll(backups);
			if (ret.isEmpty())
			{
				ret.addAll(backups);
			}
		}
	}
	
	private List<BackupInfo> addLocalBackups(List<BackupInfo> backups, List<Object> data)
	{
		final List<BackupInfo> localCopyBackups = backups.stream()
			.filter(backup -> backup.getType() == BackupType.LOCAL)
			.collect(Collectors.toList());
		
		if (!localCopyBackups.isEmpty())
		{
			LOGGER.debug("{} local backups available to show in dropdown", localCopyBackups.size());
			data.add(localCopyDelimiter);
			data.addAll(localCopyBackups);
		}
		return localCopyBackups;
	}
	
	/**
	 * Shows the no-backups message in place of the list, forgets the selection, and keeps
	 * reporting disabled.
	 */
	private void onNoBackupsFound()
	{
		setErrorMessage("ui.no.backups.available");
		activeBackup = null;
		chooserCallback.noBackupsFound();
		reportButton.setEnabled(false);
	}
	
	/**
	 * Renders headings as fresh bold italic labels rather than through the renderer itself, so
	 * they never take selection colours. Backups render as the date, in the pattern from string
	 * resources, with a type icon.
	 */
	private static class BackupListCellRenderer extends DefaultListCellRenderer
	{
		private final UiImages uiImages;
		private final SimpleDateFormat dateFormat;
		private boolean ensurePreviousIndexVisible;
		BackupListCellRenderer(UiImages uiImages, StringResource stringResource)
		{
			this.uiImages = uiImages;
			this.dateFormat = new SimpleDateFormat(stringResource.getString("backup.date.string.format"));
		}
		
		void setEnsurePreviousIndexVisible()
		{
			ensurePreviousIndexVisible = true;
		}
		
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			final String name;
			if (value instanceof Delimiter)
			{
				JLabel label = new JLabel(((Delimiter)value).getName());
				Font f = label.getFont();
				
				label.setFont(f.deriveFont(f.getStyle() | Font.BOLD | Font.ITALIC));
				return label;
			}
			
			BackupInfo backup = (BackupInfo)value;
			// The combo box can ask for a cell with no value, for example while nothing is
			// selected; this draws an empty default cell.
			if (backup == null)
			{
				return super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
			}
			// Scrolls only once per popup opening: the flag is reset after the first selected row
			// is drawn, so later repaints don't jump the list.
			if (isSelected && ensurePreviousIndexVisible)
			{
				list.ensureIndexIsVisible(index - 1);
				ensurePreviousIndexVisible = false;
			}
			name = dateFormat.format(Date.from(backup.getDate()));

			Component component = super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
			// The superclass clears the icon for non-Icon values, so the type icon must be set
			// after it; this calls the private overload taking a BackupInfo.
			setIcon(backup);
			
			return component;
		}
		
		/**
		 * A type with no case here keeps the null icon the superclass left.
		 */
		private void setIcon(BackupInfo backup)
		{
			switch (backup.getType())
			{
				case IMPORT_PENDING:
					setIcon(uiImages.getIcon(UiImage.PENDING));
					break;
				case ONLINE:
					setIcon(uiImages.getIcon(UiImage.ONLINE));
					break;
				case ROLLUP:
					setIcon(uiImages.getIcon(UiImage.ROLLUP));
					break;
				case HSM:
					setIcon(uiImages.getIcon(UiImage.HSM));
					break;
				case OFFLINE:
					setIcon(uiImages.getIcon(UiImage.ARCHIVED));
					break;
				case SNAPSHOT:
					setIcon(uiImages.getIcon(UiImage.SNAPSHOT));
					break;
				case LOCAL:
					setIcon(uiImages.getIcon(UiImage.LOCAL));
					break;
				case UNKNOWN:
					setIcon(uiImages.getIcon(UiImage.UNKNOWN));
					break;
				case UNCLASSIFIED:
					setIcon(uiImages.getIcon(UiImage.UNCLASSIFIED));
					break;
				case FINALISE_PENDING:
					setIcon(uiImages.getIcon(UiImage.FINALISE_PENDING));
					break;
			}
		}
	}
	
	/**
	 * Pairs the task result with the snapshot setting read in the background when the task
	 * finished, so the rebuild uses that value.
	 */
	private static final class ListBackupResult
	{
		private final TaskResult taskResult;
		private final boolean showSnapshots;
		
		private ListBackupResult(TaskResult taskResult, boolean showSnapshots)
		{
			this.taskResult = taskResult;
			this.showSnapshots = showSnapshots;
		}
		
		private TaskResult getTaskResult()
		{
			return taskResult;
		}
		
		private boolean isShowSnapshots()
		{
			return showSnapshots;
		}
	}
	
	/**
	 * Starts the list task, then polls its status every 200 ms until COMPLETED. On cancellation it
	 * cancels the task and returns null. A success result is cast to GetBackupDatesSuccess.
	 */
	private class ListBackupsWorker extends SwingWorker<ListBackupResult, TaskStatus>
	{
		@Override
		protected ListBackupResult doInBackground() throws Exception
		{
			String taskId = restoreModel.listBackups();
			for (;;)
			{
				if (isCancelled())
				{
					restoreModel.cancel(taskId);
					return null;
				}
				
				TaskStatus status = restoreModel.getStatus(taskId);
				if (status.getType() == TaskStatusType.COMPLETED)
				{
					TaskResult result = restoreModel.getResult(taskId);
					if (result.getSuccess() != null)
					{
						List<BackupInfo> backups =
							((GetBackupDatesSuccess)result.getSuccess()).getBackups();
						
						LOGGER.debug("Number of backups received (background): {}", backups.size());
					}
					return new ListBackupResult(result, restoreModel.isSnapshotsShown());
				}
				
				publish(status);
				Thread.sleep(200);
			}
		}
		
		/**
		 * Runs on the UI thread after doInBackground ends.
		 */
		@Override
		protected void done()
		{
			if (!isCancelled())
			{
				listBackupsCompleted();
			}
			else
			{
				listBackupsCancelled();
			}
		}
	}
	
	/**
	 * get() returns at once here because done() has already been called. An error result goes to
	 * handleErrorResult, a success to processResult, and an interrupted or failed worker to
	 * listBackupsCancelled. The finally block clears the worker and re-enables refresh on every
	 * path.
	 */
	private void listBackupsCompleted()
	{
		uiPreconditions.checkUiThread();
		
		try
		{
			ListBackupResult result = listBackupsWorker.get();
			TaskResult taskResult = result.getTaskResult();
			
			if (taskResult.getError() != null)
			{
				handleErrorResult(taskResult);
			}
			else
			{
				processResult(result);
			}
		}
		catch (InterruptedException e)
		{
			listBackupsCancelled();
		}
		catch (ExecutionException e)
		{
			LOGGER.error("Failed to list backups", e.getCause());
			listBackupsCancelled();
		}
		finally
		{
			listBackupsWorker = null;
			refreshButton.setEnabled(true);
		}
	}
	
	/**
	 * Rebuilds the list before checking the exit code, because a success result can carry a
	 * nonzero code. Depending on that code, the backups just shown stay usable alongside a warning
	 * or are replaced by an error message.
	 */
	private void processResult(ListBackupResult result)
	{
		TaskResult taskResult = result.getTaskResult();
		GetBackupDatesSuccess success = (GetBackupDatesSuccess)taskResult.getSuccess();
		List<BackupInfo> backups =
			success.getBackups();
		
		LOGGER.debug("Number of backups received (foreground): {}", backups.size());
		setBackups(backups, result.isShowSnapshots());
		
		handleErrorCode(success.getExitCode(), backups);
	}
	
	/**
	 * An error result has no backups, so any code other than the two account codes ends in
	 * onAccountError.
	 */
	private void handleErrorResult(TaskResult result)
	{
		LOGGER.error("Failed to list backups: {} (exit code = {})", result.getError().getMessage(), result.getError().getExitCode());
		
		handleErrorCode(result.getError().getExitCode(), Collections.emptyList());
	}
	
	/**
	 * Zero changes nothing. For other unnamed codes, local or snapshot backups in the list mean
	 * restore is still possible, so only a warning dialog is shown. Without them, the list is
	 * replaced by the account error message.
	 */
	private void handleErrorCode(int exitCode, List<BackupInfo> backups)
	{
		switch (exitCode)
		{
			case 0:
				// ignore
				break;
			case ACCOUNT_NOT_SETUP:
				onAccountNotSetup();
				break;
			case ACCOUNT_DISABLED:
				onAccountDisabled();
				break;
			default:
				if (backups.stream().anyMatch(backup -> backup.getType() == BackupType.LOCAL || backup.getType() == BackupType.SNAPSHOT))
				{
					onSPError();
				}
				else
				{
					onAccountError();
				}
		}
	}
	
	/**
	 * Leaves the rebuilt list and selection in place; only a modal error dialog is shown.
	 */
	private void onSPError()
	{
		String msg = strRes.getString("ui.could.not.connect.to.the.storage.platform.local.restore.available");
		LOGGER.warn(msg);
		JOptionPane.showMessageDialog(owner, msg, strRes.getString("ui.could.not.retrieve.backup.dates"), JOptionPane.ERROR_MESSAGE);
	}
	
	private void onAccountError()
	{
		LOGGER.warn("Could not connect to Storage Platform");
		setErrorMessage("ui.account.error");
		activeBackup = null;
		chooserCallback.accountError();
		JOptionPane.showMessageDialog(owner, strRes.getString("ui.could.not.connect.to.the.storage.platform"), strRes.getString("ui.could.not.retrieve.backup.dates"), JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Shows the message, then starts the setup wizard through its action with a synthetic event
	 * sourced from the owner frame. The guard stays set until both return, blocking re-entry from
	 * events dispatched meanwhile.
	 */
	private void onAccountNotSetup()
	{
		if (handleAccountNotSetup)
		{
			LOGGER.debug("We're already requesting the user to setup their account, suppressing this request");
			return;
		}
		
		handleAccountNotSetup = true;
		
		LOGGER.warn("Account not setup");
		setErrorMessage("ui.account.not.setup");
		activeBackup = null;
		chooserCallback.accountNotSetup();
		JOptionPane.showMessageDialog(owner, strRes.getString("please.create.a.backup.account"), strRes.getString("a.backup.account.is.required.for.this.action"), JOptionPane.WARNING_MESSAGE);
		ActionEvent actionEvent = new ActionEvent(owner, 0, "");
		setupWizardAction.actionPerformed(actionEvent);
		
		handleAccountNotSetup = false;
	}
	
	private void onAccountDisabled()
	{
		if (handleAccountDisabled)
		{
			LOGGER.debug("We're already requesting the user to setup their account, suppressing this request");
			return;
		}
		
		handleAccountDisabled = true;
		
		LOGGER.warn("Account disabled");
		setErrorMessage("ui.account.disabled");
		activeBackup = null;
		chooserCallback.accountDisabled();
		JOptionPane.showMessageDialog(owner, strRes.getString("ui.account.disabled.message"), strRes.getString("ui.account.disabled"), JOptionPane.WARNING_MESSAGE);

		handleAccountDisabled = false;
	}
	
	/**
	 * Replaces the list with the cancelled message and forgets the selection so the callback can
	 * clear dependent views.
	 */
	private void listBackupsCancelled()
	{
		uiPreconditions.checkUiThread();
		
		listBackupsWorker = null;
		refreshButton.setEnabled(true);
		reportButton.setEnabled(true);
		setErrorMessage("ui.list.backups.cancelled");
		activeBackup = null;
		chooserCallback.listBackupsCancelled();
	}
	
	/**
	 * Any exception from the account check becomes ACCOUNT_ERROR rather than a failed worker.
	 */
	private class AccountEnabledWorker extends SwingWorker<Scenario, Object>
	{
		@Override
		protected Scenario doInBackground() throws Exception
		{
			try
			{
				if (!restoreModel.isAccountSetupOk())
				{
					return Scenario.ACCOUNT_NOT_SETUP;
				}
			}
			catch (Exception e)
			{
				LOGGER.error("Error getting account status", e);
				return Scenario.ACCOUNT_ERROR;
			}
			
			return Scenario.OK;
		}
		
		/**
		 * A failure to read the result is also treated as ACCOUNT_ERROR. setWarningOnPanel is
		 * called after every scenario.
		 */
		@Override
		protected void done()
		{
			Scenario scenario;
			try
			{
				scenario = get();
			}
			catch (ExecutionException | InterruptedException e)
			{
				LOGGER.error("Error getting account status result", e);
				scenario = Scenario.ACCOUNT_ERROR;
			}
			setAccountStatus(scenario);
			chooserCallback.setWarningOnPanel();
		}
	}
	
	/**
	 * Starts a listing directly, without the account check or the busy guard in refresh(), and
	 * leaves the combo box enabled.
	 */
	void refreshBackupList()
	{
		refreshButton.setEnabled(false);
		reportButton.setEnabled(false);
		listBackupsWorker = new ListBackupsWorker();
		listBackupsWorker.execute();
	}
	
	/**
	 * For OK the buttons stay disabled and the listing worker takes over. checkState throws
	 * IllegalStateException if a previous worker is still referenced. For every other scenario,
	 * refresh is re-enabled and reporting stays off.
	 */
	private void setAccountStatus(Scenario scenario)
	{
		uiPreconditions.checkUiThread();
		switch (scenario)
		{
			case OK:
				Preconditions.checkState(listBackupsWorker == null, "refresh busy");
				LOGGER.info("Account is enabled, listing backups");
				listBackupsWorker = new ListBackupsWorker();
				listBackupsWorker.execute();
				return;
			case ACCOUNT_NOT_SETUP:
				refreshButton.setEnabled(true);
				reportButton.setEnabled(false);
				onAccountNotSetup();
				break;
			case ACCOUNT_DISABLED:
				refreshButton.setEnabled(true);
				reportButton.setEnabled(false);
				onAccountDisabled();
				break;
			case ACCOUNT_ERROR:
				refreshButton.setEnabled(true);
				reportButton.setEnabled(false);
				onAccountError();
				break;
			default:
				LOGGER.error("Unexpected scenario {}", scenario.toString());
		}
	}
	
	/**
	 * Shows the report button only while the beta selection-report flag is enabled.
	 */
	@Subscribe
	private void handleFeatureFlagsChanged(UiDeveloperMode.ChangeEvent event)
	{
		reportButton.setVisible(event.getFeatureFlags().isFeatureEnabled(BetaFeatureFlag.UI_SELECTION_REPORT_GENERATE));
	}
}
