package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.archiving.ArchiveAction;
import com.jalvelio.ui.archiving.ArchiveLicenceChangeEvent;
import com.jalvelio.ui.backup.size.SizeAction;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.insight.InsightScanAction;
import com.jalvelio.ui.insight.InsightScanActionChangeEvent;
import com.jalvelio.ui.insight.InsightUiUtils;
import com.jalvelio.ui.instantdata.InstantDataAction;
import com.jalvelio.ui.instantdata.InstantDataSettingsChangeEvent;
import com.jalvelio.ui.log.SummaryAction;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.sun.jna.Platform;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Installs the toolbar buttons and listens to events to make certain buttons
 * visible or invisible. It enables and disables the instant data button too.
 */
@Component
class ToolBar extends JToolBar {

	private final Font textFont;
	private final JButton summaryButton;

    private final JButton archiveButton;
    private final JToolBar.Separator archiveSeparator;

    private final StringResource strRes;

    private final JButton insightScanButton;
    private final JToolBar.Separator insightSeparator;

    private JButton instantDataButton;

	@Autowired
	ToolBar(UiImages uiImages, UiStyles uiStyles, StringResource strRes, EventBus eventBus,
			BackupAction backupAction, SizeAction calcAction,
            ArchiveAction archiveAction,
            RestoreAction restoreAction, InstantDataAction instantDataAction,
			OptionsAction optionsAction,
			ScheduleBackupAction schedAction, SummaryAction summaryAction, InsightScanAction iScanAction) {

        this.strRes = strRes;

        this.setFloatable(false);
        this.setOpaque(false);
        this.setRequestFocusEnabled(false);

        // listen to change events
		eventBus.register(this);

		textFont = uiStyles.getToolbarButtonFont();

		addToolbarStart(this);

		// Backup Button
        configureToolBarButton(this.add(backupAction))
                .setHideActionText(false);

		// Calculate button
		configureToolBarButton(setupButton(calcAction, "", strRes.getString("ui.size"), strRes.getString("ui.size.tooltip"),
				uiImages.getIcon(UiImage.CALCULATE_TB), uiImages.getGrayIcon(UiImage.CALCULATE_TB)));

		this.addSeparator();

		// Restore dialog
        restoreAction.putValue("button", configureToolBarButton(setupButton(restoreAction, "", strRes.getString("ui.restore"), strRes.getString("ui.restore.tooltip"),
                uiImages.getIcon(UiImage.RESTORE_TB), null)));

        // The instant data button exists only on Windows, so instantDataButton stays null
        // elsewhere and every later use must check for null.
        if (Platform.isWindows()) {
            // Instant data button
            instantDataButton = configureToolBarButton(this.add(instantDataAction));
            instantDataButton.setVisible(true);
            instantDataButton.setHideActionText(false);
        }

		this.addSeparator();

		// Options button
        configureToolBarButton(setupButton(optionsAction, "", strRes.getString("ui.options"), strRes.getString("ui.options.tooltip"),
				uiImages.getIcon(UiImage.OPTIONS_TB), null));

		// Backup schedule button
        configureToolBarButton(setupButton(schedAction, "", strRes.getString("ui.schedule"), strRes.getString("ui.schedule.tooltip"),
                uiImages.getIcon(UiImage.SCHEDULE_TB), null));

        this.addSeparator();

        // Archive button
        archiveButton = configureToolBarButton(this.add(archiveAction));
        archiveButton.setVisible(false);
        archiveButton.setHideActionText(false);

        // A null orientation lets the separator follow the toolbar's own orientation. It starts
        // hidden, in step with the archive button, until a licence event shows both.
        JToolBar.Separator separator = new JToolBar.Separator(null);
        separator.setVisible(false);
        this.add(separator);
        archiveSeparator = separator;

        // Insight Scan button
        insightScanButton = configureToolBarButton(this.add(iScanAction));
        insightScanButton.setVisible(false);
        insightScanButton.setHideActionText(false);

        // This separator starts hidden together with the Insight Scan button, and the Insight
        // licence handler switches the two as a pair.
        separator = new JToolBar.Separator(null);
        separator.setVisible(false);
        this.add(separator);
        insightSeparator = separator;

        // The summary button is added last, so it sits at the end of the toolbar after the
        // optional archive and Insight groups.
        summaryButton = configureToolBarButton(summaryButton(uiImages, summaryAction));
	}

