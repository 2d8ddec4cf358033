/*
 * Builds a Swing change-password form and drives one password-change task from it through the task
 * controller returned by `controller.attach(this)`. Before a task runs, each OK button is enabled
 * only while all three fields are non-empty, and clicking OK validates the input and then executes
 * the task with the old and new passwords. The `GenericTaskProgressView` callbacks then move the
 * view through its states: busy while the task controller works, a failure log viewer replacing
 * the OK/Cancel row after an error with log entries, and a read-only form with a Close button
 * after success. Closing detaches from the task controller and posts `ChangePasswordStopEvent` on
 * the event bus.
 */
package com.jalvelio.ui.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskLogEntry;
import com.jalvelio.dto.tasks.TaskLogLevel;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.ui.PasswordFactory;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.components.ExpandableCollapsibleByComponentHeight;
import com.jalvelio.ui.components.ExpandableCollapsibleContainerByComponentHeight;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.GenericTaskProgressView;
import com.jalvelio.ui.tasks.FailureLogViewerPanel;
import com.jalvelio.ui.tasks.TaskLogModel;
import com.jalvelio.ui.tasks.TaskLogModelFactory;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import jakarta.annotation.Nonnull;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ChangePasswordView implements GenericTaskProgressView {

	private final static Logger LOGGER = LoggerFactory.getLogger(ChangePasswordView.class);

	private final StringResource strRes;
	private final UiStyles uiStyles;
	private final EventBus eventBus;
	private final ChangePasswordController controller;
	/**
	 * Returned by `controller.attach(this)`. `execute` starts the change task, and `detach` in
	 * `close` ends this view's link to it.
	 */
	private final GenericTaskProgressView.Controller<ChangePasswordUiModel> changePasswordTaskController;
	private final JPanel content;
	private final JPanel dataPane;
	private final OkCancelPanel okCancelPanel;
	/**
	 * This row and the one below are handed to the failure log viewer through suppliers. Each has
	 * its own OK and Cancel buttons wired to `save` and `close`, so they are enabled together with
	 * the main row.
	 */
	private final OkCancelPanel topFailureLogViewerOkCancelPanel;
	private final OkCancelPanel bottomFailureLogViewerOkCancelPanel;
	private final CloseButtonPanel closeButtonPanel;

	private final JPasswordField oldField;

	private final JPasswordField newField;

	private final JPasswordField confirmField;

	private final JLabel statusLabel;
	private final TaskLogModel taskLogModel;
	private final FailureLogViewerPanel failureLogViewerPanel;

	private Cursor defaultCursor;
	/**
	 * Task id recorded in `onTaskStarted` and reset to null after success or error. `onTaskError`
	 * uses it to choose between loading the task's log and building a single entry from the error
	 * text.
	 */
	private String activeTaskId;

	/**
	 * Run after the default button changes, so a host can read `getDefaultButton` again and rebind
	 * it.
	 */
	private Runnable onDefaultButtonChangeListener;

	private JButton defaultButton;
	 
	ChangePasswordView(
		StringResource strRes,
		UiStyles uiStyles,
		EventBus eventBus,
		ChangePasswordController controller,
		TaskLogModelFactory taskLogModelFactory,
		PasswordFactory passwordFactory
	) {
		this.strRes = strRes;
		this.uiStyles = uiStyles;
		this.eventBus = eventBus;
		this.controller = controller;
		this.taskLogModel = taskLogModelFactory.create()
			.clearViewBeforeLoad()
			.setTaskLogLevel(TaskLogLevel.WARN);

		// Registers this view for the callbacks below. The returned controller is the only handle
		// used to run the task and later detach.
		changePasswordTaskController = controller.attach(this);

		this.content = new JPanel(new MigLayout("flowy, fillx, ins 10"));
		this.dataPane = createDataPane();

		// Each row gets its own new buttons because a Swing component can have only one parent.
		// Every OK button starts disabled and calls `save`.
		this.okCancelPanel = new OkCancelPanel(createOkButton(), createCancelButton());
		this.topFailureLogViewerOkCancelPanel = new OkCancelPanel(createOkButton(), createCancelButton());
		this.bottomFailureLogViewerOkCancelPanel = new OkCancelPanel(createOkButton(), createCancelButton());
		this.closeButtonPanel = new CloseButtonPanel();
		// The main OK button is the initial default button. `onTaskSuccess` later swaps it for
		// Close.
		setDefaultButton(okCancelPanel.getDefaultButton());

		// The fields are created after `dataPane` but are added to it only in `doInitialLayout`,
		// which runs at the end of the constructor once they exist.
		this.oldField = passwordFactory.createPasswordField();
		this.newField = passwordFactory.createPasswordField();
		this.confirmField = passwordFactory.createPasswordField();
		this.statusLabel = createStatusLabel();
		final ExpandableCollapsibleByComponentHeight expandableCollapsibleContent =
			new ExpandableCollapsibleContainerByComponentHeight(getUI());
		failureLogViewerPanel = new FailureLogViewerPanel.Builder(
			strRes,
			expandableCollapsibleContent,
			taskLogModel,
			() -> topFailureLogViewerOkCancelPanel,
			() -> bottomFailureLogViewerOkCancelPanel
		)
		.preferHeightForUpToNItems(5)
		.create();

		// Saved so `onTaskControlCompleted` can restore the cursor. It is saved again in
		// `onTaskControlInitiated`.
		this.defaultCursor = content.getCursor();

		KeyListener listener = new KeyAdapter() {
			@Override public void keyReleased(KeyEvent e) {
				// Checks only that each field is non-empty; matching and other rules are left to
				// `controller.validate` in `save`. For example, with text in old and new but
				// confirm empty, every OK button stays disabled.
				final boolean ready =
					oldField.getPassword().length > 0 &&
					newField.getPassword().length > 0 &&
					confirmField.getPassword().length > 0;
				// All three rows are updated, so whichever row is showing, the main one or the log
				// viewer's, reflects the same state.
				Arrays.asList(
					okCancelPanel,
					topFailureLogViewerOkCancelPanel,
					bottomFailureLogViewerOkCancelPanel
				)
				.forEach(panel -> panel.setOkEnabled(ready));
			}
		};
		// The same listener is shared, so a key released in any field re-evaluates all three.
		oldField.addKeyListener(listener);
		newField.addKeyListener(listener);
		confirmField.addKeyListener(listener);

		doInitialLayout();
	}

	/**
	 * Hidden row holding the Close button, shown only by `onTaskSuccess`. Its button calls
	 * `close`, just as Cancel does.
	 */
	class CloseButtonPanel extends JPanel {

		final JButton closeButton = new JButton(strRes.getString("ui.text.close"));

		CloseButtonPanel() {
			// The `push` gap before the single column keeps the button at the right edge, with no
			// gap after it.
			super(new MigLayout("", "push[]0"));
			closeButton.addActionListener(e -> close());
			closeButton.setEnabled(true);
			add(closeButton);
			this.setVisible(false);
		}

		JButton getDefaultButton() {
			return closeButton;
		}

	}

	/**
	 * Each label is followed by its field with `wrap`, so every label/field pair fills one row of
	 * the two-column data pane.
	 */
	private void doInitialLayout() {
		dataPane.add(new JLabel(controller.getOldLabel().toText(strRes)));
		dataPane.add(oldField, "growx, wrap");
		dataPane.add(new JLabel(controller.getNewLabel().toText(strRes)));
		dataPane.add(newField, "growx, wrap");
		dataPane.add(new JLabel(controller.getConfirmLabel().toText(strRes)));
		dataPane.add(confirmField, "growx, wrap");

		content.add(dataPane, "growx");
		content.add(statusLabel, "ax center, spanx");
		// `hidemode 3` lets hidden components take no space, so swapping the OK/Cancel row, the
		// log viewer and the Close row leaves no gaps.
		failureLogViewerPanel.addTo(content, "grow, hidemode 3");
		okCancelPanel.addTo(content, "growx, hidemode 3");
		content.add(closeButtonPanel, "growx, hidemode 3");

		failureLogViewerPanel.setDefaultState();

		// Caps the label at the data pane's preferred width. `showError` compares the message
		// width against this cap to decide whether to add a tooltip.
		statusLabel.setMaximumSize(new Dimension(dataPane.getPreferredSize().width, statusLabel.getPreferredSize().height));
		// Stays hidden until an error or success message is shown.
		statusLabel.setVisible(false);
	}

	private JButton createCancelButton() {
		JButton cancelButton = new JButton(strRes.getString("ui.change.password.cancel"));
		cancelButton.addActionListener(e -> close());
		cancelButton.setEnabled(true);
		return cancelButton;
	}

	private JButton createOkButton() {
		JButton okButton = new JButton(strRes.getString("ui.change.password.ok"));
		okButton.addActionListener(e -> save());
		okButton.setEnabled(false);
		return okButton;
	}

	private JPanel createDataPane() {
		// Label column in a size group, a 30-unit gap, then a 140pt field column.
		JPanel pane = new JPanel(new MigLayout("", "[sg]30[140pt]"));
		pane.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(" " + controller.getTitle().toText(strRes) + " "),
			BorderFactory.createEmptyBorder(3, 3, 3, 3)
		));
		return pane;
	}

	private JLabel withResultHeadingFont(JLabel component) {
		component.setFont(uiStyles.getPasswordViewFont());
		return component;
	}

	private JLabel withWarningForeground(JLabel component) {
		component.setForeground(uiStyles.getPasswordViewFailureForeground());
		return component;
	}

	/**
	 * Starts with the generic failure text in the failure colour. `onTaskSuccess` later switches
	 * it to the success colour and message.
	 */
	private JLabel createStatusLabel() {
		return withResultHeadingFont(
			withWarningForeground(
				new JLabel(controller.getCouldNotChangeError().toText(strRes))
			)
		);
	}

	public UiText getTitle() {
		return UiText.resource("ui.account.settings.change");
	}

	public JPanel getUI() {
		return content;
	}

	/**
	 * First undoes any failure UI, then validates. A validation exception shows its message and
	 * returns before anything executes. Otherwise the fields are read again to build the model.
	 */
	private void save() {
		try {
			restoreContentUiOriginalState();
			controller.validate(oldField.getPassword(), newField.getPassword(), confirmField.getPassword());
		}
		catch (ChangePasswordValidationException ex) {
			showError(ex.getBody().toText(strRes));
			return;
		}

		changePasswordTaskController.execute(
			new ChangePasswordUiModel(oldField.getPassword(), newField.getPassword())
		);
	}

	/**
	 * Acts only when the main row is hidden, which `onTaskLogLoadCompleteAfterTaskError` or
	 * `onTaskSuccess` does. It then resets the log viewer, shows the main row and hides the status
	 * label.
	 */
	private void restoreContentUiOriginalState() {
		if (!okCancelPanel.isVisible()) {
			failureLogViewerPanel.setDefaultState();
			okCancelPanel.setVisible(true);
			statusLabel.setVisible(false);
		}
	}

	private void showError(String error) {
		statusLabel.setText(error);
		// The full message goes into the tooltip only when it is wider than the cap set in
		// `doInitialLayout`. Otherwise an empty string replaces any tooltip left from a longer
		// earlier message.
		if (statusLabel.getPreferredSize().width > statusLabel.getMaximumSize().width) {
			statusLabel.setToolTipText(error);
		} else {
			statusLabel.setToolTipText("");
		}
		statusLabel.setVisible(true);
	}

	/**
	 * Detaches from the task controller first, then posts the stop event for whoever hosts the
	 * view.
	 */
	private void close() {
		LOGGER.debug("Detaching from 'changePasswordTaskController' events");
		changePasswordTaskController.detach();
		eventBus.post(new ChangePasswordStopEvent());
	}

	JButton getDefaultButton() {
		return defaultButton;
	}

	//------------------------------------------------------
	// <GenericTaskProgressView>
	//

	@Override public void onTaskError(final String errorString) {
		LOGGER.debug("onTaskError: {}", errorString);
		showError(controller.getCouldNotChangeError().toText(strRes));
		if (activeTaskId != null) {
			taskLogModel
				.whenLoadingFailed(this::onTaskLogLoadCompleteAfterTaskError)
				.load(activeTaskId, this::onTaskLogLoadCompleteAfterTaskError);
		}
		else {
			taskLogModel.loadLogEntries(Collections.singletonList(TaskLogEntry.create(TaskLogLevel.ERROR, errorString)));
			onTaskLogLoadCompleteAfterTaskError();
		}
		// Cleared after the load has been issued with the id. A later error without a new
		// `onTaskStarted` therefore takes the single-entry path.
		activeTaskId = null;
	}

	/**
	 * The log viewer replaces the main row only when entries were loaded. With none, only the
	 * error label shows and OK/Cancel stay visible.
	 */
	private void onTaskLogLoadCompleteAfterTaskError() {
		if (taskLogModel.hasLogEntries()) {
			failureLogViewerPanel.showCollapsed();
			okCancelPanel.setVisible(false);
		}
	}

	@Override public void onTaskSuccess(TaskSuccessResult ignored) {
		activeTaskId = null;
		statusLabel.setForeground(uiStyles.getPasswordViewSuccessForeground());
		statusLabel.setText(controller.getChangedSuccessMessage().toText(strRes));
		statusLabel.setVisible(true);
		restoreContentUiOriginalState();
		okCancelPanel.setVisible(false);
		// Notifies the listener, so a host can make Close the button triggered by the default key.
		changeDefaultButtonTo(closeButtonPanel.getDefaultButton());
		closeButtonPanel.setVisible(true);
		closeButtonPanel.requestFocus();
		// Queued on the event thread instead of run now. `onTaskControlCompleted` enables all of
		// `content`, so disabling `dataPane` directly could be undone if that call comes later in
		// the same event.
		SwingUtilities.invokeLater(() -> UiUtilities.disableContainer(dataPane));
	}

	private void changeDefaultButtonTo(@Nonnull JButton button) {
		setDefaultButton(button);
		if (onDefaultButtonChangeListener != null) {
			onDefaultButtonChangeListener.run();
		}
	}

	private void setDefaultButton(@Nonnull JButton button) {
		// Enforces `@Nonnull` at runtime by throwing `NullPointerException` on null.
		Preconditions.checkNotNull(button);
		defaultButton = button;
	}

	/**
	 * Disables the whole view and shows a wait cursor while the task controller works, saving the
	 * current cursor first.
	 */
	@Override public void onTaskControlInitiated() {
		UiUtilities.disableContainer(content);
		defaultCursor = content.getCursor();
		content.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	@Override public OnTaskControlCompletedResult onTaskControlCompleted() {
		UiUtilities.enableContainer(content);
		content.setCursor(defaultCursor);
		return OnTaskControlCompletedResult.CONTINUE_OBSERVING;
	}

	@Override public void onTaskStarted(String taskId) {
		// Hides any earlier status message once the task starts and records its id for
		// `onTaskError`.
		statusLabel.setVisible(false);
		this.activeTaskId = taskId;
	}

	// </GenericTaskProgressView>
	//------------------------------------------------------

	void setOnDefaultButtonChangeListener(Runnable onDefaultButtonChangeListener) {
		this.onDefaultButtonChangeListener = onDefaultButtonChangeListener;
	}

}
