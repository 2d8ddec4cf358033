/*
 * Swing panel that edits proxy settings: a no-proxy/HTTP radio pair, host and port fields, an
 * authentication checkbox with an embedded credentials panel, and a bypass list. Each edit goes at
 * once to UiProxyViewController through item and document listeners. The package-private setters
 * let the controller fill the widgets, and they fire those same listeners, so loaded values are
 * echoed back to the controller. Host, port, checkbox and bypass list are enabled only for HTTP,
 * and the credentials panel only when HTTP is chosen and the checkbox is ticked.
 */
package com.jalvelio.ui.proxy;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.NumberDocument;
import com.jalvelio.ui.credentials.CredentialsUiController;
import com.jalvelio.ui.credentials.CredentialsUiFactory;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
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

/**
 * User Interface for capturing proxy configuration.
 */
public class UiProxyView extends JPanel implements PropertyChangeListener {
    private final UiProxyViewController controller;

    private final StringResource strRes;
    private final CredentialsUiController credController;

    private JRadioButton noProxyRadio;
    private JRadioButton useHttpProxyRadio;

    private JLabel proxyHostLbl;
    private JTextField proxyHostTxt;

    private JLabel proxyPortLbl;
    private JTextField proxyPortTxt;

    private JCheckBox useAuthChkBox;
    private JLabel proxyWhiteListLbl;
    private JTextArea proxyWhiteListArea;

    public UiProxyView(UiProxyViewController controller,
                       StringResource strRes,
                       CredentialsUiFactory credentialsFactory) {
        this.controller = controller;
        this.strRes = strRes;

        // The controller gets this view before any widget exists. The credentials controller must
        // exist before build, which registers listeners on it and adds its view to the layout.
        controller.setView(this);
        credController = credentialsFactory.createController();
        credController.setView(credentialsFactory.createView(credController));

        build();
    }

    private void build() {
        setLayout(new MigLayout("ins 5, fillx"));

        noProxyRadio = new JRadioButton(strRes.getString("proxy.lbl.no.proxy"));
        // The action command carries the proxy type's string form, so the shared action listener
        // below can turn it back into a type with valueOf.
        noProxyRadio.setActionCommand(UiProxyType.NONE.toString());
        useHttpProxyRadio = new JRadioButton(strRes.getString("proxy.lbl.http.proxy"));
        useHttpProxyRadio.setActionCommand(UiProxyType.HTTP.toString());

        // Grouping makes the radios mutually exclusive: selecting one deselects the other, and
        // both then fire item events.
        ButtonGroup proxyGroup = new ButtonGroup();
        proxyGroup.add(noProxyRadio);
        proxyGroup.add(useHttpProxyRadio);

        proxyHostLbl = new JLabel(strRes.getString("proxy.lbl.host"));
        proxyHostTxt = new JTextField(20);

        proxyPortLbl = new JLabel(strRes.getString("proxy.lbl.port"));
        proxyPortTxt = new JTextField(5);
        proxyPortTxt.setDocument(new NumberDocument(5));

        useAuthChkBox = new JCheckBox(strRes.getString("proxy.lbl.proxy.requires.auth"));

        proxyWhiteListLbl = new JLabel(strRes.getString("proxy.lbl.bypass"));
        proxyWhiteListArea = new JTextArea(5, 15);
        proxyWhiteListArea.setToolTipText(strRes.getString("proxy.tooltip.whitelist"));

        // Runs on a click or doClick of either radio, not on setSelected. Credentials also need
        // the checkbox ticked, e.g. choosing no proxy disables the credentials panel even while
        // the checkbox stays selected.
        ActionListener proxyGroupActionListener = e -> {
            UiProxyType proxyType = UiProxyType.valueOf(e.getActionCommand());
            boolean proxyEnabled = proxyType != UiProxyType.NONE;
            enableComponents(proxyEnabled,
                    proxyHostLbl,
                    proxyHostTxt,
                    proxyPortLbl,
                    proxyPortTxt,
                    useAuthChkBox,
                    proxyWhiteListLbl,
                    proxyWhiteListArea);
            enableCredentialsComponents(proxyEnabled && useAuthChkBox.isSelected());
        };
        useHttpProxyRadio.addActionListener(proxyGroupActionListener);
        noProxyRadio.addActionListener(proxyGroupActionListener);
        // Re-evaluates the credentials panel and also requires the HTTP radio, so ticking the box
        // under no proxy keeps the panel disabled.
        useAuthChkBox.addItemListener(e -> {
            boolean useAuth = e.getStateChange() == ItemEvent.SELECTED;
            enableCredentialsComponents(useAuth && useHttpProxyRadio.isSelected());
        });

        // Both radios report on select and deselect, and each maps its own state to a type. A
        // switch from no proxy to HTTP therefore sends HTTP twice, once from the deselected radio
        // and once from the selected one.
        addChangeListener(noProxyRadio, c -> controller.setProxyType(noProxyRadio.isSelected() ? UiProxyType.NONE : UiProxyType.HTTP));
        addChangeListener(useHttpProxyRadio, c -> controller.setProxyType(useHttpProxyRadio.isSelected() ? UiProxyType.HTTP : UiProxyType.NONE));
        // Text fields report through deferred document listeners, so the controller reads the full
        // text after each edit completes.
        addChangeListener(proxyHostTxt, c -> controller.setProxyHost(proxyHostTxt.getText()));
        addChangeListener(proxyPortTxt, c -> controller.setProxyPort(getPort()));
        addChangeListener(useAuthChkBox, c -> controller.setUseAuth(useAuthChkBox.isSelected()));
        addChangeListener(proxyWhiteListArea, c -> controller.setWhiteList(proxyWhiteListArea.getText()));
        credController.addUsernamePropertyChangeListener(this);
        credController.addPasswordPropertyChangeListener(this);

        add(noProxyRadio, "span, wrap");
        add(useHttpProxyRadio, "span, wrap");
        add(proxyHostLbl, "gapleft 25");
        add(proxyHostTxt, "gapleft 15, pushx, growx");
        add(proxyPortLbl, "gapleft 5");
        add(proxyPortTxt, "gapleft 5, grow, wrap");
        add(useAuthChkBox, "gapleft 20, gaptop 10, span, wrap");
        add(credController.getView(), "gapleft 40, span, grow, gapright 75, wrap");
        add(proxyWhiteListLbl, "gapleft 25, gaptop 10, span, wrap");
        add(new JScrollPane(proxyWhiteListArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), "gapleft 25, span, grow, wrap");
        add(new JLabel(strRes.getString("proxy.lbl.tip")), "gapleft 25, span, gaptop 10, wrap");
    }

