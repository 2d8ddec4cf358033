/*
 * Builds a scrollable Swing wizard page where the user enters an account name, password and
 * encryption key, each secret field with its own reveal toggle, backed by an AccountDetailsModel
 * that decides which confirmation fields appear and runs the checks. validateControls asks the
 * model to validate the typed values and shows at most one warning, while getData copies the field
 * values into the model. onEnter shows the caps-lock hints, starts a polling timer for them and
 * installs a validating Next action; onExit stops that timer and restores the controller's Next
 * action, so it relies on onEnter having run first. The nested Creator builds a fresh model and
 * page on demand.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.PasswordFactory;
import com.jalvelio.ui.UiInfoLabel;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.wizard.WizardPage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Scrollable;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXHyperlink;

/**
 * A wizard page for entering account details.
 * <pre>
 * Controls:
 *   Username
 *   Password
 *   Password confirm
 *   Encryption Key
 *   Encryption Key confirm
 *
 *   Scrollable: Whole page
 *
 * Logic:
 *   The username, password and key are stored into the model when the page data is fetched.
 *
 *   The validation will show one warning label at a time. Username and Password warnings have
 *   priority over Encryption key warnings.
 *
 *   The confirmation fields are only shown when the model asks for them.
 * </pre>
 */
public class AccountDetailsPage extends WizardPage implements ValidateOnNextWizardPage {
    private static final Color COLOR_ERROR_LABEL = Color.orange;

    private final StringResource strRes;
    /**
     * Holds the mode flags and validation rules; getData writes the entered values back into this
     * same instance.
     */
    private final AccountDetailsModel model;

    private final UiImages uiImages;
    private final JLabel      capsOn;
    private final JLabel      keyCapsOn;
    private final JTextField  accountNameTextField;
    private final JPasswordField passwordTextField;
    private final JPasswordField passwordConfirmTextField;
    private final JLabel      passwordWarningLabel;
    /**
     * Holds every control of the page and is wrapped in a scroll pane at the end of the
     * constructor.
     */
    private ContentScrollPanel detailPanel;
    private final JPasswordField keyTextField;
    private final JPasswordField keyConfirmTextField;
    private final JLabel      keyWarningLabel;
    /**
     * Stays null until the first onEnter, then is reused on later entries.
     */
    private Timer capsTimer;

    /**
     * Panel used as the scrollable view of the page content.
     */
    private static class ContentScrollPanel extends JPanel implements Scrollable {

        /**
         * A 1x1 preferred viewport size keeps the scroll pane from asking for the panel's full
         * size, so the BorderLayout centre decides the visible area and scroll bars appear when
         * the content is larger.
         */
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(1, 1);
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Scroll steps are in pixels: one per unit scroll and ten per block scroll.
            return 1;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 10;
        }

        /**
         * Not tracking the viewport width or height keeps the panel at its preferred size, so it
         * is never squeezed below what MigLayout wants and the as-needed scroll bars take over
         * instead.
         */
        @Override
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    private void addDetailScrollPane(ContentScrollPanel scrollView) {
        JScrollPane detailScrollPane = new JScrollPane(scrollView);
        detailScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        detailScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Empty border so the scroll pane draws no frame around the content.
        detailScrollPane.setBorder(BorderFactory.createEmptyBorder());
        add(detailScrollPane, BorderLayout.CENTER);
    }

