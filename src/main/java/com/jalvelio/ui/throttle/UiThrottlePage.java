/*
 * Builds an options page for network speed limits: six numbered limit rows, each a colour swatch
 * and a spinner, above a throttle map that is painted with the selected limit by mouse or the
 * Space key. All state lives in a UiThrottleController; the combo box, the Alt+digit shortcuts and
 * the per-row swatch selectors all lead to setSelectedLimit, which updates the controller and then
 * syncs the combo box. Spinner edits go to the controller on each change unless a profile is on.
 * enableControls reloads every control from the controller and disables editing while a profile is
 * on, and saving commits every spinner before the controller saves.
 */
package com.jalvelio.ui.throttle;

import com.jalvelio.common.StringResource;
import com.jalvelio.shared.throttle.SpeedLimitId;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.components.CustomJSpinner;
import com.jalvelio.ui.options.AbstractOptionPageFactory;
import com.jalvelio.ui.options.AbstractOptionsPage;
import com.jalvelio.ui.options.OptionPageId;
import com.jalvelio.ui.options.OptionPanelFactory;
import com.jalvelio.ui.options.pages.SectionPanel;
import com.jalvelio.ui.validation.ValidationException;
import com.google.common.collect.Maps;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class UiThrottlePage extends AbstractOptionsPage {

	/**
	 * Sets the number of rows, combo entries and shortcuts; each index up to MAX_LIMITS - 1 is
	 * read from ThrottleMapPanel.LIMIT_COLORS, so that array must hold at least this many colours.
	 */
	private static final int MAX_LIMITS = 6;
	private final ThrottleMapPanel throttleMapPanel;
	/**
	 * Keyed by zero-based row index 0..5, while the controller's SpeedLimitId values are one-based
	 * (index + 1).
	 */
	private final Map<Integer, SpeedLimitUI> speedLimitMap = Maps.newHashMap();
	private final StringResource strRes;
	private UiThrottleController controller;
	private JComboBox<Color> speedLimitComboBox;
	private JButton clearButton;
	private JButton defaultButton;


	private UiThrottlePage(final AsyncRequestService asyncRequestService, final StringResource strRes,
			final UiThrottleController controller) {
		super(asyncRequestService);
		this.strRes = strRes;
		this.controller = controller;
		// Created before build() because buildThrottleMapPanel adds this panel to the layout and
		// listens to its "tipText" property.
		throttleMapPanel = new ThrottleMapPanel(strRes, controller);
		build();
	}


	private void build() {
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		final JPanel speedLimitsPanel = new SectionPanel(strRes,
				"ui.top.speed.limits", new MigLayout("insets 0", "[center]"));
		add(speedLimitsPanel, gbc);
		buildSpeedLimitsPanel(speedLimitsPanel);

		// This local section panel shadows the field of the same name; inside
		// buildThrottleMapPanel the name refers to the field again.
		final JPanel throttleMapPanel = new SectionPanel(strRes,
				"ui.top.throttle.map", new MigLayout("ins 0", "[]", "[][fill][fill]"));
		add(throttleMapPanel, gbc);
		buildThrottleMapPanel(throttleMapPanel);
		// Must run after buildThrottleMapPanel, since speedLimitComboBox is only assigned there
		// and setSelectedLimit dereferences it.
		setSelectedLimit(0);
	}


	private void buildSpeedLimitsPanel(final JPanel speedLimitsPanel) {
		speedLimitsPanel.add(new JLabel(strRes.getString("ui.throttle.top.text")),
				"split, pushx, growx, width 200:300, wrap");
		final JPanel limitPanel = new JPanel(new MigLayout("insets 0"));
		speedLimitsPanel.add(limitPanel, "wrap");
		final JPanel leftPanel = new JPanel(new MigLayout("insets 0"));
		final JPanel rightPanel = new JPanel(new MigLayout("insets 0"));
		limitPanel.add(leftPanel, "");
		limitPanel.add(rightPanel, "wrap");

		// Rows 0-2 go in the left column and rows 3-5 in the right.
		for (int i = 0; i < MAX_LIMITS; i++) {
			JPanel panel = i < 3 ? leftPanel : rightPanel;
			addLimit(panel, i);
		}
	}


	/**
	 * Row label "Limit N" gets digit key N as its mnemonic; e.g. i = 2 shows "Limit 3" and uses
	 * the key code parsed from "3".
	 */
	private void addLimit(final JPanel limitPanel, final int i) {
		final JLabel limitLabel = new JLabel(strRes.getString("ui.throttlemap.top.limit") + " " + (i + 1));
		limitPanel.add(limitLabel, "gapright 4px, split");
		int num = i + 1;
		KeyStroke ks = KeyStroke.getKeyStroke(String.valueOf(num));
		int keyCode = ks.getKeyCode();
		limitLabel.setDisplayedMnemonic(keyCode);
		JPanel color = new JPanel();
		color.setBackground(ThrottleMapPanel.LIMIT_COLORS[i]);
		color.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		color.setToolTipText(strRes.getString("ui.throttlemap.click.to.select.speedlimit"));
		// The selector receives the row index, this page and the swatch's enabled check.
		color.addMouseListener(new SpeedLimitSelector(i, this, color::isEnabled));
		limitPanel.add(color, "w 20px, h 20px");
		// Range 0..Integer.MAX_VALUE in steps of 1 keeps values as int, which is why
		// enableControls casts the controller's long limits to int.
		final JSpinner limit = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
		limitPanel.add(limit, "wmax 100px");
		limit.addChangeListener(new LimitChangeListener(i));
		limitPanel.add(new JLabel(strRes.getString("ui.throttlemap.kb.per.second")), "wrap");
		// The wrapped spinner is what saveContentsToUiModel and validateUiModel commit and check.
		speedLimitMap.put(i, new SpeedLimitUI(strRes, i, color, new CustomJSpinner<>(limit)));
	}


	/**
	 * For index < 0 (the closed combo's display) the text and colour come from the controller's
	 * selected limit rather than the passed value; e.g. selected limit 2 shows "Limit 3" with
	 * LIMIT_COLORS[2]. Background and foreground are forced, so selected rows are not highlighted.
	 */
	private class IconListRenderer extends DefaultListCellRenderer {
		private final String limitText = strRes.getString("ui.throttlemap.top.limit") + " ";


		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (index < 0) {
				label.setText(limitText + (controller.getSelectedLimit() + 1));
				label.setIcon(new ColorIcon(ThrottleMapPanel.LIMIT_COLORS[controller.getSelectedLimit()]));
			} else {
				label.setText(limitText + (index + 1));
				label.setIcon(new ColorIcon((Color) value));
			}
			label.setBackground(UIManager.getColor("Panel.background"));
			label.setForeground(Color.BLACK);
			return label;
		}
	}


	/**
	 * Paints a raised 20x20 block of one colour, the same size as the row swatches.
	 */
	private static class ColorIcon implements Icon {

		private final Color color;


		ColorIcon(Color color) {
			this.color = color;
		}


		@Override
		public int getIconWidth() {
			return 20;
		}


		@Override
		public int getIconHeight() {
			return 20;
		}


		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(color);
			g.fill3DRect(x, y, getIconWidth(), getIconHeight(), true);
		}

	}

	private void buildThrottleMapPanel(final JPanel throttlePanel) {

		JPanel topPanel = new JPanel(new MigLayout("ins 0"));
		throttlePanel.add(topPanel, "wrap");
		topPanel.add(new JLabel(strRes.getString("ui.throttle.limit.selector.text")), "");
		speedLimitComboBox = buildSpeedLimitComboBox(topPanel);
		// Alt+1..Alt+6 select the corresponding speed limit
		for (int index = 0; index < MAX_LIMITS; index++) {
			// Action names "limit0".."limit5" pair each Alt+digit keystroke with its
			// ChangeLimitAction.
			String name = ("limit" + index);
			// WHEN_IN_FOCUSED_WINDOW makes the shortcut work wherever focus is inside the window.
			getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(Character.forDigit(index + 1, 10), InputEvent.ALT_DOWN_MASK), name);

			class ChangeLimitAction extends AbstractAction {

				private final int limit;


				private ChangeLimitAction(int limit) {
					this.limit = limit;
				}


				@Override
				public void actionPerformed(ActionEvent e) {
					// Ignored while a profile is on, matching the disabled combo box; an unchanged
					// choice is skipped.
					if (!controller.getProfileModel().isOn()) {
						if (controller.getSelectedLimit() != limit) {
							setSelectedLimit(limit);
						}

					}
				}
			}
			getActionMap().put(name, new ChangeLimitAction(index));
		}

		// Space is bound window-wide to paint the map's selected cell.
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke("SPACE"), "paint");

		class PaintAction extends AbstractAction {

			@Override
			public void actionPerformed(ActionEvent e) {
				throttleMapPanel.paintSelectedCell();
			}
		}
		getActionMap().put("paint", new PaintAction());
		JLabel label = new JLabel(
				"<html><body>" + strRes.getString("ui.throttlemap.use.mouse.as.paintbrush") + "</body></html>");
		label.setFocusable(false);
		throttlePanel.add(label, "gaptop 6, wrap");
		throttlePanel.add(throttleMapPanel, "growx, width 400:400, pushx, wrap");
		JPanel bottomPanel = new JPanel(new MigLayout("ins 0", "80px[]push[][]"));
		throttlePanel.add(bottomPanel, "growx");

		// Restored whenever the tip is cleared, and hidden while no cell tip is shown.
		String emptyText = "<html><body>Time:<br>Limit:</body></html>";
		final JLabel tipLabel = new JLabel(emptyText);
		tipLabel.setVisible(false);
		bottomPanel.add(tipLabel, "");

		throttleMapPanel.addPropertyChangeListener("tipText", evt -> {
			String txt = (String) evt.getNewValue();
			// An empty tip string hides the label; any other text is shown as-is.
			if (txt.equals("")) {
				tipLabel.setVisible(false);
				tipLabel.setText(emptyText);
			} else {
				tipLabel.setVisible(true);
				tipLabel.setText(txt);
			}
		});

		clearButton = new JButton(strRes.getString("ui.throttlemap.clear"));
		// Each button passes its confirmation body and title and the controller callback to run.
		clearButton.addActionListener(new ConfirmAction(this,
				strRes.getString("ui.throttlemap.confirm.clear.body"),
				strRes.getString("ui.throttlemap.confirm.clear.title"),
				controller::clearEntries));
		defaultButton = new JButton(strRes.getString("ui.throttlemap.default"));
		defaultButton.addActionListener(new ConfirmAction(this,
				strRes.getString("ui.throttlemap.confirm.default.body"),
				strRes.getString("ui.throttlemap.confirm.default.title"),
				controller::resetDefaultEntries));
		bottomPanel.add(clearButton, "");
		bottomPanel.add(defaultButton, "");
	}


	private JComboBox<Color> buildSpeedLimitComboBox(JPanel topPanel) {
		// The model holds LIMIT_COLORS in order, so a combo index is the limit index.
		DefaultComboBoxModel<Color> model = new DefaultComboBoxModel<>(ThrottleMapPanel.LIMIT_COLORS);
		JComboBox<Color> combo = new JComboBox<>(model);
		topPanel.add(combo, "");
		combo.setRenderer(new IconListRenderer());
		combo.setSelectedIndex(0);
		combo.addItemListener(e -> {
			// Only SELECTED is handled; DESELECTED events for the previous item are ignored, so
			// each change calls setSelectedLimit once.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				@SuppressWarnings("unchecked")
				JComboBox<Color> cb = (JComboBox<Color>) e.getSource();
				setSelectedLimit(cb.getSelectedIndex());
			}
		});
		return combo;
	}


	/**
	 * Selects the colour read back from the controller, not newLimit directly. When called from
	 * the combo's own listener, that item is already selected. The repaint is needed because the
	 * renderer builds the closed display from the controller's selected limit.
	 */
	void setSelectedLimit(int newLimit) {
		controller.setSelectedLimit(newLimit);
		final JComboBox<Color> cmp = speedLimitComboBox;
		cmp.setSelectedItem(ThrottleMapPanel.LIMIT_COLORS[controller.getSelectedLimit()]);
		cmp.repaint();
	}


	@Override
	protected void saveContentsToUiModel() {
		// Commits any typed-but-uncommitted spinner text before the controller saves; the returned
		// values are not used.
		speedLimitMap.forEach((i, sl) -> sl.getLimit().commitAndGetOptionalValue());
		controller.saveContentsToUiModel();
	}


	@Override
	protected void validateUiModel() throws ValidationException {
		for (Map.Entry<Integer, SpeedLimitUI> entry : speedLimitMap.entrySet()) {
			SpeedLimitUI val = entry.getValue();
			// Stops at the first spinner, in map iteration order, whose commit gives no value,
			// focusing its text field before throwing.
			if (!val.getLimit().commitAndGetOptionalValue().isPresent()) {
				JComponent editor = val.getLimit().getComponent().getEditor();
				if (editor instanceof JSpinner.DefaultEditor) {
					((JSpinner.DefaultEditor) editor).getTextField().requestFocus();
				}
				throw new ValidationException(strRes.getString("ui.throttlemap.invalid.limit.title"),
						strRes.getString("ui.throttlemap.invalid.limit"));
			}

		}
	}


	@Override
	public void load() {
		controller.load();
	}


	@Override
	public void enableControls() {
		UiThrottleProfileModel profile = controller.getProfileModel();
		// A null tooltip clears any previous profile tooltip when no profile is on.
		final String tooltip = profile.isOn() ? strRes.getString("ui.option.profiled") : null;
		throttleMapPanel.profiled(profile.isOn(), tooltip);
		throttleMapPanel.setModel(controller.createTableModel());
		speedLimitComboBox.setEnabled(!profile.isOn());
		speedLimitComboBox.setToolTipText(tooltip);
		for (int i = 0; i < MAX_LIMITS; i++) {
			// Limit IDs 1..6 are read from the controller; a missing limit shows as 0, and the
			// profile's flag and byte limit (0 if absent) are passed to every row.
			speedLimitMap.get(i).setLimit((int) controller.getSpeedLimit(new SpeedLimitId(i + 1)).orElse(0l),
					profile.isOn(), profile.getLimitInBytes().orElse(0l));
		}
		clearButton.setEnabled(!profile.isOn());
		clearButton.setToolTipText(tooltip);
		defaultButton.setEnabled(!profile.isOn());
		defaultButton.setToolTipText(tooltip);
	}

	/**
	 * Pushes each spinner change to the controller under the one-based limit number, unless a
	 * profile is on.
	 */
	private class LimitChangeListener implements ChangeListener {

		private final int index;


		LimitChangeListener(int index) {
			this.index = index;
		}


		@Override
		public void stateChanged(ChangeEvent e) {
			JSpinner spinner = (JSpinner) e.getSource();
			int speed = (Integer) spinner.getValue();
			if (!controller.getProfileModel().isOn()) {
				controller.setSpeedLimit(index + 1, speed);
			}
			// Setting the same value back leaves a SpinnerNumberModel unchanged, so no further
			// change event follows.
			spinner.setValue(speed);
		}
	}

	/**
	 * Each createPanel call builds a new controller over the shared model and a new page.
	 */
	public static synchronized OptionPanelFactory getFactory(final AsyncRequestService asyncRequestService,
			final StringResource strRes,
			final UiThrottleModel model) {
		return new AbstractOptionPageFactory(OptionPageId.NETWORK_UTILISATION_PAGE,
				strRes.getString("ui.network.utilisation.page.title")) {

			@Override
			public UiThrottlePage createPanel() {
				UiThrottleController controller = new UiThrottleController(strRes, model);
				return new UiThrottlePage(asyncRequestService, strRes, controller);
			}
		};
	}

}
