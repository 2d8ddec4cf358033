/*
 * Builds and runs the Swing view of the email notification settings page. The page has
 * notification-type checkboxes, strategy radios, message fields, attachment choices, SMTP server
 * and TLS settings, an embedded credentials sub-view and a test button. User edits go to the
 * controller through change listeners. Model changes come back through propertyChange, which maps
 * each property name onto a widget. The constructor only wires the credentials controller, and
 * build() must run before any property event arrives, since it creates every lazily built widget.
 * The other fields are enabled only while at least one notification type is selected, and rollup
 * counts only while its checkbox is enabled.
 */
package com.jalvelio.ui.options.pages.email;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.security.TlsVersion;
import com.jalvelio.dto.email.AttachmentType;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.email.NotifyStrategy;
import com.jalvelio.ui.NumberDocument;
import com.jalvelio.ui.credentials.CredentialsUiController;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.credentials.CredentialsUiPanelViewConfig;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.options.pages.SectionPanel;
import com.jalvelio.ui.validation.ValidationException;
import com.google.common.base.Strings;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.springframework.http.HttpStatus;

class EmailPageView implements PropertyChangeListener {

	/**
	 * Wraps TlsVersion for the combo box so that each entry shows its short text, e.g. TLS12 is
	 * listed as "1.2". Its constants map one to one onto TlsVersion in both directions.
	 */
	private enum ViewTlsVersion {
		TLS10("1.0"),
		TLS11("1.1"),
		TLS12("1.2"),
		TLS13("1.3");

		final String text;

		ViewTlsVersion(String text) {
			this.text = text;
		}

		/**
		 * A TlsVersion constant without a case here throws EnumConstantNotPresentException instead
		 * of returning null, and a null argument fails at the switch.
		 */
		private static ViewTlsVersion fromTlsVersion(TlsVersion tlsVersion) {
			switch (tlsVersion) {
				case TLS10:
					return TLS10;
				case TLS11:
					return TLS11;
				case TLS12:
					return TLS12;
				case TLS13:
					return TLS13;
				default:
					throw new EnumConstantNotPresentException(TlsVersion.class, tlsVersion.name());
			}
		}

		private TlsVersion toTlsVersion() {
			switch (this) {
				case TLS10:
					return TlsVersion.TLS10;
				case TLS11:
					return TlsVersion.TLS11;
				case TLS12:
					return TlsVersion.TLS12;
				case TLS13:
					return TlsVersion.TLS13;
				default:
					throw new EnumConstantNotPresentException(ViewTlsVersion.class, name());
			}
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Container that build() fills; its layout is replaced with a single fill column.
	 */
	private JComponent parent;
	
	private final EmailPageController controller;
	private final StringResource strRes;
	private final UiImages uiImages;
	
	/**
	 * Created in the constructor and owns the username/password sub-view; this view listens to its
	 * username and password property events.
	 */
	private final CredentialsUiController credController;
	
	/**
	 * Shown when a test starts and hidden again on any settingsChanged event, so a stale pass/fail
	 * never stays on screen after an edit.
	 */
	private final JLabel testResultLabel = new JLabel();
	
	private JLabel recipientsLbl;
	private final JTextField recipientsTextField = new JTextField(20);
	private JLabel fromLbl;
	private final JTextField fromTextField = new JTextField(20);
	private JLabel subjectPrefixLabel;
	private final JTextField subjectPrefixTextField = new JTextField(20);
	private JLabel smtpLbl;
	private final JTextField smtpTextField = new JTextField(20);
	private JLabel portLbl;
	private final JTextField portTextField = new JTextField();

	private JPanel settingsPanel;
	private JButton testButton;
	private JCheckBox jchkbSendBackupNotification;
	private JCheckBox jchkbSendRestoreNotification;
	private JCheckBox jchkbSendRollupNotification;
	private JRadioButton failedRadio;
	private JRadioButton warningsRadio;
	private JRadioButton alwaysRadio;
	private JCheckBox addAttachmentChk;
	private JRadioButton backupSummaryRadio;
	private JRadioButton backupLogsRadio;
	private JCheckBox tlsChkBox;
	private JCheckBox requireAuthChkBox;
	private JLabel tlsVersionLbl;
	private JComboBox<ViewTlsVersion> tlsVersionCombo;
	
	/**
	 * Creates only the credentials controller and its view (text field gap 3, 15 columns); every
	 * other widget waits for build().
	 */
	EmailPageView(JComponent parent, EmailPageController controller, StringResource strRes, UiImages uiImages, CredentialsUiFactory credentialsFactory) {
		this.parent = parent;
		this.controller = controller;
		this.strRes = strRes;
		this.uiImages = uiImages;
		
		this.credController = credentialsFactory.createController();
		credController.setView(credentialsFactory.createView(credController, new CredentialsUiPanelViewConfig()
				.withTextFieldGapLeft(3)
				.withTextFieldsColumns(15)));
	}
	
	/**
	 * Adapts item events to a ChangeListener, so the callback fires on both selection and
	 * deselection of the button, with the button as event source.
	 */
	private static void addChangeListener(JToggleButton component, ChangeListener changeListener) {
		component.addItemListener((e) -> changeListener.stateChanged(new ChangeEvent(component)));
	}
	
	/**
	 * Each insert, remove or attribute change schedules the callback with invokeLater, so it runs
	 * after the document edit finishes. For example, setText("abc") on a field holding "x" fires a
	 * removal and an insertion; both queued callbacks read the final "abc".
	 */
	private static void addChangeListener(JTextComponent component, ChangeListener changeListener) {
		DocumentListener listener = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) { changedUpdate(e); }

			@Override
			public void removeUpdate(DocumentEvent e) { changedUpdate(e); }

			@Override
			public void changedUpdate(DocumentEvent e) {
				SwingUtilities.invokeLater(() -> changeListener.stateChanged(new ChangeEvent(component)));
			}
		};
		
