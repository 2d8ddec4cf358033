/*
 * Builds an options page of five script rows in two sections and moves data between them and the
 * shared script model. load reads the model and the snapshot flag, then hands both to show on the
 * Swing thread, which fills the rows and then calls enableControls. saveContentsToUiModel rebuilds
 * a complete ScriptTaskModel from the controls, and validateUiModel rejects a ticked row with a
 * blank command. The script directory path read during show is used to restrict the file chooser
 * and is written back on save, and the snapshot flag stored there decides whether the three
 * snapshot rows can be used.
 */
package com.jalvelio.ui.options.pages;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.scripts.PreScriptModel;
import com.jalvelio.dto.scripts.ScriptTaskModel;
import com.jalvelio.dto.scripts.ScriptsModel;
import com.jalvelio.dto.scripts.SimpleScriptModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.options.AbstractOptionPageFactory;
import com.jalvelio.ui.options.AbstractOptionsPage;
import com.jalvelio.ui.options.OptionPageId;
import com.jalvelio.ui.options.OptionPanelFactory;
import com.jalvelio.ui.options.models.AdvancedPageUiModel;
import com.jalvelio.ui.options.models.ScriptUiModel;
import com.jalvelio.ui.validation.ValidationException;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Options page for the scripts run around a backup: before it starts, around the snapshot and
 * after it ends. Each script has an enable box, a command line and a browse button; the
 * pre-backup script may also abort the backup when it fails. The snapshot scripts only apply while
 * a snapshot function is enabled.
 */
public class ScriptsPage extends AbstractOptionsPage {

    private final StringResource strRes;
    private final ScriptUiModel scriptUiModel;
    private final FileChooserFactory fileChooserFactory;
    private final AdvancedPageUiModel advancedPageUiModel;

    /**
     * The pre row gets an extra abort-on-error box, placed on the line below it.
     */
    private final ScriptRow preRow;
    private final JCheckBox abortOnErrorCheckBox;
    private final ScriptRow beforeSnapshotStartRow;
    private final ScriptRow afterSnapshotStartRow;
    private final ScriptRow afterSnapshotCloseRow;
    private final ScriptRow postRow;

    /**
     * Both are set in show from the last load; before the first load the path is null and the flag
     * is false.
     */
    private String scriptDirectoryPath;
    private boolean snapshotScriptsAvailable;

    private ScriptsPage(AsyncRequestService asyncRequestService, StringResource strRes, ScriptUiModel scriptUiModel,
                        FileChooserFactory fileChooserFactory, AdvancedPageUiModel advancedPageUiModel) {
        super(asyncRequestService);
        this.strRes = strRes;
        this.scriptUiModel = scriptUiModel;
        this.fileChooserFactory = fileChooserFactory;
        this.advancedPageUiModel = advancedPageUiModel;

        // A single fill column, so each section stretches across the page width.
        setLayout(new MigLayout("fillx, ins 0", "[fill]"));

        preRow = new ScriptRow("ui.scripts.pre");
        abortOnErrorCheckBox = new JCheckBox(strRes.getString("ui.scripts.pre.abort.on.error"));
        beforeSnapshotStartRow = new ScriptRow("ui.scripts.before.snapshot.start");
        afterSnapshotStartRow = new ScriptRow("ui.scripts.after.snapshot.start");
        afterSnapshotCloseRow = new ScriptRow("ui.scripts.after.snapshot.close");
        postRow = new ScriptRow("ui.scripts.post");

        // Three columns: the checkbox at its preferred size, the command field taking the spare
        // width, and the browse button at its preferred size; ScriptRow.addTo fills one line of
        // them.
        SectionPanel backupScripts = new SectionPanel(strRes, "ui.scripts.backup.heading",
                new MigLayout("fillx, ins 0", "[pref!][grow, fill][pref!]"));
        preRow.addTo(backupScripts);
        // "skip 1" leaves the checkbox column empty, so the abort box lines up under the command
        // field and spans it and the button column.
        backupScripts.add(abortOnErrorCheckBox, "skip 1, span 2, wrap");
        postRow.addTo(backupScripts);
        add(backupScripts, "growx, wrap");

        SectionPanel snapshotScripts = new SectionPanel(strRes, "ui.scripts.snapshot.heading",
                new MigLayout("fillx, ins 0", "[pref!][grow, fill][pref!]"));
        beforeSnapshotStartRow.addTo(snapshotScripts);
        afterSnapshotStartRow.addTo(snapshotScripts);
        afterSnapshotCloseRow.addTo(snapshotScripts);
        add(snapshotScripts, "growx, wrap");

        // Ticking or clearing any row's box recomputes what is enabled, so its field and button,
        // and for the pre row the abort box, follow the tick.
        for (ScriptRow row : rows()) {
            row.enabledCheckBox.addActionListener(e -> enableControls());
        }
    }

