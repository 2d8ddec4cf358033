/*
 * Builds a modal Swing panel that shows the current folder, lets the user enter a new one and
 * optionally move its content, then runs the change as a cancelable remote task. The OK action
 * passes a live ChangeLocationUiModel to the attached controller, which reports back through the
 * GenericTaskProgressView callbacks below. Those callbacks lock and unlock the inputs and swap the
 * Cancel button between a discard-and-close action and a cancel-task action. They also show Close
 * in place of OK/Cancel and drive the progress and log panel. The canClose flag is cleared while a
 * task runs, so closing() does not dispose mid-task, and dispose detaches the controller before
 * closing the parent view.
 */
package com.jalvelio.ui.folders;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.tasks.MoveLocationsProgress;
import com.jalvelio.dto.tasks.MoveLocationsSuccess;
import com.jalvelio.dto.tasks.TaskLogEntry;
import com.jalvelio.dto.tasks.TaskLogLevel;
import com.jalvelio.dto.tasks.TaskProgress;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.ui.components.ExpandableCollapsibleByComponentHeight;
import com.jalvelio.ui.dialog.UiDialogView;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.GenericTaskProgressView;
import com.jalvelio.ui.tasks.TaskLogModel;
import com.jalvelio.ui.tasks.TaskLogModelFactory;
import com.google.common.eventbus.EventBus;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Dialog for (1) changing folder and (2) transferring data from original folder to the newly changed one.
 *
 * Transfer of data is a cancelable task.
 */
