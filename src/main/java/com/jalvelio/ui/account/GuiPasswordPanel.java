/*
 * Shows a password prompt, checks the entry locally and then posts it to the server's account
 * password check, reporting the result over the event bus. Pressing OK runs validate(), then
 * beforeValidate() and commitWorker(), which hands commit() to the request service; its callback
 * restores the controls and either posts pass and stop events or shows an error. commit() and that
 * callback share the validatePassword and errorMessage fields. Key and document listeners hide the
 * error label, and the key listener enables OK only while the field holds text.
 */
package com.jalvelio.ui.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.PasswordFactory;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiInfoPanel;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.validation.response.ErrorInfo;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

public class GuiPasswordPanel {
    private final JPanel rootPanel;
    private final JPasswordField passwordField;
    private final JLabel errorLabel;
    private final StringResource strRes;
    private final EventBus eventBus;
    private final JButton okButton;
    private final JPanel contentPanel;
    private final JPanel buttonPanel;
    private final UiInfoPanel busyPanel;
    private final JPanel statusPanel;
    private final GuiPasswordEvent.EventType type;
    private static final Logger log = LoggerFactory.getLogger(GuiPasswordPanel.class);
    private final RestService restService;
    private final AsyncRequestService requestService;
    private final RestErrorInfoUtilities.Parser restErrorInfoParser;
    /**
     * Written by commit() and read by the commitWorker callback: set true on a 204 reply and false
     * on a client or server HTTP error.
     */
    private boolean validatePassword;
    /**
     * Text shown when the server rejects the password; set by commit() only on an HTTP error.
     */
    private String errorMessage;

    GuiPasswordPanel(
	StringResource strRes,
	UiStyles uiStyles,
	EventBus eventBus,
	UiImages uiImages,
	GuiPasswordEvent.EventType type,
	RestService restService,
	AsyncRequestService requestService,
	RestErrorInfoUtilities restErrorInfoUtilities,
	PasswordFactory passwordFactory)
    {
	this.strRes = strRes;
	this.eventBus = eventBus;
	this.type = type;
	this.restService = restService;
	this.requestService = requestService;
	this.restErrorInfoParser = restErrorInfoUtilities.parser();
	this.validatePassword = false;

	this.passwordField = passwordFactory.createPasswordField(25);
	this.errorLabel = new JLabel();
	this.errorLabel.setForeground(uiStyles.getWarningForeground());
	Font font = this.errorLabel.getFont();
	this.errorLabel.setFont(font.deriveFont(Font.BOLD));
	this.errorLabel.setVisible(false);

	busyPanel = new UiInfoPanel(strRes, uiImages);
	// The busy panel starts hidden with an empty loading text; setBusy() toggles its visibility.
	busyPanel.showLoading(UiText.resource(""));
	busyPanel.setVisible(false);

	contentPanel = new JPanel(new MigLayout("ins 0", ""));
	rootPanel = new JPanel(new MigLayout("ins 10"));

	// Runs after each key release, so deleting the last character disables OK again, and any
	// typing clears an old error.
	KeyListener listener = new KeyAdapter() {
	    public void keyReleased(KeyEvent e) {
		boolean ready = GuiPasswordPanel.this.passwordField.getPassword().length > 0;
		GuiPasswordPanel.this.okButton.setEnabled(ready);
		GuiPasswordPanel.this.errorLabel.setVisible(false);
	    }
	};
	this.passwordField.addKeyListener(listener);

	this.okButton = new JButton(strRes.getString("ui.gui.password.ok"));
	this.okButton.addActionListener(e -> onOkExecuted());
	this.okButton.setEnabled(false);

	JButton cancelButton = new JButton(strRes.getString("ui.gui.password.cancel"));
	cancelButton.addActionListener(e -> cancel());
	cancelButton.setEnabled(true);

	// MigLayout "push" moves both buttons to the right and "sg" puts them in one size group, so
	// they share a width.
	this.buttonPanel = new JPanel(new MigLayout("ins 0 10 0 0", "push[sg][sg]"));
	this.buttonPanel.add(this.okButton, "growx");
	this.buttonPanel.add(cancelButton, "growx");

	this.statusPanel = new JPanel(new MigLayout("ins 0, fill"));
	this.statusPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
	// The error label and busy panel share one right-aligned cell; "hidemode 2" gives the busy
	// panel zero size while it is hidden.
	this.statusPanel.add(this.errorLabel, "split 2, skip, al right, span");
	this.statusPanel.add(this.busyPanel.getUI(), "hidemode 2, al right");
	// Reserves a 200x30 status row whichever of the label or the busy panel is shown.
	this.statusPanel.setPreferredSize(new Dimension(200, 30));

	this.contentPanel.add(this.passwordField, "al right, gaptop 10, span, wrap");
	this.contentPanel.add(this.statusPanel, "al right, span");
	this.contentPanel.add(this.buttonPanel, "al right");

	this.rootPanel.add(new JLabel(strRes.getString("ui.account.password.heading")), "gaptop 10, al center, wrap");
	this.rootPanel.add(this.contentPanel, "Center");

	// Fires on every text change, including the setText("") after a passed check, and hides any
	// error shown.
	DocumentListener onChange = new DocumentListener() {
	    public void insertUpdate(DocumentEvent e) {
		changedUpdate(e);
	    }

	    public void removeUpdate(DocumentEvent e) {
		changedUpdate(e);
	    }

	    public void changedUpdate(DocumentEvent e) {
		GuiPasswordPanel.this.errorLabel.setVisible(false);
	    }
	};
	this.passwordField.getDocument().addDocumentListener(onChange);
    }

