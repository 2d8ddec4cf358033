/*
 * Builds a Swing progress panel showing copied size, speed, a status line, progress bars, a
 * throttle limit link and action buttons. The constructor creates the throttle link and the hidden
 * "more details" panel, so sizeText, speedLabelText, showThrottleLink and showExpandPanel work
 * before the layout exists. getPanel builds the rest once through create. setStatus, reset, the
 * update methods and addProgressBar touch labels or panels made there, so they need getPanel to
 * have been called first. Expand and throttle clicks toggle shared state and repack the enclosing
 * window. updateThrottle chooses which limit to show and keeps ThrottleUi in step.
 */
package com.jalvelio.ui.progress;

import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.LongUnit;
import com.jalvelio.dto.throttle.Throttle;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.components.ComponentFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.throttle.ThrottleUi;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.OptionalLong;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * UI panel for instantiation of progress components
 * 
 */
public class ProgressUiPanel {

	/**
	 * Shared by every HyperLinkMouseListener, which shows it while the mouse is over a link label.
	 */
	private static final Cursor CURSOR_HAND = new Cursor(Cursor.HAND_CURSOR);
	
	/**
	 * A single space rather than an empty string, so a blank JLabel keeps one line of text height
	 * and the layout does not jump when text arrives.
	 */
	private static final String EMPTY_LABEL_TEXT = " ";
	
	/**
	 * Null when the three-argument constructor is used, because that constructor passes null down
	 * the chain.
	 */
	private final ByteSpeedFormatter limitSpeedFormatter;
	
	/**
	 * Holds the four hidden bars made by createProgressBars, plus any appended later by
	 * addProgressBar.
	 */
	private final List<MountProgressUI> progressBars = new LinkedList<>();

	private final ThrottleUi throttleUi;
	private final StringResource strRes;
	private final UiStyles uiStyles;
	private final UiImages uiImages;
	/**
	 * Components that are visible only while expanded is true; create, expandLinkClick and reset
	 * switch them all together.
	 */
	private final ArrayList<JComponent> expandedComponents = Lists.newArrayList();
	
	private final String moreDetailsTooltip;

	/**
	 * Built lazily by getPanel and then reused, so create runs at most once.
	 */
	private JPanel main;
	//the size of data copied
	private JLabel size;
	//"MB" or "GB" or "Bytes"
	private JLabel sizeUnit;
	private JLabel speed;
	private JLabel speedUnit;
	private JLabel status;
	//"Set limit..."
	private JLabel lblChangeThrottle;
	//"Limited to x MB/s"
	private JLabel lblLimit;
	private JPanel progressPanel;
	private JButton logsButton;
	private JButton okButton;
	private JButton hideButton;
	private JButton cancelButton;
	private MouseListener throttleLinkMouseListener;
	private MouseListener moreDetailsMouseListener;
	//"Set limit" or "Change"
	private String strChangeLimit;
	private JLabel lblProcessing;
	private JLabel lblMoreDetails;
	private JLabel lblMoreDetailsArrow;
	/**
	 * Starts true. showExpandPanel makes it false so details begin collapsed, and reset derives it
	 * from whether the expand panel is shown.
	 */
	private boolean expanded = true;
	private MountProgressUI mountProgressUI;
	private JPanel expandPanel;
	private JPanel throttleLink;
	private JLabel sizeLabel;
	private JLabel speedLabel;
	/**
	 * Mirrors whether moreDetailsMouseListener is attached, so setMoreDetailsLinkEnabled adds or
	 * removes it only on a real change and never twice.
	 */
	private boolean moreDetailsEnabled = false;

	/**
	 * Read only by createButtons, so it must be set before the first getPanel call to change the
	 * buttons.
	 */
	private boolean remote = false;

	private JPanel sizePanel;

	private JPanel speedPanel;