    /**
     * Construct the wizard page.
     *
     * @param strRes   localisation dealer
     * @param style    used for styling the graphic bits of the page
     * @param model    contains all the data used by the page
     * @param uiImages images used for the reveal buttons
     */
    AccountDetailsPage(StringResource strRes, UiStyles.WizardStyle style, AccountDetailsModel model,
                       SetupConnectionAction setupConnectionAction, PasswordFactory passwordFactory,
                       UiImages uiImages) {
        super(strRes.getString("ui.wizard.backup.account.details"));
        this.strRes = strRes;
        this.model = model;
        this.uiImages = uiImages;

        this.setLayout(new BorderLayout());
        detailPanel = new ContentScrollPanel();
        // The first column is fixed at its preferred width for the labels and the second follows
        // after a 10 px gap; the reveal buttons fall into a further column, and ins 0 removes the
        // panel's outer insets.
        detailPanel.setLayout(new MigLayout("fillx, ins 0", "[pref!]10[]"));

        /*
         * Controls initialization
         */
        accountNameTextField = new JTextField();

        // Each password-style field comes from the injected factory and gets its own reveal toggle
        // wired to that field only.
        passwordTextField = passwordFactory.createPasswordField();
        JToggleButton showPasswordButton = createShowPasswordButton(passwordTextField);
        passwordConfirmTextField = passwordFactory.createPasswordField();
        JToggleButton showPasswordConfirmButton =
                createShowPasswordButton(passwordConfirmTextField);

        keyTextField = passwordFactory.createPasswordField();
        JToggleButton showKeyButton = createShowPasswordButton(keyTextField);
        keyConfirmTextField = passwordFactory.createPasswordField();
        JToggleButton showKeyConfirmButton = createShowPasswordButton(keyConfirmTextField);

        customizeTextFieldBehaviour(accountNameTextField);
        customizeTextFieldBehaviour(passwordTextField);
        customizeTextFieldBehaviour(passwordConfirmTextField);
        // The key field's behaviour depends on whether a key confirmation field will follow it:
        // with confirmation the focus-transfer action is passed, otherwise the next-button action;
        // the key confirmation field always gets the next-button action.
        customizeTextFieldBehaviour(keyTextField,
                model.isConfirmKey() ? defaultTransferFocusAction() : invokeNextButtonAction());
        customizeTextFieldBehaviour(keyConfirmTextField, invokeNextButtonAction());

        /*
         * Layout the UI
         */
        JLabel label = new JLabel(model.isReconnectMode() ? strRes
                .getString("ui.wizard.backup.account.reconnect") : strRes
                .getString("ui.wizard.backup.account.new"));
        label.setFont(style.getHeadingFont());
        // spanx stretches the heading across all columns and wrap ends the row; the struts add
        // fixed vertical space between sections.
        detailPanel.add(label, "gaptop 20, spanx, wrap");
        detailPanel.add(Box.createVerticalStrut(10), "wrap");

        JLabel accountNameLabel = new JLabel(strRes.getString("ui.wizard.backup.account.name"));
        detailPanel.add(accountNameLabel, "gapleft 10");
        detailPanel.add(accountNameTextField, "growx, wrap");
        accountNameTextField.setText(model.defaultUsername()); // it's ok that this can be null
        detailPanel.add(Box.createVerticalStrut(5), "wrap");

        // password
        JLabel passwordLabel = new JLabel(strRes.getString("ui.wizard.backup.account.password"));
        detailPanel.add(passwordLabel, "gapleft 10");
        detailPanel.add(passwordTextField, "growx");
        detailPanel.add(showPasswordButton, "wrap");
        passwordTextField.setText("");

        JLabel lengthHint =
                new JLabel(strRes.getString("ui.wizard.backup.account.password.minimum.length"));
        lengthHint.setForeground(Color.GRAY);
        // skip leaves the label column empty so the hint lines up under the field; split 3 puts
        // the hint, the caps-lock label and a zero-width strut in one cell, with the strut
        // carrying the wrap.
        detailPanel.add(lengthHint, "skip, split 3");
        capsOn = new JLabel(strRes.getString("ui.wizard.backup.account.caps.lock.on"));
        capsOn.setFont(capsOn.getFont().deriveFont(Font.BOLD));
        capsOn.setVisible(false);
        // hidemode 2 gives the hidden caps-lock label zero size and zero gaps, so nothing is
        // pushed aside while caps lock is off.
        detailPanel.add(capsOn, "hidemode 2, gapleft 10");
        detailPanel.add(Box.createHorizontalStrut(0), "wrap");

        // In reconnect mode, or when the defaults do not ask for it, the confirmation row is never
        // added; the field still exists and is passed to validatePassword, which compares it only
        // when isConfirmPassword is true.
        if (model.isConfirmPassword()) {
            JLabel passwordConfirmLabel = new JLabel(strRes.getString("ui.wizard.backup.account.password.confirm"));
            detailPanel.add(passwordConfirmLabel, "gapleft 10");
            detailPanel.add(passwordConfirmTextField, "growx");
            detailPanel.add(showPasswordConfirmButton, "wrap");
        }

        // This one label reports both account-name and password errors; validateControls replaces
        // this initial text with the actual message before showing it.
        passwordWarningLabel =
                new JLabel(strRes.getString("ui.wizard.backup.account.passwords.mismatch"));
        passwordWarningLabel.setForeground(COLOR_ERROR_LABEL);
        passwordWarningLabel.setName("Warning1");
        passwordWarningLabel.setVisible(false);
        // hidemode 3 takes the hidden label out of the layout entirely, so no empty row remains
        // while there is no error.
        detailPanel.add(passwordWarningLabel, "skip, hidemode 3, wrap");

        detailPanel.add(Box.createVerticalStrut(10), "wrap");

        /* Encryption Key */
        label = new JLabel(strRes.getString("ui.wizard.backup.account.heading"));
        label.setFont(style.getHeadingFont());

        detailPanel.add(label, "spanx, wrap");
        detailPanel.add(Box.createVerticalStrut(10), "wrap");

        // key
        JLabel keyLabel = new JLabel(strRes.getString("ui.wizard.backup.account.key"));
        detailPanel.add(keyLabel, "gapleft 10");

        keyTextField.setText("");
        detailPanel.add(keyTextField, "growx");
        detailPanel.add(showKeyButton, "wrap");

        // The key gets a hint row laid out the same way as the password's, with its own caps-lock
        // label.
        lengthHint = new JLabel(strRes.getString("ui.wizard.backup.account.key.minimum.length"));
        lengthHint.setForeground(Color.GRAY);
        detailPanel.add(lengthHint, "skip, split 3");

        keyCapsOn = new JLabel(strRes.getString("ui.wizard.backup.account.caps.lock.on"));
        keyCapsOn.setFont(keyCapsOn.getFont().deriveFont(Font.BOLD));
        keyCapsOn.setVisible(false);
        detailPanel.add(keyCapsOn, "hidemode 2, gapleft 10");
        detailPanel.add(Box.createHorizontalStrut(0), "wrap");

        // confirmKey is true only for a new account, so the key confirmation row never appears in
        // reconnect mode.
        if (model.isConfirmKey()) {
            JLabel keyConfirmLabel =
                    new JLabel(strRes.getString("ui.wizard.backup.account.key.confirm"));
            detailPanel.add(keyConfirmLabel, "gapleft 10");
            detailPanel.add(keyConfirmTextField, "growx");
            detailPanel.add(showKeyConfirmButton, "wrap");

        }

        // Like the password warning, its text is replaced with the real message when a key check
        // fails.
        keyWarningLabel = new JLabel(strRes.getString("ui.wizard.backup.account.keys.mismatch"));
        keyWarningLabel.setForeground(COLOR_ERROR_LABEL);
        keyWarningLabel.setName("Warning2");
        keyWarningLabel.setVisible(false);
        detailPanel.add(keyWarningLabel, "skip, hidemode 3, wrap");

        // Same condition as the key confirmation row, so this red information label is shown only
        // while creating a new account.
        if (model.isConfirmKey()) {
            UiInfoLabel warningLabel = new UiInfoLabel(strRes.getString("ui.wizard.backup.account.warning"));
            warningLabel.setForeground(Color.RED);
            detailPanel.add(warningLabel, "growx, span, gaptop 10");
        }
        // The hyperlink takes its text and behaviour from the injected action.
        detailPanel.add(new JXHyperlink(setupConnectionAction), "span, gaptop 10, align right");
        addDetailScrollPane(detailPanel);
    }

