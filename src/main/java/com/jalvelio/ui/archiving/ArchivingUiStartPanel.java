/*
 * Builds and drives a Swing panel that shows the current archiving criteria (days not accessed,
 * included folders, excluded folders) and lets the user start an archive, rehydrate or savings
 * task, or cancel. init() switches to a loading state and asks the Controller for the setup model
 * asynchronously. gotSetupModel, notSetupYet or loadingFailed then decide which labels and folder
 * areas are visible and which buttons are enabled, and each of them posts LoadedEvent. Clicking a
 * task button disables the controls, shows a wait cursor and hands success and failure callbacks
 * to the Controller; success resets and posts CloseEvent, failure resets and shows the error text.
 * The setup and taskRunning flags are shared with the mode radio listener, which uses them to
 * decide whether the main button may be enabled.
 */
package com.jalvelio.ui.archiving;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.ShrinkableLabel;
import com.jalvelio.ui.UiStatusLabel;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.options.OptionsDialogService;
import com.google.common.base.Joiner;
import com.google.common.eventbus.EventBus;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private wrapper rather than a component itself; it owns rootPanel, which callers place
 * through getUI.
 */
class ArchivingUiStartPanel {
	private static final Logger LOGGER = LoggerFactory.getLogger(ArchivingUiStartPanel.class);

	private final JPanel rootPanel;
	private final JButton archiveButton;
	private final JButton savingsButton;

	private final StringResource strRes;
	private final EventBus eventBus;
	private final Controller controller;
	private final JLabel filesToBeArchivedLabel;
	private final OptionsDialogService optionsDialogService;
	private final JLabel changeCriteriaLabel;

	private final JLabel loadingLabel;
	private final JLabel loadingFailedLabel;
	private final JLabel notSetupYetLabel;
	private final JLabel notAccessedInLabel;
	private final JLabel locatedInLabel;
	private final JTextArea locatedInTextArea;
	private final JScrollPane locatedInScrollPane;
	private final JLabel exceptInLabel;
	private final JTextArea exceptInTextArea;
	private final JScrollPane exceptInScrollPane;
	private final UiStatusLabel busyLabel;
	private final JLabel errorLabel;
	private final JLabel advancedOptionsLabel;
	private final JLabel showAdvancedOptionsLinkLabel;
	private final JRadioButton archiveRadioButton;
	private final JRadioButton rehydrateRadioButton;
	/**
	 * Set to true only by gotSetupModel with a non-empty model and cleared by notSetupYet.
	 * Rehydrate mode ignores it, so the main button can be enabled in that mode even when
	 * archiving is not set up.
	 */
	private boolean setup;
	/** True while an archive, rehydrate or savings task started from this panel is running. */
	private boolean taskRunning;

	/**
	 * The panel keeps its controls disabled and taskRunning true until one of the two callbacks
	 * runs. The callbacks touch Swing components directly, so they need to run on the event
	 * dispatch thread.
	 */
	interface Controller {
		void archiveNow(Runnable succeeded, Consumer<UiText> failed);

		void rehydrateNow(Runnable succeeded, Consumer<UiText> failed);

		void savingsNow(Runnable succeeded, Consumer<UiText> failed);

		/**
		 * A result equal to ArchivingUiStartModel.EMPTY is shown as not set up; onFailure leads to
		 * the loading-failed state.
		 */
		void getSetupModelAsync(Consumer<ArchivingUiStartModel> onSuccess, Consumer<Throwable> onFailure);
	}