    /**
     * The order matters to validation: the first invalid row in this list is the one reported and
     * focused.
     */
    private List<ScriptRow> rows() {
        return Arrays.asList(preRow, beforeSnapshotStartRow, afterSnapshotStartRow, afterSnapshotCloseRow, postRow);
    }

    /**
     * Runs off the UI thread: reads the scripts from the service, and whether a snapshot function
     * is enabled, then fills the controls on the UI thread.
     */
    @Override
    public void load() {
        // Both values are read on the calling thread; only the filling of the controls is queued
        // to the UI thread.
        ScriptsModel model = scriptUiModel.getScriptModel();
        boolean snapshots = advancedPageUiModel.isSnapshotFunctionEnabled();
        SwingUtilities.invokeLater(() -> show(model, snapshots));
    }

    private void show(ScriptsModel model, boolean snapshots) {
        // A null model clears the path and falls through to a new ScriptTaskModel, whose scripts
        // are then shown.
        scriptDirectoryPath = model == null ? null : model.getScriptDirectoryPath();
        snapshotScriptsAvailable = snapshots;
        // getBackup() yields an Optional that may itself be null; a null or empty one falls back
        // to a ScriptTaskModel built by its no-argument constructor.
        ScriptTaskModel backup = Optional.ofNullable(model)
                .flatMap(m -> m.getBackup() == null ? Optional.empty() : m.getBackup())
                .orElseGet(ScriptTaskModel::new);

        Optional<PreScriptModel> pre = backup.getPre();
        // An absent pre script shows unticked with an empty command; its abort flag is read
        // separately and also defaults to false.
        preRow.show(pre.map(PreScriptModel::isEnabled).orElse(false), pre.map(PreScriptModel::getCommand).orElse(""));
        abortOnErrorCheckBox.setSelected(pre.map(PreScriptModel::isAbortOnError).orElse(false));
        beforeSnapshotStartRow.show(backup.getBeforeSnapshotStart());
        afterSnapshotStartRow.show(backup.getAfterSnapshotStart());
        afterSnapshotCloseRow.show(backup.getAfterSnapshotClose());
        postRow.show(backup.getPost());
        // This must come after the rows are filled, because the enabling depends on the tick boxes
        // just set.
        enableControls();
    }

    @Override
    public void enableControls() {
        // Pre and post rows are always available; the snapshot rows only when the snapshot
        // function was on at load.
        preRow.enable(true);
        // The abort box follows only the pre tick, not whether a command was entered.
        abortOnErrorCheckBox.setEnabled(preRow.enabledCheckBox.isSelected());
        beforeSnapshotStartRow.enable(snapshotScriptsAvailable);
        afterSnapshotStartRow.enable(snapshotScriptsAvailable);
        afterSnapshotCloseRow.enable(snapshotScriptsAvailable);
        postRow.enable(true);
    }

    @Override
    protected void saveContentsToUiModel() {
        // All five scripts are written as present, unticked and snapshot rows included, so the
        // saved model always holds every entry with its current text.
        ScriptTaskModel backup = new ScriptTaskModel(
                Optional.of(new PreScriptModel(preRow.enabledCheckBox.isSelected(), preRow.command(),
                        abortOnErrorCheckBox.isSelected())),
                Optional.of(beforeSnapshotStartRow.toModel()),
                Optional.of(afterSnapshotStartRow.toModel()),
                Optional.of(afterSnapshotCloseRow.toModel()),
                Optional.of(postRow.toModel()));
        // The directory path goes back as show read it, possibly null.
        scriptUiModel.setScriptModel(new ScriptsModel(Optional.of(backup), scriptDirectoryPath));
    }