    @Override
    public AccountDetailsModel getData() {
        // Each call overwrites the model with the current field values; only the primary password
        // and key are stored, the confirmation fields serve validation alone.
        model.setAccountName(accountNameTextField.getText()); // Store the username model.
        model.setPassword(passwordTextField.getPassword()); // Store the password model.
        model.setEncryptionKey(keyTextField.getPassword()); // Store the encryption key model.
        return model;
    }

    @Override
    public void startActiveValidation() {
        // All five fields are passed, including confirmation fields that may not be on the page.
        monitorInputs(Arrays.asList(new JTextField[]{accountNameTextField, passwordTextField,
                passwordConfirmTextField, keyTextField, keyConfirmTextField}));

    }

    @Override
    public boolean validateControls() {
        // Both warnings are hidden first so that at most one is visible after this call.
        passwordWarningLabel.setVisible(false);
        keyWarningLabel.setVisible(false);

        // Name and password share one try block and one label: the first failing check, name
        // before password, decides the message, and returning here skips the key check, which
        // gives these errors priority; for example a two-character name shows the too-short
        // message even if the key is also invalid.
        try {
            model.validateAccountName(accountNameTextField.getText());
            model.validatePassword(passwordTextField.getPassword(), passwordConfirmTextField.getPassword());
        } catch (ValidationException e) {
            // The exception carries an error that is turned into localised text through the page's
            // StringResource.
            passwordWarningLabel.setText(e.getError().toText(strRes));
            passwordWarningLabel.setVisible(true);
            return false;
        }
        try {
            // Reached only after name and password passed; a failure shows its message in the key
            // warning label under the key fields.
            model.validateKey(keyTextField.getPassword(), keyConfirmTextField.getPassword());
        } catch (ValidationException e) {
            keyWarningLabel.setText(e.getError().toText(strRes));
            keyWarningLabel.setVisible(true);
            return false;
        }

        passwordWarningLabel.setVisible(false);
        keyWarningLabel.setVisible(false);
        return true;
    }