		Document document = component.getDocument();
		// A component without a document is silently left unwatched.
		if (document != null) {
			document.addDocumentListener(listener);
		}
	}
	
	/**
	 * createComponents must come first, because addSettingsSection registers listeners on those
	 * widgets and lays them out.
	 */
	void build() {
		parent.setLayout(new MigLayout("fillx, ins 0", "[fill]"));

		createComponents();
		
		addSettingsSection();
		
		// With no notification type selected in the controller, the page opens with its dependent
		// fields greyed out.
		if (!controller.notificationSelectionIsPresent()) {
			enableFields(false);
		}
	}
	
	private void createComponents() {
		recipientsLbl = new JLabel(strRes.getString("email.settings.to"));
		subjectPrefixLabel = new JLabel(strRes.getString("email.settings.subjectPrefix"));
		fromLbl = new JLabel(strRes.getString("email.settings.from"));
		smtpLbl = new JLabel(strRes.getString("email.settings.smtp"));
		portLbl = new JLabel(strRes.getString("email.settings.port"));
		jchkbSendBackupNotification = new JCheckBox(strRes.getString("email.sending.option.check.backups"));
		jchkbSendRestoreNotification = new JCheckBox(strRes.getString("email.sending.option.check.restores"));
		jchkbSendRollupNotification = new JCheckBox(strRes.getString("email.sending.option.check.rollups"));
		// Each checkbox gets its own SendNotificationAction, which recomputes the enabled state of
		// the dependent fields whenever any of the three toggles.
		jchkbSendBackupNotification.addItemListener(new SendNotificationAction());
		jchkbSendRestoreNotification.addItemListener(new SendNotificationAction());
		jchkbSendRollupNotification.addItemListener(new SendNotificationAction());
		testButton = new JButton(strRes.getString("email.settings.test"));
		failedRadio = new JRadioButton(strRes.getString("email.backup.option.failed.only"));
		warningsRadio = new JRadioButton(strRes.getString("email.backup.option.failed.error.warning"));
		alwaysRadio = new JRadioButton(strRes.getString("email.backup.option.all"));
		addAttachmentChk = new JCheckBox(strRes.getString("email.should.add.attachment"));
		backupSummaryRadio  = new JRadioButton(strRes.getString("email.attach.summary"));
		backupLogsRadio = new JRadioButton(strRes.getString("email.attach.logs"));
		tlsChkBox = new JCheckBox(strRes.getString("email.settings.tls"));
		tlsVersionLbl = new JLabel(strRes.getString("email.settings.tls.version"));
		tlsVersionCombo = new JComboBox<>(ViewTlsVersion.values());
		requireAuthChkBox = new JCheckBox(strRes.getString("email.settings.require.auth"));
	}
	