	/**
	 * Setup Summary button for the toolbar.
	 * 
	 * @return the button
	 */
	private JButton summaryButton(UiImages uiImages, SummaryAction summaryAction) {
		JButton button = this.add(summaryAction);
		// This keeps the button's selected state in line with the action's SELECTED_KEY. The cast
		// assumes the new value is a Boolean; a null value would fail when unboxed.
		summaryAction.addPropertyChangeListener(evt -> {
            if (Objects.equals(Action.SELECTED_KEY, evt.getPropertyName())) {
                boolean selected = (Boolean)evt.getNewValue();
                button.setSelected(selected);
            }
        });
		// The listener only catches later changes, so the current state is copied once here.
		button.setSelected(summaryAction.isSelected());
        button.setIcon(uiImages.getIcon(UiImage.LOG_SUMMARY_DISABLED_TB));
        button.setSelectedIcon(uiImages.getIcon(UiImage.LOG_SUMMARY_TB));
		// The button starts hidden; setSummaryVisible is the only shown way to reveal it.
		button.setVisible(false);
		return button;
	}

	/**
	 * Adds a button for the given action and sets its command, text, tooltip
	 * and icons.
	 * 
	 * @return the button
	 */
    private JButton setupButton(final AbstractAction action,
                                final String actionCommand,
                                final String label,
                                final String toolTip,
                                final Icon iconImg,
                                final Icon grayImg) {
        // The action is added first, and the text, tooltip and icons set after it replace the
        // values the action supplied. A null grayImg leaves no explicit disabled icon.
        final JButton button = this.add(action);
        button.setActionCommand(actionCommand);
        button.setText(label);
        button.setToolTipText(toolTip);
        button.setIcon(iconImg);
        button.setDisabledIcon(grayImg);
        return button;
    }

	/**
	 * The visibility of the log-viewer
	 * 
	 * @param visible boolean flag
	 */
	void setSummaryVisible(boolean visible) {
		summaryButton.setVisible(visible);
	}

	/**
	 * Adds a "handle" to the start of the toolbar.
	 * 
	 * @param toolBar to add the handle to
	 */
	private void addToolbarStart(final JToolBar toolBar) {
		JPanel tbStart = new JPanel(new BorderLayout(0, 0)) {
			@Override
			public void paintComponent(Graphics g) {
				Graphics2D g2d = (Graphics2D)g;
				// The gradient runs from a lighter to a darker toolbar background across the width
				// less 5 pixels, repeating (cyclic) beyond that. For a 7-pixel panel it covers 2
				// pixels.
				GradientPaint gradient = new GradientPaint(0, 0, toolBar.getBackground().brighter(), this.getWidth() - 5, 0, toolBar.getBackground().darker(), true);
				g2d.setPaint(gradient);
				// The rightmost 3 pixels stay unpainted, so a 7-pixel handle draws a 4-pixel strip
				// with a gap before the first button.
				g.fillRect(0, 0, this.getWidth() - 3, this.getHeight());
			}
		};

		// Width 7 fixes the handle's width; height 0 lets the toolbar layout decide the height.
		tbStart.setPreferredSize(new Dimension(7, 0));
		tbStart.setOpaque(true);
		toolBar.add(tbStart);
	}

	/**
	 * Utility method to configure the UI-settings of the ribbon-bar in terms of
	 * font, opaqueness, margin, etc.
	 *
     * @param button to configure and return
	 */
    private JButton configureToolBarButton(final JButton button) {
        // Mnemonic 0 removes any keyboard mnemonic the action would otherwise install.
        button.setMnemonic(0);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setOpaque(false);
        button.setFocusPainted(false);
        button.setFont(textFont);
        final LookAndFeel laf = UIManager.getLookAndFeel();
        // The tighter 2-pixel margins apply only when the look-and-feel name contains "Windows",
        // so other look-and-feels keep their default margins.
        if (laf.getName().contains("Windows")) {
            button.setMargin(new Insets(2, 2, 2, 2));
        }
        return button;
    }

    /**
     * Listen to events on the archive-licence, so that the archiving button
     * can be made visible or invisible
     * 
     * @param event archive event
     */
	@Subscribe
    private void handleArchiveLicenceChanged(final ArchiveLicenceChangeEvent event) {
        // The button and its separator share one licence flag, so they always show or hide
        // together.
        archiveButton.setVisible(event.isLicensed());
        archiveSeparator.setVisible(event.isLicensed());
    }

    /**
     * Listen to events on the insight-licence, so that the Insight Scan
     * button can be made visible or invisible
     * 
     * @param event insight event
     */
	@Subscribe
    private void handleInsightLicenceChanged(final InsightScanActionChangeEvent event) {
        InsightUiUtils.handleComponentChange(event, insightScanButton, insightSeparator, strRes);
    }

	/**
	 * The handler runs on every platform, but the button exists only on Windows, so the null check
	 * is needed.
	 */
	@Subscribe
	private void handleInstantDataLicenceChanged(final InstantDataSettingsChangeEvent event) {
		if (instantDataButton != null) {
			instantDataButton.setEnabled(event.isEnable());
			// When the event carries no tooltip, the default instant data tooltip is restored
			// instead of leaving the last custom one.
			String tooltip = event.getTooltip().orElseGet(() -> strRes.getString("ui.instant.data.tooltip"));
			instantDataButton.setToolTipText(tooltip);
		}
	}
}