    private JToggleButton createShowPasswordButton(JPasswordField passwordField) {
        ImageIcon revealIcon = uiImages.getIcon(UiImage.PASSWORD_REVEAL);
        ImageIcon concealIcon = uiImages.getIcon(UiImage.PASSWORD_CONCEAL);

        JToggleButton button = new JToggleButton(revealIcon);
        // Rollover and pressed icons match the normal icon so the button keeps its look on hover
        // and press; all three are swapped together on each toggle.
        button.setRolloverIcon(revealIcon);
        button.setPressedIcon(revealIcon);
        button.setBorderPainted(false);
        button.setBorder(null);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setContentAreaFilled(false);
        // Not focusable, so tabbing moves between fields without stopping on the toggles.
        button.setFocusable(false);

        // The field's own echo character is captured before any toggling so concealing restores
        // exactly that character.
        char echoChar = passwordField.getEchoChar();
        button.addActionListener(event -> {
            if (button.isSelected()) {
                // Echo character 0 makes the password field show the typed text in plain form; the
                // icon switches to conceal so the next click reverses it.
                passwordField.setEchoChar((char) 0);
                button.setIcon(concealIcon);
                button.setRolloverIcon(concealIcon);
                button.setPressedIcon(concealIcon);
            } else {
                passwordField.setEchoChar(echoChar);
                button.setIcon(revealIcon);
                button.setRolloverIcon(revealIcon);
                button.setPressedIcon(revealIcon);
            }
        });

        return button;
    }

    private Timer createCapsTimer() {
        // Polls caps-lock state every 200 ms on the Swing event thread and both hint labels mirror
        // it; getLockingKeyState may throw where the key state cannot be read, and then the labels
        // keep their previous visibility.
        Timer timer = new Timer(200, e -> {
            try {
                capsOn.setVisible(Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK));
                keyCapsOn.setVisible(capsOn.isVisible());
            } catch (Exception ignore) {
            }
        });
        // Coalescing merges queued ticks into one if the event thread falls behind.
        timer.setCoalesce(true);
        return timer;
    }

    @Override
    public void onEnter(List<WizardPage> path) {
        try {
            // Checked once right away so the hints are correct before the first timer tick.
            capsOn.setVisible(Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK));
            keyCapsOn.setVisible(capsOn.isVisible());
        } catch (Exception ignore) {
        }
        // The timer is built once per page and restarted on every entry.
        if (capsTimer == null) {
            capsTimer = createCapsTimer();
        }
        capsTimer.start();
        // While this page is shown, the Next button runs an action built around this page; onExit
        // swaps it back.
        getController().getNextBtn().setAction(new ValidateNextAction(strRes, this));
    }

    @Override
    public void onExit(List<WizardPage> path) {
        // Relies on onEnter having created the timer.
        capsTimer.stop();
        // un-set the next button action
        getController().getNextBtn().setAction(getController().getNextAction());
    }

    /**
     * The first component of the page will take the focus.
     *
     * @return The first component of the page.
     */
    @Override
    public Component getDefaultFocusElement() {
        return accountNameTextField;
    }

    /**
     * A factory class to create an {@link AccountDetailsPage} instance.
     */
    static class Creator implements WizardPageCreator {
        private final StringResource strRes;
        private final UiStyles.WizardStyle style;
        /**
         * Turns the current connection settings into the model for a new page.
         */
        private final Function<AccountConnectionSettingsModel, AccountDetailsModel> accountDetailsModelSupplier;
        private final SetupConnectionAction setupConnectionAction;
        private final PasswordFactory passwordFactory;
        private final Supplier<AccountConnectionSettingsModel> typeModelSupplier;
        private final UiImages uiImages;

        /**
         * Initialise creator with the dependencies of the page.
         */
        Creator(StringResource strRes, UiStyles.WizardStyle style,
                Function<AccountConnectionSettingsModel, AccountDetailsModel> accountDetailsModelSupplier,
                SetupConnectionAction setupConnectionAction,
                PasswordFactory passwordFactory,
                Supplier<AccountConnectionSettingsModel> typeModelSupplier,
                UiImages uiImages) {
            this.strRes = strRes;
            this.style = style;
            this.accountDetailsModelSupplier = accountDetailsModelSupplier;
            this.setupConnectionAction = setupConnectionAction;
            this.passwordFactory = passwordFactory;
            this.typeModelSupplier = typeModelSupplier;
            this.uiImages = uiImages;
        }

        /**
         * Create an instance of the page.
         */
        @Override
        public WizardPage createWizardPage() {
            // The settings supplier is read at creation time, so each new page gets a model for
            // the reconnect and restore choices current at that moment.
            return new AccountDetailsPage(strRes, style, accountDetailsModelSupplier.apply(typeModelSupplier.get()),
                    setupConnectionAction, passwordFactory, uiImages);
        }
    }

}