    /**
     * Acts only if this panel sits inside parent; making OK the default button lets Enter submit.
     */
    public void setFocus(JPanel parent) {
	if(parent.isAncestorOf(this.rootPanel)) {
	    this.rootPanel.getRootPane().setDefaultButton(this.okButton);
	    this.passwordField.requestFocus();
	}
    }

    public JPanel getUI() {
	return this.rootPanel;
    }

    /**
     * Selecting all the text means the next keystrokes replace the rejected password.
     */
    private void passwordFail() {
	this.passwordField.requestFocus();
	this.passwordField.selectAll();
	this.errorLabel.setVisible(true);
    }

    private void cancel() {
	eventBus.post(new GuiPasswordCancelEvent(type));
    }

    private void onOkExecuted() {
	log.debug("OK executed.");
	// On failure validate() has already shown its message, so no request is sent.
	if(validate()) {
	    beforeValidate();
	    commitWorker();
	}
    }

    private void commitWorker() {
	// The password is copied out of the field before the request, so commit() does not read the
	// Swing component.
	final String password = new String(this.passwordField.getPassword());
	// The callback's flag tells whether the command completed; false shows the generic "unable to
	// validate" text, true defers to validatePassword.
	requestService.doCommand(() -> commit(password),
	    success -> {
		afterValidate();
		if(success) {
		    if(validatePassword) {
			// Clears the field, then posts the pass event before the stop event.
			passwordField.setText("");
			eventBus.post(new GuiPasswordPassEvent(type));
			eventBus.post(new GuiPasswordStopEvent(type));
		    } else {
			setErrorLabel(errorMessage);
			passwordFail();
		    }
		} else {
		    setErrorLabel(strRes.getString("ui.gui.password.unable.to.validate"));
		    passwordFail();
		}
	    });
    }

    /**
     * Sends the password as a form field named "password". A 204 marks it valid. A 400 means the
     * wrong password. Any other 4xx or 5xx takes its detail from the parsed error body, and
     * checkState throws IllegalStateException if none can be parsed. Other exceptions are not
     * caught here.
     */
    private void commit(String password)
    {
	try {
	    String url = "account/validate-password";
	    ResponseEntity<String> response =
		    restService.postForEntity(url, new LinkedMultiValueMap<>(Map.of("password", List.of(password))), String.class);
	    // the server answers 204 when the password is correct
	    if(response.getStatusCode().equals(HttpStatus.NO_CONTENT)) {
		validatePassword = true;
	    }
	} catch (HttpClientErrorException | HttpServerErrorException throwable) {
	    if(throwable.getStatusCode().equals(HttpStatus.BAD_REQUEST)) {
		errorMessage = strRes.getString("ui.gui.password.incorrect");
	    } else {
	    	Optional<ErrorInfo> errorInfo = restErrorInfoParser.parse(throwable);
		Preconditions.checkState(errorInfo.isPresent(), "No error info present");
	    	errorMessage = errorInfo.get().getDetail();
	    }
	    validatePassword = false;
	}
    }

    private void beforeValidate() {
	setBusy(true);
	enableComponents(false);
	// Predefined cursor 3 is Cursor.WAIT_CURSOR; afterValidate() restores 0, the default cursor.
	this.rootPanel.setCursor(Cursor.getPredefinedCursor(3));
    }

    private void afterValidate() {
	enableComponents(true);
	this.rootPanel.setCursor(Cursor.getPredefinedCursor(0));
	setBusy(false);
    }

    /**
     * Counts UTF-16 characters: a 255-character password passes, while 256 gets the maximum-length
     * message formatted with 255. An empty field gets the "empty" message.
     */
    public boolean validate() {
	String password = new String(this.passwordField.getPassword());
	if(Strings.isNullOrEmpty(password)) {
	    setErrorLabel(this.strRes.getString("ui.gui.password.empty"));
	    return false;
	} else if(password.length() > 255) {
	    setErrorLabel(MessageFormat.format(this.strRes.getString("ui.maximum.password.length.0"),
		    new Object[] { Integer.valueOf(255) }));
	    return false;
	} else {
	    return true;
	}
    }

    private void setErrorLabel(String message) {
	// The HTML wrapper lets a long message wrap inside the label, right-aligned.
	this.errorLabel.setText("<html><div style='text-align: right;'>" + message + "</div></html>");
	// Hiding the busy panel keeps the spinner and the error from showing together.
	this.busyPanel.setVisible(false);
	this.errorLabel.setVisible(true);
    }

    /**
     * Turning busy on hides the error; turning it off leaves the error label as it is.
     */
    public void setBusy(boolean busy) {
	if(busy) {
	    this.errorLabel.setVisible(false);
	}
	this.busyPanel.setVisible(busy);
    }

    JButton getDefaultButton() {
        return this.okButton;
    }

    GuiPasswordEvent.EventType getType() {
	return this.type;
    }

    /**
     * Only OK and the field are toggled; Cancel stays usable while a check is running.
     */
    private void enableComponents(boolean enabled) {
	this.okButton.setEnabled(enabled);
	this.passwordField.setEnabled(enabled);
    }

    /**
     * Every nested panel gets the same color so none shows a different background inside the root.
     */
    public void setBackgroundColor(Color color) {
        this.contentPanel.setBackground(color);
        this.statusPanel.setBackground(color);
        this.buttonPanel.setBackground(color);
        this.rootPanel.setBackground(color);
    }
}
