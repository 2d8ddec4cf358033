/*
 * Swing view for restore source preparation progress: a title label, a progress bar and an info
 * label, centred on a white panel. The controller's base class drives it through started, progress
 * and completed. The failure-type callbacks leave the display as it was.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.dto.tasks.RestoreSourcePreparationProgress;
import com.jalvelio.dto.tasks.RestoreSourcePreparationSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskProgress;
import com.jalvelio.ui.components.ComponentFactory;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.base.Strings;
import com.google.common.math.LongMath;

import java.awt.Color;
import java.math.RoundingMode;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestoreSourcePreparationUiPanel implements RestoreSourcePreparationUiView {

	private final JPanel root;
	private final JLabel progressTitle = new JLabel();
	private final JProgressBar progressBar;
	private final JLabel progressInfo;

	@Autowired
	public RestoreSourcePreparationUiPanel(ComponentFactory componentFactory, UiStyles uiStyles) {
		this.progressBar = componentFactory.progressBar(uiStyles.getWizard().getProgressBarStyle());
		this.progressInfo = new JLabel();
		
		// A minimum column width of 300 keeps the bar from collapsing when the labels are short.
		JPanel progressPanel = new JPanel(new MigLayout("fillx", "[300::]"));
		progressPanel.add(progressTitle, "growx, wrap");
		progressPanel.add(progressBar, "growx, wrap");
		progressPanel.add(progressInfo, "growx, wrap");
		progressPanel.setOpaque(false);

		// A single centred column whose row is aligned at one third of the height, placing the
		// progress block in the upper part of the panel.
		JPanel rootPanel = new JPanel(new MigLayout("fill", "[center]", "[align 33%]"));
		rootPanel.setOpaque(true);
		rootPanel.setBackground(Color.WHITE);
		rootPanel.add(progressPanel);
		this.root = rootPanel;
		clear();
	}

	/**
	 * Labels are set to a single space rather than empty text, so they keep their height and the
	 * layout does not jump when text arrives.
	 */
	private void clear() {
		progressTitle.setText(" ");
		progressBar.setMinimum(0);
		progressBar.setValue(0);
		progressBar.setMaximum(100);
		progressBar.setIndeterminate(true);
		progressInfo.setText(" ");
	}

	@Override
	public void started(String taskId) {
		clear();
	}

	@Override
	public void progress(String taskId, RestoreSourcePreparationProgress progress) {
		TaskProgress taskProgress = progress.getProgress();
		progressTitle.setText(Strings.isNullOrEmpty(progress.getStatusString()) ? " " : progress.getStatusString());
		progressInfo.setText(Strings.isNullOrEmpty(taskProgress.getMessage()) ? " " : taskProgress.getMessage());
		// Shows a percentage only when minimum is strictly below maximum. Otherwise the bar stays
		// indeterminate, which also avoids dividing by a zero range.
		if (taskProgress.getMinimum() <= taskProgress.getMaximum()
				&& taskProgress.getMinimum() != taskProgress.getMaximum()) {
			long position = taskProgress.getPosition();
			long range = taskProgress.getMaximum() - taskProgress.getMinimum();
			// Example: position 1 with range 3 gives 100 divided by 3, floored to 33.
			int percentage = (int) LongMath.divide(100 * position, range, RoundingMode.FLOOR);
			progressBar.setMinimum(0);
			progressBar.setValue(percentage);
			progressBar.setMaximum(100);
			progressBar.setIndeterminate(false);
		} else {
			progressBar.setMinimum(0);
			progressBar.setMaximum(0);
			progressBar.setIndeterminate(true);
		}
	}

	@Override
	public void completed(String taskId, RestoreSourcePreparationSuccess success) {
		// Clears the texts and fills the bar to 100.
		progressTitle.setText(" ");
		progressBar.setMinimum(0);
		progressBar.setValue(100);
		progressBar.setMaximum(100);
		progressInfo.setText(" ");
	}

	/**
	 * Failure outcomes leave the last progress shown.
	 */
	@Override
	public void failed(String taskId, TaskErrorResult failure) {
	}

	@Override
	public void cancelled(String taskId) {
	}

	@Override
	public void responseFailed(String message) {
	}

	@Override
	public void missing(String taskId) {
	}

	@Override
	public JComponent getUI() {
		return root;
	}
}
