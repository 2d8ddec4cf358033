/*
 * Swing content of the size dialog: four status labels, a scanned-item list, and Cancel and OK
 * buttons. It receives progress and results from the controller on the event thread. setParentView
 * resets the labels and the dialog, opened starts the task, and cancelled, done and error each end
 * in finished(). Closing before the task ends only requests cancellation and marks a pending
 * close, so the dialog is disposed once a final result arrives. After that, the OK button or
 * closing disposes it immediately.
 */
package com.jalvelio.ui.backup.size;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.format.ElapsedTimeFormatter;
import com.jalvelio.dto.tasks.ScanItemInfo;
import com.jalvelio.dto.tasks.SizeCalcMountProgress;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.dialog.UiDialogView;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SizeUiPanel implements SizeUiView, UiDialogContentView {
	/**
	 * Not final, because the controller's constructor supplies it through setController after this
	 * panel is built.
	 */
	private SizeUiController controller;
	private final UiPreconditions uiPreconditions;
	private final StringResource strRes;
	private final SizeUiItemView fileList;
	private final ByteSizeFormatter byteSizeFormatter;
	private final ElapsedTimeFormatter elapsedTimeFormatter;

	private final JPanel content;
	private final JLabel topStat;
	private final JLabel topMidStat;
	private final JLabel botMidStat;
	private final JLabel botStat;
	private final JButton okButton;
	private final JButton cancelButton;
	/**
	 * True once a final result (done, error or cancelled) has been shown; opened clears it.
	 */
	private boolean finished;
	/**
	 * Set when the user closes before the task finishes; finished() then disposes the dialog
	 * instead of showing OK.
	 */
	private boolean closePending;
	/**
	 * Empty until setParentView supplies the dialog; every dialog change is skipped while it is
	 * empty.
	 */
	private Optional<UiDialogView> parentView = Optional.empty();

	@Autowired
	SizeUiPanel(UiPreconditions uiPreconditions, StringResource strRes, SizeUiItemView fileList,
			ByteSizeFormatter byteSizeFormatter, ElapsedTimeFormatter elapsedTimeFormatter
	) {
		this.uiPreconditions = uiPreconditions;
		this.strRes = strRes;
		this.fileList = fileList;
		this.byteSizeFormatter = byteSizeFormatter;
		this.elapsedTimeFormatter = elapsedTimeFormatter;

		// The panel starts with an empty item list, and close clears it again so a reopened dialog
		// shows no stale items.
		fileList.clear();

		topStat = new JLabel();
		topMidStat = new JLabel();
		botMidStat = new JLabel();
		botStat = new JLabel();

		// Content:
		content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Footer:
		cancelButton = new JButton(strRes.getString("ui.backup.size.cancel"));
		// Disables the button immediately, while the dialog stays open until the task reports its
		// end.
		cancelButton.addActionListener(ae -> {
			switchButtonToCancelling();
			controller.cancelTask();
		});

		okButton = new JButton(strRes.getString("ui.backup.size.ok"));
		// OK is visible only after finished(), so closing here disposes the dialog.
		okButton.addActionListener(ae -> closing());

		JPanel p = new JPanel();
		p.add(cancelButton);
		p.add(okButton);
		content.add(p, BorderLayout.SOUTH);

		// Header:
		JPanel main = new JPanel();
		// One column, with the four labels stacked and no gap between rows.
		main.setLayout(new MigLayout("insets 0, wrap 1", "[fill]", "[fill]0"));
		main.add(topStat);
		main.add(topMidStat);
		main.add(botMidStat);
		main.add(botStat);

		content.add(main, BorderLayout.NORTH);

		// Contents:
		p = new JPanel(new MigLayout("insets 0,fill,align center", "[fill]", "[grow 0][fill]"));
		p.add(new JLabel(strRes.getString("ui.backup.size.info")), "wrap");
		p.add(fileList.getUI());
		content.add(p, BorderLayout.CENTER);
	}

	@Override
	public JPanel getUI() {
		return this.content;
	}

	private void reset() {
		// Returns the dialog to its busy state: modal, with the busy title and Cancel as the
		// default button.
		parentView.ifPresent(view -> {
			view.setModal(true);
			view.setResizable(true);
			view.setTitle(strRes.getString("ui.backup.size.busy.title"));
			view.setDefaultButton(cancelButton);
			view.pack();
		});
		topStat.setText(strRes.getString("ui.backup.size.collecting"));
		topMidStat.setText(strRes.getString("ui.backup.size.waiting"));
		botMidStat.setText("");
		botStat.setText("");

		// Cancel is shown and enabled and OK is hidden until finished() swaps them.
		cancelButton.setVisible(true);
		cancelButton.setEnabled(true);
		okButton.setVisible(false);
	}

	@Override
	public void setParentView(UiDialogView view) {
		// A null view is accepted and leaves the panel without a dialog.
		this.parentView = Optional.ofNullable(view);
		reset();
	}

	@Override
	public void opened() {
		uiPreconditions.checkUiThread();
		cancelButton.grabFocus();
		// Reset on each opening so the previous run's state does not carry over; controller.start
		// throws if an earlier task is still running.
		finished = false;
		closePending = false;
		controller.start();
	}

	@Override
	public void closing() {
		uiPreconditions.checkUiThread();

		// Before the task ends, closing only cancels; finished() disposes the dialog when the
		// result arrives.
		if (finished) {
			close();
		} else {
			closePending = true;
			switchButtonToCancelling();
			controller.cancelTask();
		}
	}

	@Override
	public void setController(SizeUiController controller) {
		this.controller = controller;
	}

	@Override
	public void cancelled(boolean isVssSelection) {
		uiPreconditions.checkUiThread();
		topStat.setText(strRes.getString("ui.backup.size.stopped"));
		clearMidTextMessage(isVssSelection);
		finished();
	}

	private void clearMidTextMessage(boolean isVssSelection) {
		topMidStat.invalidate();
		String labelText = topMidStat.getText();
		String scanningText = getScanningText(isVssSelection);

		// Removes only the first occurrence of the scanning text, leaving the last counts and
		// paths visible; the text is quoted so it matches literally.
		if (labelText.contains(scanningText))
			topMidStat.setText(labelText.replaceFirst(Pattern.quote(scanningText), ""));

		topMidStat.repaint();
	}

	@Override
	public void queued() {
		uiPreconditions.checkUiThread();
		topMidStat.setText(strRes.getString("ui.backup.size.queued"));
	}

	@Override
	public void processing(List<SizeCalcMountProgress> mounts, boolean isVssSelection) {
		uiPreconditions.checkUiThread();
		// Files include links, and only mounts that are still ACTIVE contribute their last path,
		// sorted for a stable display.
		List<String> paths = Lists.newArrayList();
		int files = 0, folders = 0;
		long size = 0;

		for (SizeCalcMountProgress entry : mounts) {
			size += entry.getTotalSize();
			files += entry.getItemCount();
			files += entry.getLinkCount();
			folders += entry.getNodeCount();

			// Counts come from every mount, but paths only from ACTIVE ones.
			if (entry.getStatus() != TaskStatusType.ACTIVE)
				continue;

			String p = entry.getLastPath();
			if (p != null)
				paths.add(p);
		}
		Collections.sort(paths);
		NumberFormat numberFormat = NumberFormat.getInstance();

		// HTML with a two-row table of file and folder counts, then the scanning text, then one
		// non-wrapping row per path; paths [a, b] become two rows, a then b.
		String text = "<html><table cellpadding=\"0\"><tr><td>"
				+ strRes.getString("ui.backup.size.selected.files") + "</td><td>"
				+ numberFormat.format(files) + "; " + byteSizeFormatter.format(size)
				+ "</tr><tr><td>" + strRes.getString("ui.backup.size.selected.folders")
				+ "</td><td>" + numberFormat.format(folders)
				+ "</tr></table>" + getScanningText(isVssSelection)
				+ "<table cellpadding=\"0\"><tr><td><span style=\"white-space: nowrap;\">" + Joiner.on("</span></td></tr><tr><td><span style=\"white-space: nowrap;\">").join(paths) + "</span></td></tr></table></html>";

		topMidStat.setText(text);
	}

	private String getScanningText(boolean isVssSelection) {
		return isVssSelection
				? strRes.getString("ui.backup.size.vss")
				: strRes.getString("ui.backup.size.scanning");
	}

	@Override
	public void done(long milliseconds, long totalSize, long fileCount, long dirCount, SelectionModel selectionModel, List<ScanItemInfo> items) {
		uiPreconditions.checkUiThread();
		parentView.ifPresent(view -> view.setTitle(strRes.getString("ui.backup.size.done.title")));

		// Truncated to whole seconds, so 2999 ms shows as 2 seconds.
		int seconds = (int)(milliseconds / 1000);
		NumberFormat numberFormat = NumberFormat.getInstance();

		topStat.setText(strRes.getString("ui.backup.size.selected.total")
				+ " "
				+ BytesToSize.format(totalSize));
		topMidStat.setText(strRes.getString("ui.backup.size.selected.files")
				+ " "
				+ numberFormat.format(fileCount));
		botMidStat.setText(strRes.getString("ui.backup.size.selected.folders")
				+ " "
				+ numberFormat.format(dirCount));
		botStat.setText(strRes.getString("ui.backup.size.time")
				+ " "
				+ elapsedTimeFormatter.format(seconds));

		fileList.setItems(selectionModel, items);
		finished();
	}

	@Override
	public void error(String message, boolean isVssSelection) {
		uiPreconditions.checkUiThread();
		topStat.setText(strRes.getString("ui.backup.size.error") + ": " + message);
		clearMidTextMessage(isVssSelection);
		finished();
	}

	private void switchButtonToCancelling() {
		// Only disables Cancel; it stays visible until finished() swaps in OK.
		cancelButton.setEnabled(false);
	}

	private void finished() {
		// Either disposes the dialog when the user has already asked to close, or switches to the
		// OK button.
		finished = true;
		if (closePending)
			close();
		else
			switchButtonToOk();
	}

	private void close() {
		// Clears the item list before disposing, so the next opening starts empty.
		fileList.clear();
		parentView.ifPresent(UiDialogView::dispose);
	}

	private void switchButtonToOk() {
		parentView.ifPresent(view -> view.setDefaultButton(okButton));
		okButton.setVisible(true);
		cancelButton.setVisible(false);
		// Focus moves to OK only if it was on the now hidden Cancel button.
		if (cancelButton.hasFocus())
			okButton.grabFocus();
	}
}