	ArchivingUiStartPanel(StringResource strRes,
						  UiImages uiImages,
						  UiStyles uiStyles,
						  EventBus eventBus,
						  Controller controller,
						  OptionsDialogService optionsDialogService) {
		super();
		this.strRes = strRes;
		this.eventBus = eventBus;
		this.controller = controller;
		this.optionsDialogService = optionsDialogService;

		filesToBeArchivedLabel = new JLabel(strRes.getString("ui.archive.files"));
		filesToBeArchivedLabel.setFont(uiStyles.getBoldFont());
		changeCriteriaLabel = new JLabel(strRes.getString("ui.change.criteria"));
		changeCriteriaLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		changeCriteriaLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Disabled labels still receive mouse clicks, so this check keeps the criteria
				// link inert while loading or while a task runs.
				if (((JLabel) e.getSource()).isEnabled()) changeCriteriaClicked(e);
			}
		});

		loadingLabel = new JLabel(strRes.getString("ui.loading"));

		loadingFailedLabel = new JLabel(strRes.getString("ui.loading.failed"));
		loadingFailedLabel.setForeground(uiStyles.getWarningForeground());
		loadingFailedLabel.setFont(uiStyles.getWarningFont());

		notSetupYetLabel = new JLabel(strRes.getString("ui.not.setup.yet"));

		notAccessedInLabel = new JLabel();

		locatedInLabel = new JLabel(strRes.getString("ui.located.in.these.folders"));

		locatedInTextArea = new JTextArea();
		// Disabled so the folder list is read-only. The disabled text colour is set to the normal
		// label colour so it reads as ordinary text until a task greys it.
		locatedInTextArea.setEnabled(false);
		locatedInTextArea.setRows(7);
		locatedInTextArea.setDisabledTextColor(UIManager.getColor("Label.foreground"));
		locatedInTextArea.setOpaque(false);
		locatedInScrollPane = new JScrollPane(locatedInTextArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		exceptInLabel = new JLabel();
		exceptInLabel.setText(strRes.getString("ui.but.except.in.these.folders"));

		exceptInTextArea = new JTextArea();
		exceptInTextArea.setEnabled(false);
		exceptInTextArea.setRows(7);
		exceptInTextArea.setDisabledTextColor(UIManager.getColor("Label.foreground"));
		exceptInTextArea.setOpaque(false);
		exceptInScrollPane = new JScrollPane(exceptInTextArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		// hidemode 3 makes invisible components take no space, so the state methods can collapse
		// rows. The change-criteria link uses "skip" to pass over the fixed 200 px column and sit
		// in the pushed right-hand column.
		JPanel northPanel = new JPanel(new MigLayout("ins 10 10 0 10, hidemode 3, fillx", "[fill][200]push[]"));
		northPanel.add(filesToBeArchivedLabel, "");
		northPanel.add(changeCriteriaLabel, "skip, wrap");
		northPanel.add(loadingLabel, "span, wrap");
		northPanel.add(loadingFailedLabel, "span, wrap");
		northPanel.add(notSetupYetLabel, "span, wrap");
		northPanel.add(notAccessedInLabel, "span, wrap");

		JPanel centerPanel = new JPanel(new MigLayout("ins 0 10 0 10, hidemode 3, fill",
				"[fill]", "[grow 0][fill][grow 0][fill]"));
		centerPanel.add(locatedInLabel, "hidemode 3, wrap");
		centerPanel.add(locatedInScrollPane, "hidemode 3, wrap");
		centerPanel.add(exceptInLabel, "hidemode 3, wrap");
		centerPanel.add(exceptInScrollPane, "hidemode 3");

		showAdvancedOptionsLinkLabel = new JLabel(strRes.getString("ui.archiving.show.options"));
		showAdvancedOptionsLinkLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		showAdvancedOptionsLinkLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				toggleAdvancedOptions();
			}
		});

		archiveRadioButton = new JRadioButton(strRes.format("ui.archiving.archive.mode"));
		rehydrateRadioButton = new JRadioButton(strRes.format("ui.archiving.rehydrate.mode"));
		// Only one listener is needed because the ButtonGroup deselects the archive button
		// whenever rehydrate is chosen. A ChangeListener also fires on rollover and press, so the
		// handler recomputes the button state each time instead of tracking transitions.
		archiveRadioButton.addChangeListener(this::modeRadioButtonChanged);

		JPanel advancedOptionsPanel = new JPanel(new MigLayout("ins 10 10 0 10, hidemode 3, fillx", "[fill]push[]"));
		advancedOptionsLabel = new JLabel(strRes.getString("ui.archiving.advanced.options"));
		advancedOptionsLabel.setFont(uiStyles.getBoldFont());
		// hidemode 0 overrides the panel's hidemode 3, so the hidden bold header still reserves
		// its cell and the show/hide link does not move when toggled.
		advancedOptionsPanel.add(advancedOptionsLabel, "hidemode 0");
		advancedOptionsPanel.add(showAdvancedOptionsLinkLabel, "wrap");
		advancedOptionsPanel.add(archiveRadioButton, "wrap");
		advancedOptionsPanel.add(rehydrateRadioButton, "wrap");
		// The advanced section starts collapsed. toggleAdvancedOptions reads
		// advancedOptionsLabel's visibility as its toggle state.
		advancedOptionsLabel.setVisible(false);
		archiveRadioButton.setVisible(false);
		rehydrateRadioButton.setVisible(false);

		busyLabel = new UiStatusLabel(strRes, uiImages);
		// The busy text is fixed here and only visibility changes afterwards. hideAll hides it
		// when init runs, and it is shown again only while a task is being started.
		busyLabel.showLoading(UiText.resource("ui.archiving.queuing.task"));
		busyLabel.getUI().setHorizontalAlignment(SwingConstants.RIGHT);

		errorLabel = new ShrinkableLabel();
		errorLabel.setForeground(uiStyles.getWarningForeground());
		errorLabel.setFont(uiStyles.getWarningFont());
		// A single space gives the label a non-zero preferred height, which the minimum size of
		// the status area below depends on.
		errorLabel.setText(" ");
		errorLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		archiveButton = new JButton(strRes.getString("ui.archive.button"));
		archiveButton.addActionListener(this::archiveClicked);
		// charAt(0) requires a non-empty mnemonic resource; an empty string would throw
		// StringIndexOutOfBoundsException during construction.
		archiveButton.setMnemonic(strRes.getString("ui.archive.button.mnemonic").charAt(0));

		savingsButton = new JButton(strRes.getString("ui.savings.button"));
		savingsButton.addActionListener(this::savingsClicked);
		savingsButton.setMnemonic(strRes.getString("ui.savings.button.mnemonic").charAt(0));

		JButton cancelButton = new JButton(strRes.getString("ui.cancel"));
		cancelButton.addActionListener(this::cancelClicked);
		cancelButton.setMnemonic(strRes.getString("ui.cancel.mnemonic").charAt(0));

		JPanel statusPanel = new JPanel(new MigLayout("ins 10 10 0 10, fillx", "[fill]"));

		JPanel statusContentPanel = new JPanel(new MigLayout("ins 0, fillx, hidemode 3", "[fill]")) {
			@Override
			public Dimension getMinimumSize() {
				// The minimum height is the taller of the error and busy labels plus 2 px. For
				// example, heights of 16 and 20 give 22, so the status row keeps its height even
				// when hidemode 3 hides both labels.
				return new Dimension(getPreferredSize().width, 2 +
						(int) Math.max(errorLabel.getPreferredSize().getHeight(), busyLabel.getUI().getPreferredSize().getHeight()));
			}
		};
		statusContentPanel.add(errorLabel, "wrap");
		statusContentPanel.add(busyLabel.getUI(), "");

		statusPanel.add(statusContentPanel, "growx");

		JPanel buttons = new JPanel(new MigLayout("ins 10, hidemode 3", "push[][][]"));
		buttons.add(archiveButton);
		buttons.add(savingsButton);
		buttons.add(cancelButton);

		rootPanel = new JPanel(new MigLayout("ins 0, fill", "[fill]"));
		// Components docked south are placed outermost first, so the buttons end up at the bottom,
		// the status panel above them and the advanced options above that.
		rootPanel.add(northPanel, "north");
		rootPanel.add(centerPanel, "grow");
		rootPanel.add(buttons, "south");
		rootPanel.add(statusPanel, "south");
		rootPanel.add(advancedOptionsPanel, "south");

		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(archiveRadioButton);
		buttonGroup.add(rehydrateRadioButton);
		// Selecting archive mode here fires modeRadioButtonChanged, which leaves the main button
		// disabled because setup is still false.
		buttonGroup.setSelected(archiveRadioButton.getModel(), true);
	}

	/**
	 * One button serves both modes. Archive needs loaded criteria and no running task; rehydrate
	 * needs only no running task. For example, with setup false and taskRunning false, archive
	 * mode gives a disabled button and rehydrate mode gives an enabled one.
	 */
	private void modeRadioButtonChanged(ChangeEvent event) {
		if (archiveRadioButton.isSelected()) {
			archiveButton.setText(strRes.getString("ui.archive.button"));
			archiveButton.setMnemonic(strRes.getString("ui.archive.button.mnemonic").charAt(0));
			archiveButton.setEnabled(setup && !taskRunning);
		} else {
			archiveButton.setText(strRes.getString("ui.rehydrate.button"));
			archiveButton.setMnemonic(strRes.getString("ui.rehydrate.button.mnemonic").charAt(0));
			archiveButton.setEnabled(!taskRunning);
		}
	}

	/**
	 * taskRunning is set first because enableControls leaves the radio buttons usable; a mode
	 * switch during the task must not re-enable the button. The folder text is greyed to show the
	 * panel is locked.
	 */
	private void archiveClicked(ActionEvent e) {
		taskRunning = true;
		enableControls(false);
		rootPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		locatedInTextArea.setDisabledTextColor(UIManager.getColor("Label.disabledForeground"));
		exceptInTextArea.setDisabledTextColor(UIManager.getColor("Label.disabledForeground"));
		busyLabel.setVisible(true);
		errorLabel.setVisible(false);

		if (archiveRadioButton.isSelected()) {
			// Fresh callback instances are built per click; both end by calling
			// resetArchiveControls.
			controller.archiveNow(gotTaskSucceeded(), gotTaskFailed());
		} else {
			controller.rehydrateNow(gotTaskSucceeded(), gotTaskFailed());
		}
	}

	private void savingsClicked(ActionEvent e) {
		taskRunning = true;
		enableControls(false);
		rootPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		locatedInTextArea.setDisabledTextColor(UIManager.getColor("Label.disabledForeground"));
		exceptInTextArea.setDisabledTextColor(UIManager.getColor("Label.disabledForeground"));
		busyLabel.setVisible(true);
		errorLabel.setVisible(false);

		controller.savingsNow(gotTaskSucceeded(), gotTaskFailed());
	}

	/**
	 * Returns the panel to its idle look. enableControls(true) re-enables both task buttons
	 * without re-checking setup.
	 */
	private void resetArchiveControls() {
		taskRunning = false;
		enableControls(true);
		locatedInTextArea.setDisabledTextColor(UIManager.getColor("Label.foreground"));
		exceptInTextArea.setDisabledTextColor(UIManager.getColor("Label.foreground"));
		rootPanel.setCursor(Cursor.getDefaultCursor());
		busyLabel.setVisible(false);
		errorLabel.setVisible(false);
	}

	private Runnable gotTaskSucceeded() {
		return () -> {
			// The reset runs before CloseEvent so the cursor and flags are restored before
			// anything reacts to the close.
			resetArchiveControls();
			eventBus.post(new CloseEvent());
		};
	}

	private Consumer<UiText> gotTaskFailed() {
		return error -> {
			// The reset hides errorLabel, so the error must be shown after it, not before.
			resetArchiveControls();
			errorLabel.setVisible(true);
			errorLabel.setText(error.toText(strRes));
		};
	}

	private void cancelClicked(ActionEvent e) {
		// Only posts CloseEvent; closing the window is left to whatever subscribes to the
		// EventBus.
		eventBus.post(new CloseEvent());
	}

	private void changeCriteriaClicked(MouseEvent e) {
		optionsDialogService.openAtArchivingPage(rootPanel);
		// Reloads the criteria afterwards so changes made on the options page appear in this
		// panel.
		init();
	}

	/**
	 * Returns the shared archive/rehydrate button, so the default action follows the selected
	 * mode.
	 */
	public JButton getDefaultButton() {
		return archiveButton;
	}

	public JComponent getUI() {
		return rootPanel;
	}

	/**
	 * Shows the loading state first; the asynchronous result then arrives at gotSetupModel or
	 * gotSetupModelFailed, each of which ends in loaded().
	 */
	public void init() {
		loading();
		controller.getSetupModelAsync(this::gotSetupModel, this::gotSetupModelFailed);
	}

	/**
	 * The radio buttons and the cancel button are not included, so cancel and the mode choice stay
	 * usable while loading or during a task.
	 */
	private void enableControls(boolean enabled) {
		filesToBeArchivedLabel.setEnabled(enabled);
		changeCriteriaLabel.setEnabled(enabled);
		loadingLabel.setEnabled(enabled);
		loadingFailedLabel.setEnabled(enabled);
		notSetupYetLabel.setEnabled(enabled);
		notAccessedInLabel.setEnabled(enabled);
		locatedInLabel.setEnabled(enabled);
		locatedInScrollPane.setEnabled(enabled);
		exceptInLabel.setEnabled(enabled);
		exceptInScrollPane.setEnabled(enabled);
		archiveButton.setEnabled(enabled);
		savingsButton.setEnabled(enabled);
	}

	/**
	 * Each state method calls this first and then makes only its own elements visible, so states
	 * never mix.
	 */
	private void hideAll() {
		loadingLabel.setVisible(false);
		loadingFailedLabel.setVisible(false);
		notSetupYetLabel.setVisible(false);
		notAccessedInLabel.setVisible(false);
		locatedInLabel.setVisible(false);
		locatedInScrollPane.setVisible(false);
		exceptInLabel.setVisible(false);
		exceptInScrollPane.setVisible(false);
		busyLabel.setVisible(false);
		errorLabel.setVisible(false);
	}

	void loading() {
		enableControls(false);
		hideAll();
		loadingLabel.setVisible(true);
		rootPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Paired with the LoadedEvent from loaded(); the wait cursor stays until then.
		eventBus.post(new LoadingEvent());
	}

	private void loadingFailed() {
		// Everything is re-enabled, then the link and both task buttons are turned off again,
		// leaving only cancel and the mode choice usable.
		enableControls(true);
		hideAll();
		loadingFailedLabel.setVisible(true);
		changeCriteriaLabel.setEnabled(false);
		archiveButton.setEnabled(false);
		savingsButton.setEnabled(false);
		loaded();
	}

	private void notSetupYet() {
		// The change-criteria link stays enabled here so the user can open the options and set up
		// archiving; both task buttons stay off.
		enableControls(true);
		hideAll();
		setup = false;
		notSetupYetLabel.setVisible(true);
		archiveButton.setEnabled(false);
		savingsButton.setEnabled(false);
		loaded();
	}

	private void gotSetupModel(ArchivingUiStartModel model) {
		// EMPTY is the marker for "not set up", checked before any field is read.
		if (ArchivingUiStartModel.EMPTY.equals(model)) {
			notSetupYet();
			return;
		}
		enableControls(true);
		hideAll();
		int days = model.getNotAccessedInDays();
		List<String> locatedIn = model.getLocatedIn();
		List<String> exceptIn = model.getExceptIn();
		boolean hasIncludes = !model.getLocatedIn().isEmpty();
		boolean hasExcludes = !model.getExceptIn().isEmpty();

		String notAccessedInText;
		// Picks one of six texts by day count and folder lists. For example, days 1 with excludes
		// only gives "last.day.but", and days 30 with includes gives "last.0.days.and" formatted
		// with 30. Any value other than 1, including 0, takes the plural branch.
		if (days == 1) {
			if (hasIncludes) {
				notAccessedInText = strRes.format("ui.not.accessed.in.the.last.day.and");
			} else if (hasExcludes) {
				notAccessedInText = strRes.format("ui.not.accessed.in.the.last.day.but");
			} else {
				notAccessedInText = strRes.format("ui.not.accessed.in.the.last.day");
			}
		} else {
			if (hasIncludes) {
				notAccessedInText = strRes.format("ui.not.accessed.in.the.last.0.days.and", days);
			} else if (hasExcludes) {
				notAccessedInText = strRes.format("ui.not.accessed.in.the.last.0.days.but", days);
			} else {
				notAccessedInText = strRes.format("ui.not.accessed.in.the.last.0.days", days);
			}
		}
		notAccessedInLabel.setText(notAccessedInText);
		notAccessedInLabel.setVisible(true);

		if (hasIncludes) {
			locatedInLabel.setVisible(true);
			locatedInScrollPane.setVisible(true);
			locatedInTextArea.setText(Joiner.on('\n').join(locatedIn));
		} else {
			// Only the label needs hiding; hideAll already hid the scroll pane.
			locatedInLabel.setVisible(false);
		}

		String exceptInText;
		// After an include list the heading reads as "but except in"; without one it is plain
		// "except in".
		if (hasIncludes) {
			exceptInText = strRes.format("ui.but.except.in.these.folders");
		} else {
			exceptInText = strRes.format("ui.except.in.these.folders");
		}
		exceptInLabel.setText(exceptInText);
		if (hasExcludes) {
			exceptInLabel.setVisible(true);
			exceptInScrollPane.setVisible(true);
			exceptInTextArea.setText(Joiner.on('\n').join(exceptIn));
		} else {
			exceptInLabel.setVisible(false);
		}

		setup = true;
		// Both buttons are enabled regardless of the selected mode, since with setup true the
		// archive mode allows it too.
		archiveButton.setEnabled(true);
		savingsButton.setEnabled(true);
		loaded();
	}

	private void gotSetupModelFailed(Throwable error) {
		LOGGER.error("Could not load archiving model", error);
		loadingFailed();
	}

	private void loaded() {
		// Restores the cursor set by loading() and signals that the panel content has settled.
		rootPanel.setCursor(Cursor.getDefaultCursor());
		eventBus.post(new LoadedEvent());
	}

	private void toggleAdvancedOptions() {
		// The header label's visibility is the toggle state; the event lets subscribers react to
		// the changed panel size.
		boolean show = !advancedOptionsLabel.isVisible();
		advancedOptionsLabel.setVisible(show);
		archiveRadioButton.setVisible(show);
		rehydrateRadioButton.setVisible(show);
		if (show) {
			showAdvancedOptionsLinkLabel.setText(strRes.getString("ui.archiving.hide.options"));
		} else {
			showAdvancedOptionsLinkLabel.setText(strRes.getString("ui.archiving.show.options"));
		}
		eventBus.post(new AdvancedToggledEvent());
	}

	/**
	 * Marker events with no data; subscribers tell them apart only by type.
	 */
	static class CloseEvent {
	}

	static class LoadingEvent {
	}

	static class LoadedEvent {
	}

	static class AdvancedToggledEvent {
	}
}