	/**
	 * Dispatches on the property name; the names come from the page controller and, for
	 * credentials_username and credentials_password, from the credentials controller. Boolean
	 * values are unboxed, so those events need a non-null value. Setting a widget here also fires
	 * that widget's change listener, which pushes the same value back to the controller with the
	 * false flag.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("notifyStrategy")) {
			changeNotifyStrategy(evt);
		} else if (evt.getPropertyName().equals("emailRecipients")) {
			recipientsTextField.setText((String)evt.getNewValue());
		} else if (evt.getPropertyName().equals("emailFrom")) {
			fromTextField.setText((String)evt.getNewValue());
		} else if (evt.getPropertyName().equals("emailSubjectPrefix")) {
			subjectPrefixTextField.setText((String) evt.getNewValue());
		} else if (evt.getPropertyName().equals("prefSendAttachment")) {
			addAttachmentChk.setSelected((Boolean)evt.getNewValue());
		} else if (evt.getPropertyName().equals("attachmentType")) {
			// Compares with the two AttachmentType constants, so SUMMARY selects the summary radio
			// and FULL selects the logs radio.
			backupSummaryRadio.setSelected(evt.getNewValue() == AttachmentType.SUMMARY);
			backupLogsRadio.setSelected(evt.getNewValue() == AttachmentType.FULL);
		} else if (evt.getPropertyName().equals("emailSmtp")) {
			smtpTextField.setText((String)evt.getNewValue());
		} else if (evt.getPropertyName().equals("emailPort")) {
			Integer portNumber = (Integer) evt.getNewValue();
			// A null port clears the field; otherwise the number is shown as decimal digits.
			portTextField.setText(portNumber == null ? null : String.valueOf(portNumber));
		} else if (evt.getPropertyName().equals("emailTls")) {
			boolean tlsEnabled = (Boolean) evt.getNewValue();
			tlsChkBox.setSelected(tlsEnabled);
			// The combo is editable only while TLS is on and the version is not profiled; the same
			// rule is repeated in enableFields.
			tlsVersionCombo.setEnabled(tlsEnabled && !controller.getTlsVersionIsProfiled());
		} else if (evt.getPropertyName().equals("emailTlsVersion")) {
			// The tooltip is refreshed before the selection changes. Selecting the item fires the
			// combo's item listener, which forwards the version to the controller.
			updateTlsVersionTooltip();
			tlsVersionCombo.setSelectedItem(ViewTlsVersion.fromTlsVersion((TlsVersion) evt.getNewValue()));
		} else if (evt.getPropertyName().equals("emailUseAuth")) {
			requireAuthChkBox.setSelected((Boolean)evt.getNewValue());
		} else if (evt.getPropertyName().equals("emailUsername")) {
			credController.setUsername((String)evt.getNewValue());
		} else if (evt.getPropertyName().equals("emailPassword")) {
			credController.setPassword((String)evt.getNewValue());
		} else if (evt.getPropertyName().equals("testStarted")) {
			testButton.setEnabled(false);
			testResultLabel.setVisible(true);
			testResultLabel.setText(strRes.getString("email.settings.test.busy.label"));
			
			ImageIcon testResultLabelLoadingIcon = uiImages.loading();
			testResultLabel.setIcon(testResultLabelLoadingIcon);
			// Registering the label as image observer lets the loading icon repaint the label
			// while its image updates.
			testResultLabelLoadingIcon.setImageObserver(testResultLabel);
		} else if (evt.getPropertyName().equals("testCompleted")) {
			// Only the button is restored here; the label keeps its result until the next
			// settingsChanged event.
			testButton.setEnabled(true);
		} else if (evt.getPropertyName().equals("testResult")) {
			HttpStatus result = (HttpStatus) evt.getNewValue();
			// Any status other than OK, including null, is shown as a failure with the fail icon.
			testResultLabel.setText(result == HttpStatus.OK 
					? strRes.getString("email.settings.test.passed.label")
					: strRes.getString("email.settings.test.failed.label"));
			testResultLabel.setIcon(uiImages.getIcon(result == HttpStatus.OK 
					? UiImage.PASS_16
					: UiImage.FAIL_16));
		} else if (evt.getPropertyName().equals("settingsChanged")) {
			testResultLabel.setVisible(false);
		} else if (evt.getPropertyName().equals("decryptionError")) {
			// Comparing with Boolean.TRUE means a null or false value shows nothing. The dialog is
			// deferred to a later event so it opens after this property change has been handled.
			if (Objects.equals(Boolean.TRUE, evt.getNewValue())) {
				EventQueue.invokeLater(() -> {
					JOptionPane.showMessageDialog(
							settingsPanel,
							strRes.getString("email.settings.decryption.error"),
							strRes.getString("ui.error"),
							JOptionPane.ERROR_MESSAGE);
				});
			}
		} else if (evt.getPropertyName().equals(NotificationType.BACKUP.name())) {
			jchkbSendBackupNotification.setSelected((Boolean)evt.getNewValue());
		} else if (evt.getPropertyName().equals(NotificationType.RESTORE.name())) {
			jchkbSendRestoreNotification.setSelected((Boolean)evt.getNewValue());
		} else if (evt.getPropertyName().equals(NotificationType.ROLLUP.name())) {
			jchkbSendRollupNotification.setSelected((Boolean)evt.getNewValue());
		} else if (evt.getPropertyName().equals("localCopyEnabled")) {
			// setEnabled fires no item event, so the enabled state of the dependent fields is
			// recomputed here with the same rule as SendNotificationAction. For example, with only
			// rollup selected and local copy now disabled, the rule yields false and the fields
			// are disabled.
			jchkbSendRollupNotification.setEnabled((Boolean) evt.getNewValue());
			enableFields(
					jchkbSendBackupNotification.isSelected() || 
					jchkbSendRestoreNotification.isSelected() || 
					(jchkbSendRollupNotification.isSelected() && jchkbSendRollupNotification.isEnabled())
					);
		} else if (evt.getPropertyName().equals("localCopySelected")) {
			jchkbSendRollupNotification.setSelected((Boolean) evt.getNewValue());
		} else if (evt.getPropertyName().equals("credentials_username")) {
			// Username and password edits made in the credentials sub-view are forwarded to the
			// page controller.
			controller.setUserName((String) evt.getNewValue(), false);
		} else if (evt.getPropertyName().equals("credentials_password")) {
			controller.setPassword((String) evt.getNewValue(), false);
		}
	}

	private void updateTlsVersionTooltip() {
		// A null tooltip removes any tooltip left from an earlier profiled state.
		String tooltipText = controller.getTlsVersionIsProfiled()
				? strRes.getString("email.settings.tls.version.profiled")
				: null;
		tlsVersionCombo.setToolTipText(tooltipText);
	}
	
	private void changeNotifyStrategy(PropertyChangeEvent evt) {
		
		// For a matching strategy exactly one radio ends up selected; each setSelected call can
		// fire that radio's change listener.
		NotifyStrategy strategy = (NotifyStrategy) evt.getNewValue();
		alwaysRadio.setSelected(strategy == NotifyStrategy.ALWAYS);
		warningsRadio.setSelected(strategy == NotifyStrategy.WARNINGS);
		failedRadio.setSelected(strategy == NotifyStrategy.FAILED);
	}

	/**
	 * The order matters. The button groups and cascading listeners come first, then the initial
	 * values are set before registerChangeListeners runs, so those defaults reach no controller
	 * setter. The panel is laid out after that, and only then is the test action attached.
	 */
	private void addSettingsSection() {
		
		addButtonGroups();
		
		// The attachment-type radios follow the checkbox's selection when it is toggled by the
		// user or by the model.
		addAttachmentChk.addItemListener(e -> {
			boolean selected = e.getStateChange() == ItemEvent.SELECTED;
			backupSummaryRadio.setEnabled(selected);
			backupLogsRadio.setEnabled(selected);
		});
		
		// The credentials fields are usable only while authentication is required.
		requireAuthChkBox.addItemListener(e -> {
			boolean selected = e.getStateChange() == ItemEvent.SELECTED;
			credController.setUIEnabled(selected, true);
		});
		
		// Fires on any bound property change, including "enabled". When enableFields disables the
		// checkbox, the radios are disabled too even if it stays selected; when it is re-enabled,
		// they follow the selection again.
		addAttachmentChk.addPropertyChangeListener((evt) -> {
			boolean selected = addAttachmentChk.isSelected();
			backupSummaryRadio.setEnabled(selected);
			backupLogsRadio.setEnabled(selected);

			if (!addAttachmentChk.isEnabled()) {
				backupSummaryRadio.setEnabled(false);
				backupLogsRadio.setEnabled(false);
			}
		});
		
		// Same cascade for authentication: the credentials UI is enabled only when the checkbox is
		// both enabled and selected, so enableFields(false) also locks the credentials.
		requireAuthChkBox.addPropertyChangeListener((evt) -> {
			boolean enabled = requireAuthChkBox.isEnabled();
			boolean selected = requireAuthChkBox.isSelected();
			credController.setUIEnabled(enabled && selected, true);
		});
		
		// Sets the correct initial values of the radio buttons and checkboxes.
		backupSummaryRadio.setEnabled(false);
		backupSummaryRadio.setSelected(true);
		backupLogsRadio.setEnabled(false);
		// The attachment checkbox stays disabled until enableFields turns on the dependent fields.
		addAttachmentChk.setEnabled(false);
		requireAuthChkBox.setSelected(false);
		credController.setUIEnabled(false, true);
		
		// allow only numeric strings of port
		portTextField.setDocument(new NumberDocument(5)); // at most 5 digits
		// The test button is enabled later by enableFields and re-enabled after each completed
		// test.
		testButton.setEnabled(false);

		//listeners
		registerChangeListeners();

		// Same panel object as the settingsPanel field, which buildSettingsPanel assigns; the
		// local variable is captured as dialog parent by the test action.
		JPanel settingsPanel = buildSettingsPanel();
		
		// Validation failures are shown right away as an error dialog; the test progress and
		// result arrive later as testStarted, testResult and testCompleted property events.
		testButton.addActionListener((e) -> {
			try {
				controller.testEmail();
			} catch (ValidationException e1) {
				JOptionPane.showMessageDialog(settingsPanel, e1.getMessage(), strRes.getString("ui.error"), JOptionPane.ERROR_MESSAGE);
			}
		});
	}
	