    /**
     * An empty field yields null rather than zero, e.g. "" gives null and "8080" gives 8080.
     */
    private Integer getPort() {
        String text = proxyPortTxt.getText();
        return ((text != null) && (!text.isEmpty())) ? Integer.valueOf(text) : null;
    }

    /**
     * Adapts item events into ChangeEvents with the button as source, so the same lambda type
     * serves toggles and text fields; it fires on selection and deselection alike.
     */
    private static void addChangeListener(JToggleButton component, ChangeListener changeListener) {
        component.addItemListener(e -> changeListener.stateChanged(new ChangeEvent(component)));
    }

    /**
     * All three document callbacks funnel into one notification posted with invokeLater, so the
     * listener runs after the document mutation finishes and sees the new text. A component with
     * no document gets no listener.
     */
    private static void addChangeListener(JTextComponent component, ChangeListener changeListener) {
        DocumentListener listener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                SwingUtilities.invokeLater(() -> changeListener.stateChanged(new ChangeEvent(component)));
            }
        };
        Document document = component.getDocument();
        if (document != null) {
            document.addDocumentListener(listener);
        }
    }

    private void enableComponents(boolean enabled, JComponent... components) {
        for (JComponent comp : components) {
            comp.setEnabled(enabled);
        }
    }

    private void enableCredentialsComponents(boolean enabled) {
        credController.setUIEnabled(enabled, true);
    }

    /**
     * Uses doClick rather than setSelected so the radio action listener runs and the enabled state
     * matches the loaded type. Any type other than NONE or HTTP is rejected.
     */
    void setProxyType(UiProxyType proxyType) {
        switch (proxyType) {
            case NONE:
                noProxyRadio.doClick();
                break;
            case HTTP:
                useHttpProxyRadio.doClick();
                break;
            default:
                throw new IllegalArgumentException("Unsupported proxy type: " + proxyType);
        }
    }

    /**
     * setText fires the document listener, so the loaded host is pushed back to the controller.
     */
    void setHost(String hostName) {
        proxyHostTxt.setText(hostName);
    }

    /**
     * Written as text, so the port listener parses it back to the same number.
     */
    void setPort(int port) {
        proxyPortTxt.setText(String.valueOf(port));
    }

    void setUserName(String userName) {
        credController.setUsername(userName);
    }

    void setPassword(String password) {
        credController.setPassword(password);
    }

    void setWhitelist(String whitelist) {
        proxyWhiteListArea.setText(whitelist);
    }

    /**
     * setSelected fires item listeners when the state changes, updating credentials enablement and
     * the controller's auth flag.
     */
    void setAuthenticationRequired(boolean required) {
        useAuthChkBox.setSelected(required);
    }

    void showError(String error) {
        JOptionPane.showMessageDialog(this,
                error,
                strRes.getString("proxy.error.title"),
                JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("credentials_username")) {
            controller.setProxyUsername((String) evt.getNewValue());
        } else if (evt.getPropertyName().equals("credentials_password")) {
            controller.setProxyPassword(((String) evt.getNewValue())
                    .toCharArray());
        }
    }
}
