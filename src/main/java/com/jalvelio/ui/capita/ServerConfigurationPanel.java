/*
 * Builds the form for adding or editing an SQL server entry and keeps it in step with a
 * ServerConfigController in both directions. Edits to the server-name and dump-path fields are
 * pushed into ServerConfigController, and so are username and password changes reported by the
 * embedded credentials controller. Property-change events coming back set the fields, the heading,
 * the busy state and the error line. Save hands the whole panel to the controller and shows any
 * ValidationException through the inherited handler. Connection, path, name-conflict and
 * whitespace-password failures arrive later as events.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.ui.credentials.CredentialsUiController;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.credentials.CredentialsUiPanelViewConfig;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.validation.ValidationException;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the SQL server configuration inputs: server name and username, password controls, and dump location picker. It
 * offers save, cancel, and browse actions; shows busy state and inline errors; and delegates persistence and validation to
 * ServerConfigController.
 */
class ServerConfigurationPanel extends AbstractConfigurationPanel implements PropertyChangeListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(ServerConfigurationPanel.class);
  private final UiImages uiImages;
  private final ServerConfigController controller;
  private final StringResource strRes;
  private final CapitaModule capitaModule;
  private final CredentialsUiController credController;
  private JTextField serverNameTxt;
  private JTextField outputPathTxt;
  private JLabel errorLabel;
  private JLabel busyLabel;
  private JLabel headingLabel;
  private JButton saveButton;
  private JButton cancelButton;
  private JButton browseButton;
  /**
   * Listens for clicks on the error line. Only a serverConnectionError event turns it on, and the
   * path, name-conflict and whitespace-password errors turn it off again.
   */
  private FaqLinkAdapter linkAdapter;
  /**
   * One hand cursor shared by all instances, shown over the error line while it offers the FAQ
   * link.
   */
  private static final Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);

  ServerConfigurationPanel(StringResource strRes,
                           UiImages uiImages,
                           ServerConfigController controller,
                           CapitaModule capitaModule,
                           FileChooserFactory fileChooserFactory,
                           CredentialsUiFactory credentialsUiFactory) {
    super(fileChooserFactory);
    this.strRes = strRes;
    this.uiImages = uiImages;
    this.controller = controller;
    this.capitaModule = capitaModule;
    // Build credentials controller/view before the panel layout uses it
    credController = credentialsUiFactory.createController();
    // The username and password labels come from these string-resource keys, and the white
    // background matches the rest of the panel.
    final CredentialsUiPanelViewConfig config = new CredentialsUiPanelViewConfig(
            50,
            "capita.lbl.sql.username",
            "capita.lbl.sql.password",
            0,
            25
    ).withBackgroundColor(Color.WHITE);
    credController.setView(credentialsUiFactory.createView(credController, config));
    build();
  }

  /**
   * Opens the FAQ link in the system browser when the error line is clicked, but only while active
   * is set and the desktop supports browsing. A malformed link or a failed browser launch is
   * logged as a warning and otherwise ignored.
   */
  class FaqLinkAdapter extends MouseAdapter {
    boolean active;

    void setActive(boolean active) {
      this.active = active;
    }

    @Override
    public void mouseClicked(MouseEvent me) {
      if (active && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        try {
          final String faqLink = strRes.getString("capita.link.faq" + ".972");
          Desktop.getDesktop().browse(new URI(faqLink));
        } catch (URISyntaxException | IOException e) {
          LOGGER.warn(strRes.getString("capita.link.failed"), e);
        }
      }
    }
  }

  @Override
  void build() {
    // propertyChange uses the widgets created below, so the controller must not fire events until
    // build() has returned.
    controller.addPropertyChangeListener(this);
    setLayout(new MigLayout("ins 0, fillx"));
    setBackground(Color.WHITE);
    // Heading
    headingLabel = new JLabel();
    headingLabel.setFont(headingLabel.getFont().deriveFont(Font.BOLD, 16));
    add(headingLabel, "gaptop 10, gapleft 5, span, wrap");
    add(new JSeparator(), "gapleft 5, gapright 5, span, grow, wrap");
    // Fields Panel
    final JPanel configPanel = new JPanel(new MigLayout("ins 0"));
    configPanel.setBackground(Color.WHITE);
    final var serverNameLabel = new JLabel(strRes.getString("capita" + ".lbl" + ".servername"));
    final var outputPathLabel = new JLabel(strRes.getString("capita" + ".lbl" + ".sql" + ".dump" + ".path"));
    serverNameTxt = new JTextField(50);
    outputPathTxt = new JTextField(50);
    final ImageIcon imageIcon = uiImages.loading();
    busyLabel = new JLabel(imageIcon);
    busyLabel.setText(strRes.getString("capita.server.testing.message"));
    // Makes the label the icon's image observer, so the label repaints as the loading image
    // changes.
    imageIcon.setImageObserver(busyLabel);
    busyLabel.setVisible(false);
    linkAdapter = new FaqLinkAdapter();
    errorLabel = new JLabel();
    errorLabel.setVisible(false);
    errorLabel.setForeground(CapitaUI.COLOR_ERROR);
    // Clicks here reach the FAQ adapter, which ignores them unless a server connection error has
    // activated it.
    errorLabel.addMouseListener(linkAdapter);
    // Wire listeners: push view -> controller
    addChangeListener(serverNameTxt, c -> controller.setServerName(serverNameTxt.getText(), false));
    addChangeListener(outputPathTxt, c -> controller.setDumpPath(outputPathTxt.getText(), false));
    // Bridge Credentials controller properties to this panel via PropertyChange API
    credController.addUsernamePropertyChangeListener(this);
    credController.addPasswordPropertyChangeListener(this);
    browseButton = new JButton(strRes.getString("capita" + ".btn" + ".browse"));
    browseButton.setMinimumSize(preferredButtonSize);
    // Browse fills outputPathTxt through the inherited directory chooser.
    browseButton.addActionListener(e -> chooseDirectory(outputPathTxt));
    saveButton = new JButton(strRes.getString("capita" + ".btn" + ".save"));
    saveButton.setMinimumSize(preferredButtonSize);
    saveButton.addActionListener(c -> saveServer());
    cancelButton = new JButton(strRes.getString("capita" + ".btn" + ".cancel"));
    cancelButton.setMinimumSize(preferredButtonSize);
    // Cancel is left entirely to the controller, with this panel passed as the argument.
    cancelButton.addActionListener(c -> controller.cancelServerConfiguration(this));
    final var messagePanel = new JPanel(new MigLayout("ins 0"));
    messagePanel.setBackground(Color.WHITE);
    // hidemode 3 removes a hidden label from the layout. The fixed 40-pixel preferred height gives
    // the message row the same size whether the busy label, the error label or neither is shown.
    messagePanel.setPreferredSize(new Dimension(100, 40));
    messagePanel.add(busyLabel, "pushx, hidemode 3, " + "span, gaptop 7, al right, wrap");
    messagePanel.add(errorLabel, "pushx, hidemode 3, " + "span, gaptop 7, al right, wrap");
    configPanel.add(serverNameLabel, "gapleft 82, gaptop 5, al right");
    configPanel.add(serverNameTxt, "gapleft 1, pushx, grow, h 25, wrap");
    // Credentials panel (reusable UI)
    configPanel.add(credController.getView(), "gapleft 75, span 2, " + "grow, al right, wrap");
    configPanel.add(outputPathLabel, "gapleft 82, gaptop 5, al right");
    configPanel.add(outputPathTxt, "gapleft 1, pushx, grow, h 25");
    configPanel.add(browseButton, "wrap");
    configPanel.add(messagePanel, "gapleft 75, grow, span, al right, wrap");
    configPanel.add(new JSeparator(), "span, gapleft 75, gaptop " + "5, grow, wrap");
    // cell 1 6 pins Cancel to column 1 of row 6, and Save takes the next cell of that row.
    configPanel.add(cancelButton, "gaptop 10, gapright 20, cell 1 6, " + "al right");
    configPanel.add(saveButton, "wrap");
    // Caps the form at 800 pixels wide; the 10000 height is large enough not to limit it.
    configPanel.setMaximumSize(new Dimension(800, 10000));
    add(configPanel, "gaptop 25, gapright 50, grow");
  }

  /**
   * Only validation failures are caught here and shown through the inherited handleException.
   * Connection, path and name failures come back later as property-change events.
   */
  private void saveServer() {
    try {
      controller.saveServerConfiguration(this);
    } catch (ValidationException e) {
      handleException(e);
    }
  }

  /**
   * Disables every input and button while busy and re-enables them afterwards. The credentials
   * inputs are toggled through their controller because this panel does not hold those widgets.
   */
  private void setBusy(boolean busy) {
    busyLabel.setVisible(busy);
    serverNameTxt.setEnabled(!busy);
    credController.setUIEnabled(!busy, false);
    outputPathTxt.setEnabled(!busy);
    browseButton.setEnabled(!busy);
    saveButton.setEnabled(!busy);
    cancelButton.setEnabled(!busy);
  }

  /**
   * Dispatches on the property name and ignores unknown names. Values are cast without checks, so
   * each event must carry the type its branch expects: a String for text values and a boolean for
   * flags, where a null flag fails on unboxing.
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    final String propertyName = evt.getPropertyName();
    if ("serverName".equals(propertyName)) {
      serverNameTxt.setText((String) evt.getNewValue());
    } else if ("dumpPath".equals(propertyName)) {
      outputPathTxt.setText((String) evt.getNewValue());
    } else if ("username".equals(propertyName)) {
      // Values from ServerConfigController are copied into the credentials view here, while the
      // credentials_ branches below copy the other way.
      credController.setUsername((String) evt.getNewValue());
    } else if ("password".equals(propertyName)) {
      credController.setPassword((String) evt.getNewValue());
    } else if ("testingServer".equals(propertyName)) {
      // When testing starts, any old error is hidden and input is locked. When it ends, input is
      // unlocked, but an error shown in the meantime stays visible.
      final boolean testing = (boolean) evt.getNewValue();
      if (testing) {
        errorLabel.setVisible(false);
      }
      busyLabel.setVisible(testing);
      setBusy(testing);
    } else if ("encryptionError".equals(propertyName)) {
      // Shown through the inherited showMessage rather than on the inline error line.
      showMessage(strRes.getString("capita" + ".credentials" + ".not" + ".decrypted"));
    } else if ("serverConnectionError".equals(propertyName)) {
      // Unlike the other errors, this one's visibility follows the event's value. It is also the
      // only error that shows the hand cursor and enables the FAQ link.
      errorLabel.setVisible((boolean) evt.getNewValue());
      errorLabel.setText(strRes.getString("capita" + ".server" + ".saving" + ".error"));
      errorLabel.setCursor(handCursor);
      linkAdapter.setActive(true);
    } else if ("serverPathSaveError".equals(propertyName)) {
      // Only the busy label is hidden here; the inputs stay as they are until a testingServer
      // event calls setBusy.
      busyLabel.setVisible(false);
      errorLabel.setVisible(true);
      errorLabel.setText(strRes.getString("capita" + ".save.failed" + ".directory.not.exists"));
      errorLabel.setCursor(Cursor.getDefaultCursor());
      linkAdapter.setActive(false);
    } else if ("serverNameConflict".equals(propertyName)) {
      busyLabel.setVisible(false);
      errorLabel.setVisible(true);
      errorLabel.setText(strRes.getString("capita" + ".server" + ".name" + ".conflict"));
      errorLabel.setCursor(Cursor.getDefaultCursor());
      linkAdapter.setActive(false);
    } else if ("whitespacePasswordError".equals(propertyName)) {
      busyLabel.setVisible(false);
      errorLabel.setVisible(true);
      errorLabel.setText(strRes.getString("capita" + ".whitespace" + ".password" + ".error"));
      errorLabel.setCursor(Cursor.getDefaultCursor());
      linkAdapter.setActive(false);
    } else if ("isEditing".equals(propertyName)) {
      final boolean isEditing = (boolean) evt.getNewValue();
      // Picks the edit or add heading and formats it with MessageFormat, which puts capitaModule's
      // string form in place of {0} in the resource text.
      final String key = isEditing ? "capita.lbl.edit" + ".0" + ".server" : "capita.lbl.add" + ".0" + ".server";
      headingLabel.setText(MessageFormat.format(strRes.getString(key), capitaModule));
    } else if ("credentials_username".equals(propertyName)) {
      // Forward username updates from the credentials controller to the server config controller
      controller.setUsername((String) evt.getNewValue(), false);
    } else if ("credentials_password".equals(propertyName)) {
      controller.setPassword((String) evt.getNewValue(), false);
    }
  }
}