	private JPanel buildSettingsPanel() {
		// Rows are stacked top to bottom. With "span, wrap" a component takes a whole row, while
		// label/field pairs share a row with the label at gapleft 30.
		settingsPanel = new SectionPanel(strRes, "email.settings", new MigLayout("ins 0, fillx"));
		
		parent.add(settingsPanel, "growx");

		JLabel lblSendNotificationOptions = new JLabel(strRes.getString("email.sending.option.label"));
		settingsPanel.add(lblSendNotificationOptions, "gapleft 10, span, wrap");
		lblSendNotificationOptions.setFont(lblSendNotificationOptions.getFont().deriveFont(Font.BOLD));

		settingsPanel.add(jchkbSendBackupNotification, "gapleft 7, span, wrap");
		settingsPanel.add(jchkbSendRestoreNotification, "gapleft 7, span, wrap");

		settingsPanel.add(jchkbSendRollupNotification, "gapleft 7, span, wrap");
		
		// Notification strategy refers to email sending method.
		JLabel preferencesLabel = new JLabel(strRes.getString("email.notification.prefs.label"));
		settingsPanel.add(preferencesLabel, "gapleft 10, span, gaptop 5, wrap");
		preferencesLabel.setFont(preferencesLabel.getFont().deriveFont(Font.BOLD));
		
		settingsPanel.add(failedRadio, "gapleft 25, span, wrap");
		settingsPanel.add(warningsRadio, "gapleft 25, span, wrap");
		settingsPanel.add(alwaysRadio, "gapleft 25, span, wrap");

		JLabel messageSettingsLabel = new JLabel(strRes.getString("email.message.settings.label"));
		messageSettingsLabel.setFont(messageSettingsLabel.getFont().deriveFont(Font.BOLD));
		settingsPanel.add(messageSettingsLabel, "gapleft 10, span, gaptop 5, gapbottom 5, wrap");

		JLabel messageHint = new JLabel(strRes.getString("email.message.settings.hint.label"));
		messageHint.setFont(messageHint.getFont().deriveFont(Font.ITALIC));
		settingsPanel.add(messageHint, "gapleft 10, span, gaptop 5, gapbottom 5, wrap");
		
		settingsPanel.add(recipientsLbl, "gapleft 30");
		settingsPanel.add(recipientsTextField, "pushx, span, grow, gapright 25, wrap");

		settingsPanel.add(fromLbl, "gapleft 30");
		settingsPanel.add(fromTextField, "span, grow, gapright 25, wrap");

		settingsPanel.add(subjectPrefixLabel, "gapleft 30");
		settingsPanel.add(subjectPrefixTextField, "span, grow, gapright 25, wrap");
		
		settingsPanel.add(addAttachmentChk, "gapleft 25, span, wrap");
		settingsPanel.add(backupSummaryRadio, "gapleft 40, span, wrap");
		settingsPanel.add(backupLogsRadio, "gapleft 40, span, wrap");

		JLabel serverSettingsLabel = new JLabel(strRes.getString("email.server.label"));
		settingsPanel.add(serverSettingsLabel, "gapleft 10, gaptop 5, gapbottom 5, wrap");
		serverSettingsLabel.setFont(serverSettingsLabel.getFont().deriveFont(Font.BOLD));

		settingsPanel.add(smtpLbl, "gapleft 30");
		// The server row has four cells: SMTP label, SMTP field, port label and port field.
		settingsPanel.add(smtpTextField, "pushx, grow");
		
		settingsPanel.add(portLbl, "");
		settingsPanel.add(portTextField, "gapright 25, grow, wrap");

		settingsPanel.add(tlsChkBox, "gapleft 25, pushx, growx");
		// "skip" leaves the second cell empty, so on this row the version label sits under the
		// port label and the combo under the port field.
		settingsPanel.add(tlsVersionLbl, "skip");
		settingsPanel.add(tlsVersionCombo, "gapright 25, grow, wrap");

		settingsPanel.add(requireAuthChkBox, "span, gapleft 25, wrap");
		settingsPanel.add(credController.getView(), "span, grow, gapleft 45, gapright 25, wrap");
		// The result label spans three cells and is right-aligned, so it sits beside the test
		// button in the last column.
		settingsPanel.add(testResultLabel, "gapleft 45, span 3, al right");
		settingsPanel.add(testButton, "gapright 25, sizegroup bttn, wrap");
		
		return settingsPanel;
	}