	/**
	 * Creates its own ThrottleUi from the same formatter used for the "limited to" text.
	 */
	public ProgressUiPanel(StringResource strRes,
			UiStyles uiStyles, 
			ByteSpeedFormatter limitSpeedFormatter, 
			UiImages uiImages) {
		this(strRes, uiStyles, limitSpeedFormatter, uiImages,
				new ThrottleUi(limitSpeedFormatter, strRes));
	}
	
	public ProgressUiPanel(StringResource strRes,
			UiStyles uiStyles,
			UiImages uiImages) {
		this(strRes, uiStyles, null, uiImages);
	}
	
	/**
	 * Builds the parts that must exist before create: the size and speed captions, the throttle
	 * link and the expand panel. The expand panel starts hidden until showExpandPanel.
	 */
	public ProgressUiPanel(StringResource strRes,
			UiStyles uiStyles, 
			ByteSpeedFormatter limitSpeedFormatter, 
			UiImages uiImages,
			ThrottleUi throttleUi) {
		this.strRes = strRes;
		this.uiStyles = uiStyles;
		this.limitSpeedFormatter = limitSpeedFormatter;
		this.uiImages = uiImages;
		this.throttleUi = throttleUi;
		sizeLabel = createBlockLabel(UiText.resource("ui.progressuipanel.size").toText(strRes));
		speedLabel = createBlockLabel(UiText.resource("ui.progressuipanel.speed").toText(strRes));
		throttleLink = createThrottleLink();
		expandPanel = new JPanel(new MigLayout("fill, ins 0, hidemode 3"));
		expandPanel.add(createExpandLink(), "span, grow");
		expandPanel.add(new JSeparator(), "newline, span, growx");
		expandPanel.setVisible(false);
		// Any throttle UI event repacks the window, so the side throttle panel can grow or shrink
		// it.
		throttleUi.addThrottleEventListener(this::pack);
		moreDetailsTooltip = strRes.getString("ui.progressuipanel.more.details.tooltip");
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
	public JLabel getStatus() {
		return status;
	}
	
	/**
	 * INFO uses black and ERROR uses the warning colour; any other level keeps the current colour
	 * and changes only the text.
	 */
	void setStatus(String status, StatusLevel statusLevel) {
		switch (statusLevel) {
		case INFO:
			lblProcessing.setForeground(Color.black);
			break;
		case ERROR:
			lblProcessing.setForeground(uiStyles.getWarningForeground());
			break;
		default:
			break;
		}
		lblProcessing.setText(status);
	}
	
	public JButton getLogsButton() {
		return logsButton;
	}
	
	MountProgressUI getMountProgressUI() {
		return mountProgressUI;
	}

	public ProgressUiPanel showThrottleLink() {
		throttleLink.setVisible(true);
		return this;
	}
	
	/**
	 * If called before getPanel, create applies expanded=false, so the status line and extra bars
	 * start hidden.
	 */
	public ProgressUiPanel showExpandPanel() {
		expanded = false;
		expandPanel.setVisible(true);
		return this;
	}
	
	public ProgressUiPanel sizeText(UiText text) {
		sizeLabel.setText(text.toText(strRes));
		return this;
	}

	public ProgressUiPanel speedLabelText(UiText text) {
		speedLabel.setText(text.toText(strRes));
		return this;
	}
	
	private JPanel createProcessingSection() {
		JPanel p = new JPanel(new MigLayout("insets 0, fillx"));
		lblProcessing = new JLabel(EMPTY_LABEL_TEXT);
		Font font = uiStyles.getProgressLargestFont().deriveFont(Font.BOLD);
		lblProcessing.setFont(font);
		logsButton = new JButton();
		logsButton.setIcon(uiImages.warn());
		//push warning icon to east
		JPanel inner = new JPanel(new MigLayout("fillx"));
		inner.add(lblProcessing, "ax 54%, wrap");
		p.add(inner, "growx, center");
		// Docked east at a fixed 32x32; hidemode 3 means hiding the button frees its space.
		p.add(logsButton, "east, w 32:32:32, h 32:32:32, ay top, hidemode 3");
		return p;
	}
	
	/**
	 * Lays out, top to bottom: the processing line, size and speed blocks, the throttle link, one
	 * overall bar, the expand link, the status line, per-item bars, the subclass hook and the
	 * buttons. ThrottleUi's panel goes in a second column to the right.
	 */
	private JPanel create() {
		JPanel mainPanel = new JPanel(new MigLayout("fillx, insets 10"));
		Color blockColor = Color.RED.darker();
		// Value labels use scale 1.0 and unit labels 0.7, both doubled by factor 2 in
		// createSizeLabel.
		size = createSizeLabel("0.0", 2, blockColor, 1.0f);
		sizeUnit = createSizeLabel("MB", 2, blockColor, 0.7f);
		speed = createSizeLabel("0.0", 2, blockColor, 1.0f);
		speedUnit = createSizeLabel("KB/s", 2, blockColor, 0.7f);
		sizePanel = createBlock(sizeLabel, size, sizeUnit);
		speedPanel = createBlock(speedLabel, speed, speedUnit);

		JPanel blocks = new JPanel(new MigLayout("ins 0, fillx, hidemode 3"));
		JPanel processingSection = createProcessingSection();
		blocks.add(processingSection, "span 2, ax center, growx, wrap");
		blocks.add(sizePanel, "width null:280:280");
		blocks.add(speedPanel, "width null:232:232, gapy 0, ax right, wrap");
		
		//add the throttle panel at the top right of the popup under the speed block
		blocks.add(throttleLink, "skip 1, al right, gapleft 16, gapright 8, w null:200:200, wrap, hidemode 0");
			
		// Single overall bar, given a blank label and progress 1 of 1 until reset or an update
		// changes it.
		mountProgressUI = new MountProgressUI(new ComponentFactory(strRes), uiStyles.getCenterTextProgress());
		mountProgressUI.setProgress(" ", 1, 1);
		blocks.add(mountProgressUI.getUI(), "span, grow, wrap");
		mountProgressUI.setVisible(true);

		blocks.add(expandPanel, "span, growx, wrap, hidemode 3");
		
		status = new JLabel("0 files processed");
		Font font = status.getFont();
		Font f = new Font(font.getFontName(), Font.BOLD, font.getSize());
		status.setFont(f);
		JPanel statusPanel = new JPanel(new MigLayout("ax left,fillx, ins 0"));
		statusPanel.add(status, "ax left, gaptop 10");
		// Registered as an expanded-only component, so it hides when details are collapsed.
		expandedComponents.add(statusPanel);
		blocks.add(statusPanel, "ax left, newline 0, hidemode 3, span 2");
		
		blocks.add(createProgressBars(), "hidemode 3, growx, newline 15, span 2");

		// Hook for subclasses to insert rows between the progress bars and the buttons.
		addComponentsBeforeButtonPanel(blocks);
		
		blocks.add(createButtons(), "al right,newline, gapy 8,span 2");
		//end blocks
		
		mainPanel.add(blocks, "");
		// Runs after every expanded-only component has been registered, so they all start in the
		// same state.
		expandedComponents.forEach(c -> c.setVisible(expanded));

		//throttle panel added to the far right (column 1) of mainpanel
		mainPanel.add(throttleUi.getPanel(), "ay top,gaptop 42, cell 1 0, sy 3, hidemode 3");
		
		return mainPanel;
	}
	
	List<MountProgressUI> getProgressBars() {
		return progressBars;
	}
	
	/**
	 * Always creates four bars and hides them; callers decide which ones to show.
	 */
	private JPanel createProgressBars() {
		progressPanel = new JPanel(new MigLayout("fillx, wrap 1, gapy 4, insets 0"));
		expandedComponents.add(progressPanel);
		for (int i = 0; i < 4; i++) {
			MountProgressUI mountProgressUI = new MountProgressUI(
					new ComponentFactory(strRes), uiStyles.getLeftTextProgress());
			progressPanel.add(mountProgressUI.getUI(), "hidemode 3, growx");
			mountProgressUI.setVisible(false);
			progressBars.add(mountProgressUI);
		}
		return progressPanel;
	}
	
	/**
	 * Unlike the pre-created bars, it does not hide the new bar. progressPanel must already exist,
	 * so getPanel must have run.
	 */
	void addProgressBar() {
		MountProgressUI mountProgressUI = new MountProgressUI(
				new ComponentFactory(strRes), uiStyles.getLeftTextProgress());
		progressPanel.add(mountProgressUI.getUI(), "hidemode 3, growx");
		progressBars.add(mountProgressUI);
	}
	
	/**
	 * Receives already resolved text, not a resource key.
	 */
	private JLabel createBlockLabel(String key) {
		JLabel label = new JLabel(key);
		label.setPreferredSize(new Dimension(25, 56));
		label.setFont(uiStyles.getProgressLargerFont());
		label.setForeground(Color.GRAY);
		return label;
	}
	
	private JPanel createBlock(JLabel label, JLabel sent, JLabel unit) {
		JPanel p = new JPanel(new MigLayout("aligny center, h 56:56:56, fillx"));
		p.add(label, "gapleft 8, align left");
		p.add(sent, "align right, gapx 0");
		p.add(unit, "align left");
		p.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		return p;
	}
	
	/**
	 * Font size is the largest progress font size times size times factor. For a base of 12, a
	 * value label is 12*1.0*2 = 24 and a unit label is 12*0.7*2 = 16.8.
	 */
	private JLabel createSizeLabel(String text, int factor, Color color, float size) {
		JLabel label = new JLabel(text);
		label.setForeground(color);
		Font f = uiStyles.getProgressLargestFont();
		label.setFont(f.deriveFont(f.getStyle(), f.getSize()*size*factor));
		return label;
	}
	
	/**
	 * While the limit is profiled, the link is greyed out, explains why in a tooltip and loses its
	 * click listener.
	 */
	private void setLimitProfiled(boolean profiled) {
		lblChangeThrottle.setEnabled(!profiled);
		if (profiled) {
			lblChangeThrottle.setToolTipText(
					strRes.getString("ui.progressuipanel.throttle.profiled"));
			lblChangeThrottle.removeMouseListener(throttleLinkMouseListener);
		} else {
			lblChangeThrottle.setToolTipText(null);
			// Adds the listener only if absent, so repeated unprofiled updates do not make one
			// click toggle twice.
			if (Arrays.stream(lblChangeThrottle.getMouseListeners()).noneMatch(_l -> _l == throttleLinkMouseListener)) {
				lblChangeThrottle.addMouseListener(throttleLinkMouseListener);
			}
		}
	}
	
	/**
	 * The whole link panel stays hidden until showThrottleLink.
	 */
	private JPanel createThrottleLink() {
		JPanel p = new JPanel(new MigLayout("fill"));
		lblLimit = new JLabel(EMPTY_LABEL_TEXT);
		Font progressSmallerFont = uiStyles.getProgressSmallerFont();
		lblLimit.setFont(progressSmallerFont);
		lblLimit.setForeground(Color.GRAY);
		lblChangeThrottle = new JLabel(strRes.getString("ui.progressuipanel.set.limit"));
		lblChangeThrottle.setFont(progressSmallerFont);
		lblChangeThrottle.setForeground(uiStyles.getHyperLinkColour());
		throttleLinkMouseListener = new HyperLinkMouseListener(lblChangeThrottle) {
			@Override
			public void mouseClicked(MouseEvent e) {
				throttleLinkClick();
			}
		};
		lblChangeThrottle.addMouseListener(throttleLinkMouseListener);
		p.add(lblLimit, "ax 65%");
		p.add(lblChangeThrottle, "east");
		p.setVisible(false);
		return p;
	}
	
	void setThrottleEnabled(boolean enabled) {
		throttleUi.setEnabled(enabled);
	}

	/**
	 * The link starts disabled with an explanatory tooltip and no click listener;
	 * setMoreDetailsLinkEnabled(true) attaches one.
	 */
	private JPanel createExpandLink() {
		JPanel p = new JPanel(new MigLayout("fill"));
		Font progressSmallerFont = uiStyles.getProgressSmallerFont();
		lblMoreDetails = new JLabel(strRes.getString("ui.progressuipanel.more.details"));
		lblMoreDetailsArrow = new JLabel(uiImages.arrowDown());
		lblMoreDetails.setFont(progressSmallerFont);
		lblMoreDetails.setForeground(uiStyles.getHyperLinkColour());
		moreDetailsMouseListener = new HyperLinkMouseListener(lblMoreDetails) {
			@Override
			public void mouseClicked(MouseEvent e) {
				expandLinkClick();
			}
		};
		lblMoreDetails.setEnabled(false);
		lblMoreDetailsArrow.setEnabled(false);
		lblMoreDetails.setToolTipText(moreDetailsTooltip);
		lblMoreDetailsArrow.setToolTipText(moreDetailsTooltip);
		p.add(lblMoreDetails, "west");
		p.add(lblMoreDetailsArrow, "east, growx");
		return p;
	}

	protected void addComponentsBeforeButtonPanel(JPanel blocks) {
		//do nothing
	}

	/**
	 * Mnemonics take the first character of each resource string. In remote mode the hide button
	 * is relabelled to close the session and placed before cancel; otherwise cancel comes before
	 * hide.
	 */
	protected JPanel createButtons() {
		okButton = new JButton(strRes.getString("ui.ok"));
		okButton.setMnemonic(strRes.getString("ui.ok.mnemonic").charAt(0));
		hideButton = new JButton(strRes.getString("ui.hide"));
		hideButton.setMnemonic(strRes.getString("ui.hide.mnemonic").charAt(0));
		cancelButton = new JButton(strRes.getString("ui.cancel"));
		cancelButton.setMnemonic(strRes.getString("ui.cancel.mnemonic").charAt(0));
		JPanel buttons = new JPanel(new MigLayout("insets 0, fill"));
		buttons.add(okButton, "hidemode 3, align right");
		if (isRemote()) {
			hideButton.setText(strRes.getString("ui.remote.close.session"));
			hideButton.setMnemonic(strRes.getString("ui.remote.close.session.mnemonic").charAt(0));
			buttons.add(hideButton, "hidemode 3, align right");
			buttons.add(cancelButton, "hidemode 3, align right");
		} else {
			buttons.add(cancelButton, "hidemode 3, align right");
			buttons.add(hideButton, "hidemode 3, align right");
		}
		return buttons;
	}

	/**
	 * Flips expanded, shows or hides all expanded-only components, swaps the link text and arrow,
	 * then repacks so the window fits.
	 */
	private void expandLinkClick() {
		expanded = !expanded;
		expandedComponents.forEach(c -> c.setVisible(expanded));
		if (expanded) {
			lblMoreDetails.setText(strRes.getString("ui.progressuipanel.fewer.details"));
			lblMoreDetailsArrow.setIcon(uiImages.arrowUp());
		} else {
			lblMoreDetails.setText(strRes.getString("ui.progressuipanel.more.details"));
			lblMoreDetailsArrow.setIcon(uiImages.arrowDown());
		}
		pack();
	}
	
	/**
	 * The throttle panel's visibility decides the direction. While it is open the link reads
	 * cancel; closing it restores strChangeLimit.
	 */
	private void throttleLinkClick() {
		if (throttleUi.getPanel().isVisible()) {
			lblChangeThrottle.setText(strChangeLimit);
			throttleUi.hide();
		} else { 
			lblChangeThrottle.setText(strRes.getString("ui.progressuipanel.cancel"));
			throttleUi.show();
		}
		pack();
	}
	
	public JPanel getPanel() {
		if (main == null) {
			main = create();
		}
		return main;
	}
	
	/**
	 * Null shows the unknown-size text with a blank unit.
	 */
	void updateSize(LongUnit size) {
		if (size == null) {
			this.size.setText(strRes.format("ui.text.unknown.size"));
			sizeUnit.setText(EMPTY_LABEL_TEXT);
		} else {
			this.size.setText(size.getValue());
			sizeUnit.setText(size.getUnit());
		}
	}
	
	/**
	 * Shows free text in the size field and clears the unit label.
	 */
	void updateSizeValue(UiText text) {
		size.setText(text.toText(strRes));
		sizeUnit.setText(null);
	}
	
	void updateSpeed(LongUnit speed) {
		if (speed == null) {
			this.speed.setText(strRes.format("ui.text.unknown.speed"));
			speedUnit.setText(EMPTY_LABEL_TEXT);
		} else {
			this.speed.setText(speed.getValue());
			speedUnit.setText(speed.getUnit());
		}
	}
	
	/**
	 * Changes only the value; the unit label keeps its previous text.
	 */
	void updateSpeedText(UiText speedText) {
		speed.setText(speedText.toText(strRes));
	}
	
	/**
	 * Null or empty text becomes a single space, so the status row keeps its height.
	 */
	void updateStatus(String text) {
		status.setText(Strings.isNullOrEmpty(text) ? EMPTY_LABEL_TEXT : text);
	}
	
	void hideSpeedandSizeBlocks() {
		sizePanel.setVisible(false);
		speedPanel.setVisible(false);
	}
	
	/**
	 * Any negative value blanks the label; removeLimit uses -1 for this.
	 */
	private void updateLimit(long value) {
		String msg;
		if (value < 0) {
			msg = EMPTY_LABEL_TEXT;
		} else {
			msg = MessageFormat.format(
					strRes.getString("ui.progressuipanel.limited.to.0.kb"),
					limitSpeedFormatter.format(value));
		}
		lblLimit.setText(msg);
	}
	
	public JButton getOkButton() {
		return okButton;
	}
	
	JButton getHideButton() {
		return hideButton;
	}
	
	public JButton getCancelButton() {
		return cancelButton;
	}
	
	/**
	 * Needs getPanel first, since it uses labels made in create. Details collapse if the expand
	 * link is shown and expand otherwise. The throttle link stays blank until the next
	 * updateThrottle.
	 */
	public void reset() {
		lblProcessing.setText(EMPTY_LABEL_TEXT);
		updateStatus(EMPTY_LABEL_TEXT);
		updateSize(null);
		updateSpeed(null);
		expanded = !expandPanel.isVisible();
		expandedComponents.forEach(c -> c.setVisible(expanded));
		lblMoreDetails.setText(strRes.getString("ui.progressuipanel.more.details"));
		lblMoreDetailsArrow.setIcon(uiImages.arrowDown());
		throttleUi.reset();
		lblLimit.setText(EMPTY_LABEL_TEXT);
		lblChangeThrottle.setText(EMPTY_LABEL_TEXT);
		if (mountProgressUI != null) {
			mountProgressUI.setProgress(EMPTY_LABEL_TEXT, 0, 0);
		}
	}
	
	private void removeLimit() {
		lblChangeThrottle.setText(strChangeLimit);
		updateLimit(-1);
	}
	
	/**
	 * Null throttles are ignored. The link follows throttleUi.isUnlimited(), read before
	 * ThrottleUi's timetable flag is replaced with the locally computed value.
	 */
	void updateThrottle(Throttle throttle) {
		if (throttle == null) {
			return;
		}
		OptionalLong profiledSpeed = throttle.getProfiledSpeed();
		OptionalLong overrideSpeed = throttle.getOverrideSpeed();
		OptionalLong timetableSpeed = throttle.getTimetableSpeed();
		setLimitProfiled(profiledSpeed.isPresent());
		
		// True for a positive timetable speed or any profiled speed. For example, timetable 0 with
		// no profile gives false, and timetable 500 gives true.
		boolean timetable = (timetableSpeed.isPresent() && timetableSpeed.getAsLong() > 0) || 
				profiledSpeed.isPresent();
		setTimetable(! throttleUi.isUnlimited());
		throttleUi.setTimetable(timetable);
		// Profiled beats override, which beats timetable. With profiled 100 and override 200, the
		// label shows 100. Only the timetable branch also passes the speed to ThrottleUi.
		if (profiledSpeed.isPresent()) {
			updateLimit(profiledSpeed.getAsLong());
		} else if (overrideSpeed.isPresent()) {
			updateLimit(overrideSpeed.getAsLong());
		} else if (timetableSpeed.isPresent()) {
			updateLimit(timetableSpeed.getAsLong());
			throttleUi.updateTimetableSpeed(timetableSpeed.getAsLong());
		} else {
			removeLimit();
		}
					
		// ThrottleUi keeps its previous minimum when none is supplied.
		OptionalLong minimumSpeed = throttle.getMinimumSpeed();
		if (minimumSpeed.isPresent()) {
			throttleUi.setMinimumSpeed(minimumSpeed.getAsLong());
		}
	}
	
	/**
	 * The link text changes only while the throttle panel is hidden, because while it is open the
	 * link must keep reading cancel.
	 */
	private void setTimetable(boolean timetable) {
		throttleUi.setTimetable(timetable);
		strChangeLimit = timetable ?
				strRes.getString("ui.progressuipanel.change") :
					strRes.getString("ui.progressuipanel.set.limit");
		if (!throttleUi.getPanel().isVisible()) {
			lblChangeThrottle.setText(strChangeLimit);
		}
	}
	
	/**
	 * Calls getPanel, so it may build the panel. It does nothing until the panel is inside a
	 * window.
	 */
	private void pack() {
		Window window = SwingUtilities.getWindowAncestor(getPanel());
		if (window != null) {
			window.pack();
		}
	}
	
	/**
	 * Repeated calls with the same value do nothing, so the listener is never added twice.
	 * Enabling drops the tooltip; disabling restores it.
	 */
	void setMoreDetailsLinkEnabled(boolean enabled) {
		if (enabled != moreDetailsEnabled) {
			//when settings change to make the link "enabled" from disabled
			if (enabled) {
				lblMoreDetails.addMouseListener(moreDetailsMouseListener);
				lblMoreDetailsArrow.addMouseListener(moreDetailsMouseListener);
				lblMoreDetails.setToolTipText(null);
				lblMoreDetailsArrow.setToolTipText(null);
			} else {
				lblMoreDetails.removeMouseListener(moreDetailsMouseListener);
				lblMoreDetailsArrow.removeMouseListener(moreDetailsMouseListener);
				lblMoreDetails.setToolTipText(moreDetailsTooltip);
				lblMoreDetailsArrow.setToolTipText(moreDetailsTooltip);
			}
			lblMoreDetails.setEnabled(enabled);
			lblMoreDetailsArrow.setEnabled(enabled);
			moreDetailsEnabled = enabled;
		}
	}

	public boolean isRemote() {
		return remote;
	}

	public void setRemote(boolean remote) {
		this.remote = remote;
	}
	
	/**
	 * Shows the hand cursor on hover and restores the default cursor on exit; each subclass
	 * supplies mouseClicked.
	 */
	private abstract class HyperLinkMouseListener implements MouseListener {
		private final JLabel label;
		
		private HyperLinkMouseListener(JLabel label) {
			this.label = label;
		}
		
		@Override
		public void mousePressed(MouseEvent e) {
		}
		@Override
		public void mouseReleased(MouseEvent e) {
		}
		@Override
		public void mouseEntered(MouseEvent e) {
			label.setCursor(CURSOR_HAND);
		}
		@Override
		public void mouseExited(MouseEvent e) {
			label.setCursor(Cursor.getDefaultCursor());
		}
	}
	
}