@SuppressWarnings("PMD.ExcessiveImports") class ChangeFileLocationView
        implements GenericTaskProgressView, ChangeFileLocationDialog.ContentView {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChangeFileLocationView.class);
    private final EventBus eventBus;
    private final UiModel model;
    private final StringResource strRes;
    private final NewFileLocationEditor newFileLocationEditor;
    /**
     * Attached to this view in the constructor, executes and cancels the move task, and is
     * detached in dispose.
     */
    private final GenericTaskProgressView.Controller<ChangeLocationUiModel> moveLocationsController;
    /**
     * Holds the buttons whose enabled state follows the editor's validity callback; only the OK
     * button is registered.
     */
    private final ButtonEnabledStateChanger onInvalidTextOkButtonStateChanger;
    private final MoveLocationProgressStatusView moveLocationProgressStatusPanel;
    /**
     * Cancel behaviour while idle: reverts the editor's changes on the model and closes.
     */
    private final AbstractAction taskNotInProgressCancelAction;
    /**
     * Cancel behaviour once a task has started: asks the controller to cancel the task.
     */
    private final AbstractAction taskInProgressCancelAction;
    private final JButton okButton;
    private final JButton cancelButton;
    private final OkCancelPanel okCancelPanel;
    private final ClosePanel closePanel;
    private final JPanel locationPanel;
    /**
     * Created at declaration so getUI() already returns it when the constructor hands it to the
     * editor factory.
     */
    private JPanel rootPanel = new JPanel();
    private final TaskLogModel taskLogModel;
    /**
     * Saved in onTaskControlInitiated and restored in onTaskControlCompleted.
     */
    private Cursor originalProgressPanelCursor;
    private JTextField oldWorkingFolderTextField;
    private JCheckBox moveFolderCheckBox;
    /**
     * Set in onTaskStarted and cleared after success or error; while null, onTaskError shows a
     * one-entry log built from the error text instead of loading the task log.
     */
    private String activeTaskId;
    private WorkingFolderOption option;
    private final UiImages uiImages;
    private UiDialogView view;
    /**
     * Stays null until setExpandableParent runs, so the forwarding wrapper built in the
     * constructor drops calls made before then.
     */
    private ExpandableCollapsibleByComponentHeight expandableView;
    /**
     * False from task initiation until completion; while false, closing() does nothing.
     */
    private boolean canClose = true;

    ChangeFileLocationView(EventBus eventBus, UiModel model,
            GenericTaskProgressView.ControllerAttacher<ChangeLocationUiModel> moveLocationsControllerAttacher,
            TaskLogModelFactory taskLogModelFactory, final StringResource strRes, WorkingFolderOption option,
            UiImages uiImages,
            UiStyles uiStyles,
            final NewFileLocationEditor.Factory fileLocationEditorFactory) {

        this.eventBus = eventBus;
        this.model = model;
        this.option = option;
        taskLogModel = taskLogModelFactory.create()
                .clearViewBeforeLoad()
                .setTaskLogLevel(TaskLogLevel.WARN);
        this.strRes = strRes;

        onInvalidTextOkButtonStateChanger = new ButtonEnabledStateChanger();
        // Validity changes reach the OK button through the changer, but the button is only
        // registered later in createOkButton, so calls made before then reach no button.
        newFileLocationEditor = fileLocationEditorFactory.create(getUI(),
                onInvalidTextOkButtonStateChanger::changeEnabledState);

        this.moveLocationsController = moveLocationsControllerAttacher.attach(this);

        // Forwarding wrapper that lets the progress panel be built now, before the real expandable
        // parent is known.
        ExpandableCollapsibleByComponentHeight expandCollapseViewByComponentHeight =
                new ExpandableCollapsibleByComponentHeight() {
            @Override
            public void expandByHeight(final JComponent component) {
                if (expandableView != null) {
                    expandableView.expandByHeight(component);
                }
            }

            @Override
            public void collapseByHeight(final JComponent component) {
                if (expandableView != null) {
                    expandableView.collapseByHeight(component);
                }
            }
        };
        moveLocationProgressStatusPanel =
                new MoveLocationProgressStatusPanel(strRes, uiStyles, taskLogModel, expandCollapseViewByComponentHeight);

        // The checkbox and the old-folder field must exist before createLocationPanel adds them.
        moveFolderCheckBox = createMoveFolderCheckBox();
        oldWorkingFolderTextField = new JTextField();
        this.uiImages = uiImages;

        locationPanel = createLocationPanel();

        // Both cancel actions must exist before createCancelButton, and both buttons before
        // OkCancelPanel, whose constructor reads those fields.
        taskNotInProgressCancelAction = createCancelAction(this::onCancelTaskNotInProgress);
        taskInProgressCancelAction = createCancelAction(this::onCancelTaskInProgress);
        okButton = createOkButton();
        cancelButton = createCancelButton();
        okCancelPanel = new OkCancelPanel();
        closePanel = new ClosePanel();

        // Layout first, then model values, then hotkeys, because initialiseActions walks the
        // component tree as it is at that moment.
        addComponentsToLayout();
        setup(model);
        initialiseActions();
    }

    private AbstractAction createCancelAction(Runnable action) {
        return new AbstractAction(strRes.getString("ui.text.cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        };
    }

    /**
     * A null view is only stored; otherwise the dialog is titled from the constructor's option,
     * made modal and packed to its content.
     */
    @Override
    public void setParentView(UiDialogView view) {
        this.view = view;
        if (view != null) {
            view.setTitle(option.getTitle().toText(strRes));
            view.setModal(true);
            view.setIconImage(uiImages.getImage(UiImage.ICON));
            view.pack();
        }
    }

    @Override
    public void setExpandableParent(ExpandableCollapsibleByComponentHeight expandableView) {
        this.expandableView = expandableView;
    }

    private static class ButtonPanel {

        private final JPanel mainPanel;

        /**
         * Buttons go into one MigLayout row in argument order.
         */
        ButtonPanel(String layoutConstraints, String colConstraints, JButton... buttons) {
            mainPanel = new JPanel(new MigLayout(layoutConstraints, colConstraints));
            for (JButton button : buttons) {
                mainPanel.add(button);
            }
        }

        void addTo(Container component, String constraints) {
            component.add(mainPanel, constraints);
        }

        public void setVisible(boolean visible) {
            mainPanel.setVisible(visible);
        }
    }

    private class ClosePanel extends ButtonPanel {

        ClosePanel() {
            // 'push[]' right-aligns the single Close button; addComponentsToLayout hides this
            // panel until a task finishes or is cancelled.
            super("ins n n 0 0, fill", "push[]", createCloseButton());
        }
    }

    private class OkCancelPanel extends ButtonPanel {

        OkCancelPanel() {
            // Reads the okButton and cancelButton fields, so it must be constructed after they are
            // created.
            super("ins n n 0 0, fill", "push[][]", okButton, cancelButton);
        }
    }

    /**
     * Folder state that setup reads, and that the editor reverts or commits on cancel or success.
     */
    interface UiModel {
        String getPath();

        void setPath(String path);

        void setIsNetworkPath(boolean isNetworkPath);

        void setCredentials(CredentialsModel credentials);

        boolean isProfiled();

        WorkingFolderOption getOption();
    }

    /**
     * The box starts selected for every option. Where moving is not allowed it is disabled but
     * stays selected, so isMoveFilesToNewDestinationRequested still returns true.
     */
    private JCheckBox createMoveFolderCheckBox() {
        final boolean moveWorkingFolderSelected = true;
        JCheckBox moveFolderCheckBox =
                new JCheckBox(strRes.getString("ui.change.location.dialog.checkbox.also.move.content"),
                        moveWorkingFolderSelected);
        WorkingFolderOption option = model.getOption();
        moveFolderCheckBox.setEnabled(isMoveFeatureSelectionEnabled(option));
        return moveFolderCheckBox;
    }

    /**
     * Any other option, including null, yields false.
     */
    private boolean isMoveFeatureSelectionEnabled(WorkingFolderOption option) {
        // allow 'move' feature for logs and local copy.
        return WorkingFolderOption.EDIT_LOGS.equals(option)
                || WorkingFolderOption.EDIT_LOCAL_BACKUP_COPY.equals(option);
    }

    /**
     * First row holds the label and a stretched old-folder field, then come the editor's
     * components, then the checkbox spanning all columns.
     */
    private JPanel createLocationPanel() {
        JPanel resultPanel = new JPanel(new MigLayout("ins 0"));

        resultPanel.add(new JLabel(strRes.getString("ui.change.location.dialog.label.old")));
        resultPanel.add(oldWorkingFolderTextField, "pushx, grow, wrap");

        newFileLocationEditor.addUiComponentsTo(resultPanel);

        resultPanel.add(moveFolderCheckBox, "span, wrap");
        return resultPanel;
    }

    /**
     * Starts disabled; the editor's validity callback through the changer or a task error enables
     * it.
     */
    private JButton createOkButton() {
        JButton button = new JButton(new AbstractAction(
                strRes.getString("ui.change.location.dialog.action.change")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                onAccept();
            }
        });

        button.setEnabled(false);
        onInvalidTextOkButtonStateChanger.addButton(button);
        return button;
    }

    private JButton createCancelButton() {
        return new JButton(taskNotInProgressCancelAction);
    }

    /**
     * Close only disposes and, unlike the idle Cancel action, does not call cancelChanges.
     */
    private JButton createCloseButton() {
        AbstractAction closeAction = new AbstractAction(strRes.getString("ui.text.close")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        return new JButton(closeAction);
    }

    private void addComponentsToLayout() {
        // flowy stacks the children in one column; in '[][grow][]' the second row, the progress
        // panel, takes the spare height.
        rootPanel.setLayout(new MigLayout("fill, flowy", "", "[][grow][]"));
        rootPanel.add(locationPanel, "growx");
        rootPanel.add(moveLocationProgressStatusPanel.getUI(), "grow");
        // hidemode 3 lets a hidden panel take no space, so swapping OK/Cancel for Close leaves no
        // gap.
        okCancelPanel.addTo(rootPanel, "grow, hidemode 3");
        closePanel.addTo(rootPanel, "grow, hidemode 3");
        closePanel.setVisible(false);
        moveLocationProgressStatusPanel.getUI().setVisible(false); // will be shown later when we need to
    }

    /**
     * The old path is shown read-only; the editor initialises its own fields from the same model.
     */
    private void setup(final UiModel folderModel) {
        oldWorkingFolderTextField.setText(folderModel.getPath());
        oldWorkingFolderTextField.setEnabled(false);
        newFileLocationEditor.setup(folderModel);
    }

    /**
     * acceptChanges runs before execute. The model passed is not a snapshot: its getters read the
     * editor and checkbox each time the controller calls them.
     */
    private void onAccept() {
        newFileLocationEditor.acceptChanges();
        LOGGER.debug("Selected folder at {}", newFileLocationEditor.getLocation());
        moveLocationsController.execute(new ChangeLocationUiModel() {
            @Override
            public String getDestinationPath() {
                return newFileLocationEditor.getLocation();
            }

            @Override
            public boolean isMoveFilesToNewDestinationRequested() {
                return moveFolderCheckBox.isSelected();
            }

            @Override
            public WorkingFolderOption getWorkingFolderOption() {
                return model.getOption();
            }

            @Override
            public boolean isNetworkLocation() {
                return newFileLocationEditor.isNetworkPath();
            }

            @Override
            public Optional<CredentialsModel> getCredentials() {
                return newFileLocationEditor.getCredentials();
            }
        });
    }

    /**
     * Reverts the editor's changes on the model, then closes.
     */
    private void onCancelTaskNotInProgress() {
        newFileLocationEditor.cancelChanges(model);
        dispose();
    }

    /**
     * Cancel is disabled so the cancel request is sent once; onTaskControlCompleted re-enables it
     * by restoring the idle action.
     */
    private void onCancelTaskInProgress() {
        moveLocationsController.cancel();
        cancelButton.setEnabled(false);
    }

    private void setLocationEditorsEnabled(boolean state) {
        newFileLocationEditor.setEnabled(state);
        // The checkbox is re-enabled only for options that allow moving.
        moveFolderCheckBox.setEnabled(state && isMoveFeatureSelectionEnabled(model.getOption()));
    }

    /**
     * setAction also copies the action's enabled state, so restoring the idle action re-enables
     * Cancel after a cancel request disabled it.
     */
    @Override
    public OnTaskControlCompletedResult onTaskControlCompleted() {
        canClose = true;

        rootPanel.setCursor(originalProgressPanelCursor);
        cancelButton.setAction(taskNotInProgressCancelAction);

        return OnTaskControlCompletedResult.CONTINUE_OBSERVING;
    }

    /**
     * Locks every input and shows a wait cursor for the whole task.
     */
    @Override
    public void onTaskControlInitiated() {
        canClose = false;

        setLocationEditorsEnabled(false);
        okButton.setEnabled(false);
        cancelButton.setEnabled(false);

        // Saved before the wait cursor is set, so completion restores the earlier cursor.
        originalProgressPanelCursor = rootPanel.getCursor();
        rootPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    /**
     * Unlocks the inputs so the user can retry, then shows the failure in the log panel.
     */
    @Override
    public void onTaskError(final String errorString) {
        LOGGER.debug("Task completed with failure: {}", errorString);

        setLocationEditorsEnabled(true);
        okButton.setEnabled(true);
        cancelButton.setEnabled(true);

        if (activeTaskId != null) {
            // The same callback handles both load failure and load completion, so the error state
            // appears either way.
            taskLogModel.whenLoadingFailed(this::onTaskLogLoadCompleteAfterTaskError)
                    .load(activeTaskId, this::onTaskLogLoadCompleteAfterTaskError);
        } else {
            // we may potentially reach here before reaching startTask (for example, when we can't start a task in backend)
            taskLogModel.loadLogEntries(Collections.singletonList(TaskLogEntry.create(TaskLogLevel.ERROR, errorString)));
            onTaskLogLoadCompleteAfterTaskError();
        }
        // Cleared so a later error without a new onTaskStarted takes the one-entry branch.
        activeTaskId = null;
    }

    /**
     * Commits the editor's changes to the model and posts the event before reading the result.
     */
    @Override
    public void onTaskSuccess(final TaskSuccessResult successResult) {
        LOGGER.debug("Task completed successfully");
        newFileLocationEditor.updateModelWithChanges(model);

        eventBus.post(new LocationChangedEvent(model.getOption()));

        // Throws ClassCastException for any other TaskSuccessResult type.
        final MoveLocationsSuccess moveLocationsSuccess = (MoveLocationsSuccess) successResult;

        if (moveLocationsSuccess.getDeletionFailuresPresent()) {
            // With deletion failures, the Close panel is shown from the log callback, which runs
            // whether the log loads or fails.
            taskLogModel.whenLoadingFailed(this::onTaskLogLoadCompleteAfterTaskSuccessWithDeletionFailures)
                    .load(activeTaskId, this::onTaskLogLoadCompleteAfterTaskSuccessWithDeletionFailures);
        } else {
            // Passes true when at least one returned location has its move-files flag set.
            moveLocationProgressStatusPanel.handleTaskSuccess(
                    moveLocationsSuccess.getLocations().values().stream()
                            .anyMatch(MoveLocationsSuccess.LocationModel::isMoveFilesToDestinationRequested));
            closePanel.setVisible(true);
            okCancelPanel.setVisible(false);
        }
        activeTaskId = null;
    }

    @Override
    public void onTaskProgress(String taskId, TaskStatusValue taskStatusValue) {
        // Throws ClassCastException for any other status type.
        final MoveLocationsProgress progress = (MoveLocationsProgress) taskStatusValue;

        // Only the total progress is shown; an empty Optional leaves the bar unchanged.
        progress.getTotalProgress().ifPresent(moveLocationProgressStatusPanel::setProgress);
    }

    /**
     * Remembers the id for later log loading. setAction also takes the action's enabled state,
     * which re-enables the Cancel button disabled in onTaskControlInitiated.
     */
    @Override
    public void onTaskStarted(final String taskId) {
        LOGGER.debug("Task {} started successfully", taskId);
        activeTaskId = taskId;

        moveLocationProgressStatusPanel.handleTaskStarted();

        cancelButton.setAction(taskInProgressCancelAction);
    }

    /**
     * The editors stay disabled; only Close remains, and the bar is set to full with the
     * cancellation message.
     */
    @Override
    public void onTaskCancelled(final String taskId, final String cancellationMessage) {

        closePanel.setVisible(true);
        okCancelPanel.setVisible(false);
        moveLocationProgressStatusPanel.setProgress(createCompletedProgress(cancellationMessage));
    }

    /**
     * Position 100 within a 0–100 range, so the bar shows as complete.
     */
    private TaskProgress createCompletedProgress(final String message) {
        TaskProgress progress = new TaskProgress();
        progress.setMessage(message);
        progress.setPosition(100L);
        progress.setMinimum(0L);
        progress.setMaximum(100L);
        return progress;
    }

    /**
     * Runs after the log load either succeeds or fails; an empty log gets a single ERROR entry
     * with a localized message.
     */
    private void onTaskLogLoadCompleteAfterTaskSuccessWithDeletionFailures() {

        if (!taskLogModel.hasLogEntries()) {
            // the task log could not be loaded, so show a placeholder error entry instead.
            final String errorString =
                    strRes.getString("ui.change.location.dialog.deletion.failures.log.not.available");
            taskLogModel.loadLogEntries(Collections.singletonList(TaskLogEntry.create(TaskLogLevel.ERROR, errorString)));
        }

        moveLocationProgressStatusPanel.handleTaskSuccessWithDeletionFailures();
        closePanel.setVisible(true);
        okCancelPanel.setVisible(false);
    }

    private void onTaskLogLoadCompleteAfterTaskError() {
        moveLocationProgressStatusPanel.handleTaskError();
    }

    /**
     * Applies one Boolean to every registered button; a button added after a call keeps its own
     * state until the next call.
     */
    static class ButtonEnabledStateChanger {

        private final List<JButton> buttonList = new ArrayList<>();

        void addButton(JButton okButton) {
            buttonList.add(okButton);
        }

        void changeEnabledState(Boolean state) {
            buttonList.forEach(button -> button.setEnabled(state));
        }
    }

    /**
     * Covers actions on dialog, associated hot keys etc.
     */
    private enum DialogAction {
        CANCEL, // closes the dialog
        SHOW_FOCUS // logs the focused window and control hierarchy for development purposes (to help debugging UI)
    }

    class ChangeFileLocationDialogActions {
        private static final boolean DEVELOPER = true; // XXX: change to false to avoid action listener and <ctl-d>
        /**
         * Equal to 2^24, so modifier bits land above any key code below 2^24 in the combined map
         * key.
         */
        private static final long MODIFIER_SHIFT = 0x1000000L;
        private final Map<DialogAction, ActionListener> actions = new HashMap<>(3);
        private final Map<Long, DialogAction> hotkeys = new HashMap<>(3);

        /**
         * Cancel gets an action but no hotkey here; Ctrl+D maps to SHOW_FOCUS only while DEVELOPER
         * is true.
         */
        private void initialize() {
            setAction(DialogAction.CANCEL, new DefaultCancelAction());
            if (DEVELOPER) {
                setAction(DialogAction.SHOW_FOCUS, new FocusedControlAction());
                // (int) 'D' equals KeyEvent.VK_D, 68, and CTRL_DOWN_MASK is 128, so the index is
                // 68 + 128 × 2^24 = 2147483716.
                addHotKey((int) 'D', KeyEvent.CTRL_DOWN_MASK, DialogAction.SHOW_FOCUS);
            }

            // Add a listener to every component.
            KeyListener listener = new KeyAdapter() {
                private int lastModifier;
                private int lastKeyCode;

                @Override
                public void keyPressed(final KeyEvent e) {
                    // Remembers the last press so keyReleased acts only on the same key and
                    // modifiers. For example, pressing Ctrl, then D, and releasing D while Ctrl is
                    // held matches.
                    lastModifier = e.getModifiersEx();
                    lastKeyCode = e.getKeyCode();
                }

                @Override
                public void keyReleased(final KeyEvent e) {
                    if (lastModifier != e.getModifiersEx()) {
                        return; // user has not finished the combination key press.
                    }

                    if (lastKeyCode != e.getKeyCode()) {
                        return; // user has not properly finished the combination key press.
                    }

                    hotKeyPressed(e);
                }
            };
            // One shared listener goes on rootPanel and each descendant present now; components
            // added later get none.
            addHotKeyListener(rootPanel, listener);
        }

        /**
         * Depth-first walk; a null component or listener is ignored.
         */
        private void addHotKeyListener(final Component component, KeyListener listener) {
            if (component == null || listener == null) {
                return;
            }
            component.addKeyListener(listener);
            if (component instanceof Container) {
                for (final Component child : ((Container) component).getComponents()) {
                    addHotKeyListener(child, listener);
                }
            }
        }

        /**
         * Registers or removes the listener for a dialog action.
         *
         * @param action   Dialog action.
         * @param listener Event listener, or null to remove the action's listener.
         */
        private void setAction(final DialogAction action, final ActionListener listener) {
            if (action == null) {
                throw new IllegalArgumentException("No action type specified");
            }

            if (listener != null) {
                actions.put(action, listener);
            } else {
                actions.remove(action);
            }
        }

        /**
         * Composes hotkey index for map lookup.
         *
         * @param keyCode   Key code of the hotkey.
         * @param modifiers Modifier bitmask of the hotkey.
         * @return Index value.
         */
        private long getHotKeyIndex(int keyCode, int modifiers) {
            // modifiers is widened to long before multiplying, so 128 × 2^24 does not overflow
            // int.
            return keyCode + modifiers * MODIFIER_SHIFT;
        }

        /**
         * Adds new hotkey and associates a dialog action with it.
         *
         * @param keyCode   Key code of the hotkey.
         * @param modifiers Modifier bitmask of the hotkey.
         * @param action    Dialog action.
         */
        private void addHotKey(int keyCode, int modifiers, DialogAction action) {
            hotkeys.put(getHotKeyIndex(keyCode, modifiers), action);
        }

        /**
         * Processes a hotkey press.
         *
         * @param event Hotkey press event.
         */
        private void hotKeyPressed(KeyEvent event) {
            // Uses the extended modifiers, matching the *_DOWN_MASK values passed to addHotKey.
            long key = getHotKeyIndex(event.getKeyCode(), event.getModifiersEx());

            // Only proceed if action is associated with the keystroke.
            DialogAction action = hotkeys.get(key);

            if (action == null) {
                return;
            }

            // Find registered action.
            final ActionListener listener = actions.get(action);

            if (listener == null) {
                return;
            }
            // The action receives the key event's source and id, and the key event is consumed
            // only when an action ran.
            listener.actionPerformed(new ActionEvent(event.getSource(), event.getID(), "KEY_TYPED"));
            event.consume();
        }

        /**
         * Closes the dialog the same way as the Close button.
         */
        class DefaultCancelAction implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }

        /**
         * Overrides without calling super, so unlike its parent it does not dispose.
         */
        class FocusedControlAction extends DefaultCancelAction {

            @Override
            public void actionPerformed(ActionEvent e) {
                Component cmp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                Window win = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
                if (win != null)
                    LOGGER.info("Focused window: " + win.getClass().getName() +
                                (win.getName() != null ? ": " + win.getName() : ""));
                int count = 0;
                StringBuilder depth = new StringBuilder(" ");
                // Walks up from the focus owner to the focused window, excluding the window
                // itself, and logs one more leading space for each parent level.
                while (cmp != null) {
                    if (cmp == win)
                        break;
                    if (count == 0)
                        LOGGER.info("Focused control: " + cmp.getClass().getName() +
                                    (cmp.getName() != null ? ": " + cmp.getName() : ""));
                    else
                        LOGGER.info(depth + "in: " + cmp.getClass().getName() +
                                    (cmp.getName() != null ? ": " + cmp.getName() : ""));
                    depth.append(" ");
                    cmp = cmp.getParent();
                    count++;
                }
            }
        }
    }


    /**
     * The instance itself is not kept; the maps stay reachable through the key listener that
     * initialize attaches.
     */
    private void initialiseActions() {
        new ChangeFileLocationDialogActions().initialize();
    }

    /**
     * Detaches the controller first; it is safe to call when no parent view was set.
     */
    public void dispose() {
        moveLocationsController.detach();
        if (view != null)
            view.dispose();
    }

    @Override
    public JComponent getUI() {
        return rootPanel;
    }

    @Override
    public void opened() {
    }

    /**
     * Does nothing while canClose is false, that is, while a task is running.
     */
    @Override
    public void closing() {
        if (canClose) {
            dispose();
        }
    }
}