	/**
	 * Must run after the port field receives its NumberDocument, because addChangeListener
	 * attaches to the document present at that moment and a later setDocument would leave the port
	 * unwatched. Every setter here passes false except setTls, which passes true.
	 */
	private void registerChangeListeners() {
		
		addChangeListener(jchkbSendBackupNotification,
				(e) -> controller.setSendNotificationTypeSelection(NotificationType.BACKUP, jchkbSendBackupNotification.isSelected(), false));
		addChangeListener(jchkbSendRestoreNotification,
				(e) -> controller.setSendNotificationTypeSelection(NotificationType.RESTORE, jchkbSendRestoreNotification.isSelected(), false));
		addChangeListener(jchkbSendRollupNotification,
				(e) -> controller.setSendNotificationTypeSelection(NotificationType.ROLLUP, jchkbSendRollupNotification.isSelected(), false));

		// These fire on deselection as well, and each pushes its own fixed strategy without
		// reading the selection state.
		addChangeListener(failedRadio, (e) -> controller.setNotifyStrategy(NotifyStrategy.FAILED, false));
		addChangeListener(warningsRadio, (e) -> controller.setNotifyStrategy(NotifyStrategy.WARNINGS, false));
		addChangeListener(alwaysRadio, (e) -> controller.setNotifyStrategy(NotifyStrategy.ALWAYS, false));
		addChangeListener(recipientsTextField, (e) -> controller.setRecipients(recipientsTextField.getText(), false));
		addChangeListener(fromTextField, (e) -> controller.setFrom(fromTextField.getText(), false));
		addChangeListener(subjectPrefixTextField, (e) -> controller.setSubjectPrefix(subjectPrefixTextField.getText(), false));
		addChangeListener(addAttachmentChk, (e) -> controller.setSendAttachment(addAttachmentChk.isSelected(), false));
		addChangeListener(backupSummaryRadio, (e) -> controller.setAttachmentType(AttachmentType.SUMMARY, false));
		addChangeListener(backupLogsRadio, (e) -> controller.setAttachmentType(AttachmentType.FULL, false));
		addChangeListener(smtpTextField, (e) -> controller.setSmtp(smtpTextField.getText(), false));
		// getPortValue turns empty text into null before any parsing.
		addChangeListener(portTextField, (e) -> controller.setPort(getPortValue(), false));
		addChangeListener(tlsChkBox, (e) -> controller.setTls(tlsChkBox.isSelected(), true));
		// The combo uses a raw item listener so that deselection events can be filtered out in
		// onTlsVersionComboChange.
		tlsVersionCombo.addItemListener(this::onTlsVersionComboChange);
		addChangeListener(requireAuthChkBox, (e) -> controller.setUseAuth(requireAuthChkBox.isSelected(), false));

		// Registers this view for the credential edits handled in propertyChange.
		credController.addUsernamePropertyChangeListener(this);
		credController.addPasswordPropertyChangeListener(this);
	}

