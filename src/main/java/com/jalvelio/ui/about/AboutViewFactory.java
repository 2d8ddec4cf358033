/*
 * Builds the about content from brand, account and runtime data each time create is called. Next
 * to the visible labels, it gathers a plain-text copy of the same information in a StringBuilder.
 * A key listener on the outer panel copies that text to the clipboard on Ctrl+C. The OK button
 * only posts a CloseAboutBoxEvent on the event bus, and the returned view recolours its background
 * when developer mode changes.
 */
package com.jalvelio.ui.about;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.ui.UiHotKeys;
import com.jalvelio.ui.ValueTextPane;
import com.jalvelio.ui.account.AccountInfoPanel;
import com.jalvelio.ui.account.AccountInfoPanelFactory;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiBrand;
import com.jalvelio.ui.settings.AccountSetting;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXHyperlink;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class AboutViewFactory {

    private final static Logger LOGGER = LoggerFactory.getLogger(AboutViewFactory.class);

    private final StringResource strRes;
    private final EventBus eventBus;
    private final UiBrand brand;
    private final AccountSetting accountSetting;
    private final UiImages images;
    private final AccountInfoPanelFactory accountInfoPanelFactory;
    private final UiFeatureFlagService uiFeatureFlagService;

    @Autowired
    AboutViewFactory(StringResource strRes, EventBus eventBus, UiBrand brand, AccountSetting accountSetting,
                     UiImages images, AccountInfoPanelFactory accountInfoPanelFactory, UiFeatureFlagService uiFeatureFlagService) {
        this.strRes = strRes;
        this.eventBus = eventBus;
        this.brand = brand;
        this.accountSetting = accountSetting;
        this.images = images;
        this.accountInfoPanelFactory = accountInfoPanelFactory;
        this.uiFeatureFlagService = uiFeatureFlagService;
    }

    AboutView create() {
        ValueTextPane productInfo = new ValueTextPane();
        StringBuilder infoText = new StringBuilder();
        // The title goes into a text pane rather than a label so the user can select part of it;
        // the clipboard listener honours such a selection.
        productInfo.setText(brand.getLongTitle());
        infoText.append(productInfo.getText()).append("\r\n");

        // Product Info
        JPanel center = new JPanel(new MigLayout("ins 5"));
        center.setOpaque(false);
        // Add the product name and copyright
        center.add(productInfo, "wrap");
        center.add(new JLabel("<html>" + strRes.getString("ui.about.copyright") + " &copy; " + brand.getCopyrightYearRange() + ", Example Corp</html>"), "wrap");

        // Support Info
        center.add(new JLabel(strRes.getString("ui.about.product.support")), "gaptop 10, wrap");
        // Opens the home page in the default browser only when the desktop supports browsing;
        // otherwise the click does nothing. A malformed URI or a browser failure is logged as a
        // warning instead of being thrown on the event thread.
        center.add(new JXHyperlink(new AbstractAction(brand.getHomePage()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    try {
                        desktop.browse(new URI(brand.getHomePage()));
                    } catch (Exception ex) {
                        LOGGER.warn("Could not open home page.", ex);
                    }
                }
            }
        }), "grow, wrap");
        // Same pattern for mail: the contact address is prefixed with mailto: to form the URI.
        center.add(new JXHyperlink(new AbstractAction(brand.getContactEmail()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.MAIL)) {
                    try {
                        desktop.mail(new URI("mailto:" + brand.getContactEmail()));
                    } catch (Exception ex) {
                        LOGGER.warn("Could not open contact email.", ex);
                    }
                }
            }
        }), "grow, wrap");

        Optional<AccountDto> accountInfo = accountSetting.getAccount();

        AccountInfoPanel accountInfoPanel = accountInfoPanelFactory.createAboutBoxPanel(accountInfo);

        infoText.append(accountInfoPanel.getAccountInfoText());
        center.add(accountInfoPanel, "gaptop 10, wrap");

        // A missing account counts as not registered, so the label shows the evaluation wording.
        // Only an account whose isRegistered returns true shows the registered wording.
        boolean registered = accountInfo.map(AccountDto::isRegistered)
                .orElse(false);
        final JLabel registrationStatusLabel;
        if (registered) {
            registrationStatusLabel =
                    new JLabel(strRes.getString("ui.about.account.status") + " " +
                            strRes.getString("ui.about.account.registered"));
        } else {
            registrationStatusLabel =
                    new JLabel(strRes.getString("ui.about.account.status") + " " +
                            strRes.getString("ui.about.account.evaluation"));
        }
        infoText.append(registrationStatusLabel.getText()).append("\r\n");

        center.add(registrationStatusLabel, "wrap");

        JLabel javaLabel = new JLabel("Java: " + System.getProperty("java.version"));
        center.add(javaLabel, "wrap");
        infoText.append(javaLabel.getText());

        JButton bt = new JButton();
        bt.setText(strRes.getString("ui.about.ok"));
        bt.setActionCommand("Ok");
        // Closing goes through the bus rather than disposing directly, so the dialog closes only
        // if a subscriber such as the content view is registered at that moment.
        bt.addActionListener(e -> eventBus.post(new CloseAboutBoxEvent()));


        JPanel south = new JPanel();
        south.setOpaque(false);
        south.add(bt);

        JLabel imageLabel = new JLabel(images.splash());

        JPanel main = new JPanel(new BorderLayout());
        main.setOpaque(false);
        main.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // The splash image fills the centre, with the text block above it. Every inner panel is
        // transparent, so the background that the feature-flag view sets on the outer content
        // shows through.
        main.add(imageLabel, "Center");
        main.add(center, "North");

        JPanel content = new JPanel(new BorderLayout());
        content.add(main, "Center");
        content.add(south, "South");

        UiHotKeys.addHotKeyListener(content, new CopyToClipboardKeyAdapter(productInfo, infoText));

        return new FeatureFlagAwareAboutView(content, bt, uiFeatureFlagService);
    }

    /**
     * Makes the content panel follow developer-mode changes. The constructor attaches the mode key
     * listener and registers for change events. It then applies the current mode at once, so the
     * background is correct before any event arrives.
     */
    private static class FeatureFlagAwareAboutView extends AboutView {

        private final JPanel content;

        FeatureFlagAwareAboutView(JPanel content, JButton defaultButton, UiFeatureFlagService uiFeatureFlagService) {
            super(content, defaultButton);
            this.content = content;
            UiDeveloperMode featureFlags = uiFeatureFlagService.getFeatureFlags();
            uiFeatureFlagService.attach(content);
            featureFlags.register(this);
            toggleFeatureFlags(featureFlags);
        }

        @Subscribe
        @SuppressWarnings("unused")
        private void handleFeatureFlagsChanged(UiDeveloperMode.ChangeEvent event) {
            toggleFeatureFlags(event.getFeatureFlags());
        }

        private void toggleFeatureFlags(UiDeveloperMode featureFlags) {
            // Developer mode gives a tinted, non-white background; normal mode uses white.
            content.setBackground(featureFlags.isDeveloperMode() ? new Color(0xff, 0xf0, 0xf0) : Color.WHITE);
        }
    }

    /**
     * Copies the gathered about text to the system clipboard on Ctrl+C, unless the user has
     * selected part of the title; then the key event goes to the default handling instead.
     */
    private static class CopyToClipboardKeyAdapter extends KeyAdapter {

        private final JTextPane productInfo;
        private final StringBuilder infoText;

        CopyToClipboardKeyAdapter(JTextPane productInfo, StringBuilder infoText) {
            this.productInfo = productInfo;
            this.infoText = infoText;
        }

        private boolean isKey(KeyEvent e) {
            // Checks the extended modifier mask, so Ctrl held together with other modifiers such
            // as Shift still matches.
            return (e.getKeyCode() == KeyEvent.VK_C) && ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0);
        }

        private boolean isProductInfoTextSelected() {
            // A selection counts only while the title pane has focus, so a leftover selection in
            // an unfocused pane does not block the full copy.
            return productInfo.hasFocus() && (productInfo.getSelectedText() != null) && (productInfo.getSelectedText().length() > 0);
        }

        @Override
        public void keyPressed(KeyEvent e) {
            if (isKey(e) && !isProductInfoTextSelected()) {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(new StringSelection(infoText.toString()), null);
            } else {
                super.keyPressed(e);
            }
        }
    }
}