    /**
     * An enabled script needs a command.
     */
    @Override
    protected void validateUiModel() throws ValidationException {
        // Stops at the first failure in rows() order; for example, a ticked pre row with command "
        // " trims to "" and is reported. A ticked snapshot row is checked even while greyed out.
        for (ScriptRow row : rows()) {
            if (row.enabledCheckBox.isSelected() && row.command().isEmpty()) {
                // Queued on the UI thread, so the focus moves to the empty field after the current
                // event has finished.
                SwingUtilities.invokeLater(row.commandField::requestFocusInWindow);
                // The row's checkbox label names the script in the message.
                throw new ValidationException(strRes.getString("ui.scripts.invalid.title"),
                        strRes.format("ui.scripts.invalid.no.command", row.enabledCheckBox.getText()));
            }
        }
    }

    /**
     * Lets the user pick a script file. When the service names a script directory, the chooser
     * is restricted to it, since the service only runs scripts from there.
     */
    private void browse(JTextField commandField) {
        // A null or empty path gives an unrestricted chooser.
        JFileChooser chooser = Strings.isNullOrEmpty(scriptDirectoryPath)
                ? fileChooserFactory.createFileChooser()
                : fileChooserFactory.createRestrictedFileChooser(scriptDirectoryPath);
        String title = strRes.getString("ui.scripts.browse.title");
        chooser.setDialogTitle(title);
        chooser.setApproveButtonText(title);
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        // Only an approved choice with a file changes the field, and it replaces the whole command
        // text, arguments included; cancelling leaves the command unchanged.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
            String path = chooser.getSelectedFile().getAbsolutePath();
            // A path with spaces is quoted so that it stays one command word.
            commandField.setText(path.contains(" ") ? "\"" + path + "\"" : path);
        }
    }

    /**
     * The controls of one script.
     */
    private final class ScriptRow {
        private final JCheckBox enabledCheckBox;
        /**
         * Thirty columns sets only the preferred width; the "growx" given in addTo lets the field
         * stretch.
         */
        private final JTextField commandField = new JTextField(30);
        private final JButton browseButton;

        ScriptRow(String labelKey) {
            enabledCheckBox = new JCheckBox(strRes.getString(labelKey));
            browseButton = new JButton(strRes.getString("ui.text.browse"));
            // Each row's button writes into that row's own command field.
            browseButton.addActionListener(e -> browse(commandField));
        }

        void addTo(SectionPanel panel) {
            panel.add(enabledCheckBox);
            panel.add(commandField, "growx");
            panel.add(browseButton, "wrap");
        }

        /**
         * An absent script shows unticked with an empty command.
         */
        void show(Optional<SimpleScriptModel> script) {
            show(script.map(SimpleScriptModel::isEnabled).orElse(false), script.map(SimpleScriptModel::getCommand).orElse(""));
        }

        void show(boolean enabled, String command) {
            enabledCheckBox.setSelected(enabled);
            // A null command is shown as empty text.
            commandField.setText(Strings.nullToEmpty(command));
        }

        /**
         * The field and the button are editable only when the row is available and ticked; for
         * example, a ticked snapshot row with snapshots off is fully greyed out but keeps its tick
         * and text.
         */
        void enable(boolean available) {
            enabledCheckBox.setEnabled(available);
            boolean editable = available && enabledCheckBox.isSelected();
            commandField.setEnabled(editable);
            browseButton.setEnabled(editable);
        }

        String command() {
            // The command is trimmed, so blank text counts as no command in validation and is
            // saved without surrounding spaces.
            return commandField.getText().trim();
        }

        SimpleScriptModel toModel() {
            return new SimpleScriptModel(enabledCheckBox.isSelected(), command());
        }
    }

    /**
     * Each createPanel call builds a new page around the same shared model.
     */
    public static synchronized OptionPanelFactory getFactory(AsyncRequestService asyncRequestService, StringResource strRes,
                                                             ScriptUiModel scriptUiModel, FileChooserFactory fileChooserFactory,
                                                             AdvancedPageUiModel advancedPageUiModel) {
        // The page title is resolved once, when the factory is made, not each time a page is
        // built.
        return new AbstractOptionPageFactory(OptionPageId.BACKUP_SCRIPTS_PAGE, strRes.getString("ui.scripts.page.title")) {
            @Override
            public ScriptsPage createPanel() {
                return new ScriptsPage(asyncRequestService, strRes, scriptUiModel, fileChooserFactory, advancedPageUiModel);
            }
        };
    }
}