	/**
	 * A combo change fires DESELECTED for the old item and then SELECTED for the new one. Only the
	 * latter is forwarded, so going from 1.2 to 1.3 sends just TLS13.
	 */
	private void onTlsVersionComboChange(ItemEvent itemEvent) {
		if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
			ViewTlsVersion viewTlsVersion = (ViewTlsVersion) itemEvent.getItem();

			controller.setTlsVersion(viewTlsVersion.toTlsVersion(), false);
		}
	}

	private Integer getPortValue() {
		// Null or empty text gives null rather than a NumberFormatException; for example "587"
		// gives 587.
		if (Strings.isNullOrEmpty(portTextField.getText())) {
			return null;
		}
		return Integer.parseInt(portTextField.getText());
	}
	
	/**
	 * The first group makes the three strategy radios mutually exclusive; the second does the same
	 * for the two attachment radios.
	 */
	private void addButtonGroups() {
		
		ButtonGroup backupOptionsGroup = new ButtonGroup();
		backupOptionsGroup.add(failedRadio);
		backupOptionsGroup.add(warningsRadio);
		backupOptionsGroup.add(alwaysRadio);

		ButtonGroup backupAttachmentGroup = new ButtonGroup();
		backupAttachmentGroup.add(backupSummaryRadio);
		backupAttachmentGroup.add(backupLogsRadio);
	}
	
	/**
	 * The notification checkboxes are left alone, so the user can always re-enable the page.
	 * Changing the enabled state of the attachment and authentication checkboxes triggers their
	 * property listeners, which cascade to the attachment radios and the credentials UI. The TLS
	 * combo ignores the argument and depends only on the TLS selection and profiling.
	 */
	private void enableFields(boolean enable) {
		
		failedRadio.setEnabled(enable);
		warningsRadio.setEnabled(enable);
		alwaysRadio.setEnabled(enable);
		
		recipientsLbl.setEnabled(enable);
		recipientsTextField.setEnabled(enable);
		fromLbl.setEnabled(enable);
		fromTextField.setEnabled(enable);
		subjectPrefixLabel.setEnabled(enable);
		subjectPrefixTextField.setEnabled(enable);
		smtpLbl.setEnabled(enable);
		smtpTextField.setEnabled(enable);
		portLbl.setEnabled(enable);
		portTextField.setEnabled(enable);
		
		addAttachmentChk.setEnabled(enable);
		
		// the TLS version combo is enabled only when TLS is selected and the version is not profiled
		tlsChkBox.setEnabled(enable);
		tlsVersionCombo.setEnabled(tlsChkBox.isSelected() && !controller.getTlsVersionIsProfiled());
		requireAuthChkBox.setEnabled(enable);
		
		testButton.setEnabled(enable);
		testResultLabel.setEnabled(enable);
	}
	
	/**
	 * Controls email controls availability from outside, e.g. allows
	 * rollup e-mail notifications when local copy is available.
	 * @param localCopyEnabled is rollup enabled
	 */
	public void enableControls(boolean localCopyEnabled) {
		// Unlike the localCopyEnabled property event, this leaves the enabled state of the other
		// fields as it is.
		jchkbSendRollupNotification.setEnabled(localCopyEnabled);
	}

	/**
	 * Enables the dependent fields while any notification type is selected, counting rollup only
	 * while its checkbox is enabled. For example, backup off, restore off and rollup selected but
	 * disabled gives false, so the fields are disabled.
	 */
	private class SendNotificationAction implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			enableFields(
					jchkbSendBackupNotification.isSelected() || 
					jchkbSendRestoreNotification.isSelected() || 
					(jchkbSendRollupNotification.isSelected() && jchkbSendRollupNotification.isEnabled())
					);
		}
	}
}
