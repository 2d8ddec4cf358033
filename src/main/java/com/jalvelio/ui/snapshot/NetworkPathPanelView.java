/*
 * Builds a Swing panel where the user picks either a local folder or a network share path with
 * optional credentials, and turns what is entered into a NetworkPathPanelModel. The shared Ui
 * class builds the widgets once in its constructor, then load fills them from a model and
 * enableControls sets which of them are usable. createPathPanelModelFromContents reads the fields
 * back through a ModelBuilder that subclasses can replace. validatePanel checks the result and
 * reports errors through a pluggable StatusView. Edits, radio switches and credential changes are
 * passed on as property change events keyed by Property.toString(). ThatDiscardsAbsentCredentials
 * differs from the base view only in its model type and in when credentials are kept.
 */
package com.jalvelio.ui.snapshot;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.ui.UiInfoPanel;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.filechooser.ChooserFileSystemFileCreator;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.networks.NetworkCredentialsPanelView;
import com.google.common.base.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.Enumeration;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public abstract class NetworkPathPanelView
{
    /**
     * Property names used to register listeners; changeSupport keys every listener and event by
     * toString(), not by the constant itself.
     */
    public enum Property
    {
        NETWORK_PATH,
        LOCAL_PATH,
        CREDENTIALS_PASSWORD,
        CREDENTIALS_USERNAME;

        /**
         * LOCAL_PATH returns the same name the folder browse panel uses for its own events, so
         * those events reach LOCAL_PATH listeners unchanged; NETWORK_PATH falls through to name().
         */
        public String toString()
        {
            switch (this)
            {
            case LOCAL_PATH:
                return "browsepanel.foldername";
            case CREDENTIALS_PASSWORD:
                return "credentials_password";
            case CREDENTIALS_USERNAME:
                return "credentials_username";
            default:
                return name();
            }
        }
    }

    /**
     * A live view of the panel state, passed to keepsCredentials so subclasses can decide whether
     * credentials from the panel are kept.
     */
    interface NetworkPanelUiSelections {
        boolean networkSelected();
        boolean credentialsSelected();
    }

    public abstract javax.swing.JComponent getUI();
    /**
     * Fills the fields from the model and stores it, but does not change which controls are
     * enabled; call enableControls afterwards to match them to the loaded path type.
     */
    public abstract void load(boolean profiled, NetworkPathPanelModel model);
    public abstract void enableControls(boolean isEnabled);
    /**
     * Replaces the stored model with one built from the current field contents, which getModel
     * then returns.
     */
    public abstract void saveContentsToPanelModel();
    public abstract NetworkPathPanelModel getModel();
    /**
     * true shows the busy indicator only after a short delay; false cancels the delay and hides
     * it.
     */
    public abstract void setBusy(final boolean isBusy);
    /**
     * Builds a model from the fields without storing it and returns false at the first failed
     * check, after showing its error.
     */
    public abstract boolean validatePanel();
    public abstract void setError(String message);
    public abstract void addPropertyChangeListener(Property property, PropertyChangeListener listener);
    public abstract void removePropertyChangeListener(Property property, PropertyChangeListener listener);
    public abstract void resetError();


    /**
     * Returns the concrete subclass so callers can reach its load(boolean, Model) overload and
     * typed getModel.
     */
    public static ThatDiscardsAbsentCredentials thatDiscardsAbsentCredentials(UiStyles uiStyles, StringResource strRes, UiImages uiImages,
			FileChooserFactory fileChooserFactory, Color background, StaticUiModel staticUiModel, StatusView.Factory statusViewFactory, final boolean localCopyNetworkShareSupported, final CredentialsUiFactory credentialsFactory) {
    	return new ThatDiscardsAbsentCredentials(uiStyles, strRes, uiImages, fileChooserFactory, background, staticUiModel, statusViewFactory, localCopyNetworkShareSupported, credentialsFactory);
	}
	
    /**
     * The returned view starts with an empty NetworkPathPanelModel and keeps the last entered
     * credentials when the local option is chosen.
     */
    public static NetworkPathPanelView thatKeepsAbsentCredentials(UiStyles uiStyles, StringResource strRes, UiImages uiImages,
    		FileChooserFactory fileChooserFactory, Color background, StaticUiModel staticUiModel, StatusView.Factory statusViewFactory, final boolean localCopyNetworkShareSupported, final CredentialsUiFactory credentialsFactory) {
    	return new Ui(uiStyles, strRes, uiImages, fileChooserFactory, background, staticUiModel, statusViewFactory, localCopyNetworkShareSupported, credentialsFactory, new NetworkPathPanelModel());
    }
    
    /**
     * Base implementation holding every widget; subclasses change only the model builder and the
     * keepsCredentials rule.
     */
    private static class Ui extends NetworkPathPanelView {

        private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
        private final StringResource strRes;
        private JPanel rootPanel;
        private JRadioButton localPathRadio;
        private JRadioButton networkPathRadio;
        private JTextField networkPathTextField;
        private NetworkCredentialsPanelView networkCredentialsPanelView;
        private FolderBrowsePanel folderBrowsePanel;
        private final FileChooserFactory fileChooserFactory;
        private final ChooserFileSystemFileCreator chooserFileSystemFileCreator;
        private final StaticUiModel staticUiModel;
        private final Color backgroundColor;
        private final UiStyles uiStyles;
        private final DocumentListener networkPathListener;

        /**
         * Delays the busy indicator by 150 ms so short operations never show it.
         */
        private Timer loadingTimer;
        private final CredentialsUiFactory credentialsFactory;
        private NetworkPathPanelModel model;
        private final StatusView statusView;
        private final boolean isNetworkShareSupported;

        /**
         * When true, the controls are disabled, the model is built without reading any field, and
         * validation always passes.
         */
        private boolean profiled = false;
        /**
         * Credentials last read from the credentials panel; reset to empty when a subclass decides
         * not to keep them.
         */
        private Optional<CredentialsModel> credentialsModel;
        /**
         * Two backslash characters, the start of a share path; the field is reduced to this when
         * it gains focus while holding the placeholder.
         */
        private static final String NetworkPrefix = "\\\\";
        /**
         * Placeholder path shown in grey when the field is empty; both model building and
         * validation treat it as no path at all.
         */
        private static final String NetworkPath = NetworkPrefix + "Server" + "\\" + "Share" ;

        private Ui(UiStyles uistyles, StringResource strRes, UiImages uiImages,
				FileChooserFactory fileChooserFactory, Color backgroundColor, StaticUiModel staticUiModel, StatusView.Factory statusViewFactory, final boolean isNetworkShareSupported, 
				final CredentialsUiFactory credentialsFactory, NetworkPathPanelModel networkPathPanelModel) {
            this.uiStyles = uistyles;
            this.strRes = strRes;
            this.fileChooserFactory = fileChooserFactory;
            this.chooserFileSystemFileCreator = fileChooserFactory.createChooserFileSystemFileCreator();
            this.staticUiModel = staticUiModel;
            this.backgroundColor = backgroundColor;
            this.isNetworkShareSupported = isNetworkShareSupported;
            this.credentialsFactory = credentialsFactory;
            this.model = networkPathPanelModel;
            this.statusView = statusViewFactory.create(strRes, uiImages, uiStyles);
            // Built before build() because setActionListeners attaches it to the network path
            // field.
            this.networkPathListener = networkPathListener(changeSupport::firePropertyChange);
            build();
        }

        private void build()
        {
            localPathRadio = new JRadioButton(staticUiModel.getLocalPathTitle().toText(strRes));
            networkPathRadio = new JRadioButton(strRes.getString("ui.network.path.panel.view.network.path.title"));

            ButtonGroup pathRadioGroup = new ButtonGroup();
            pathRadioGroup.add(localPathRadio);
            pathRadioGroup.add(networkPathRadio);
            
            // Both radios report selection and deselection item events to pathRadioChange.
            Enumeration<AbstractButton> buttons = pathRadioGroup.getElements();
            while (buttons.hasMoreElements())
            {
                buttons.nextElement().addItemListener(this::pathRadioChange);
            }

            networkPathTextField = new JTextField();
            // Starts with the placeholder; setNetworkControls turns it grey once the network
            // option is enabled.
            networkPathTextField.setText(NetworkPath);

            folderBrowsePanel = new FolderBrowsePanel(strRes, fileChooserFactory::createFileChooser);

            networkCredentialsPanelView = new NetworkCredentialsPanelView(strRes, credentialsFactory);
            // Credentials stay disabled until setNetworkControls(true) enables them with the
            // network option.
            networkCredentialsPanelView.setEnabled(false);
            networkCredentialsPanelView.setRootBackground(backgroundColor);
            
            rootPanel = new JPanel(new MigLayout("fillx, ins 0", "[fill]"));
            rootPanel.setBackground(backgroundColor);

            // Replaces the layout set in the constructor call above, so only these constraints
            // apply.
            rootPanel.setLayout(new MigLayout("fillx, ins 0", "", ""));
    
            // Without network share support, only the local folder chooser is added; the network
            // widgets are still created and wired, but are never shown.
            if (isNetworkShareSupported)
            {
                JLabel headingLabel = new JLabel(staticUiModel.getHeadingLabel().toText(strRes));
                headingLabel.setFont(headingLabel.getFont().deriveFont(staticUiModel.getHeadingLabelFontStyle()));
                rootPanel.add(headingLabel,  "gaptop 10, wrap");
                rootPanel.add(localPathRadio, "gaptop 10");
                rootPanel.add(folderBrowsePanel, "gaptop 10, grow, pushx, wrap");
                rootPanel.add(networkPathRadio, "gaptop 10");
                rootPanel.add(networkPathTextField, "grow, span, gaptop 10, wrap");
                // The left gap indents the credentials under the network radio.
                rootPanel.add(networkCredentialsPanelView.getUI(), "span, gapleft 26 ,grow, gaptop 10, wrap");
            }
            else
            {
                JLabel localPathLabel = new JLabel(staticUiModel.getUnsupportedNetworkLocationLocalPathTitle().toText(strRes));
                rootPanel.add(localPathLabel, "gaptop 10");
                rootPanel.add(folderBrowsePanel, "gaptop 10, grow, pushx, wrap");
            }
            // Added last so the error and busy area sits below all path controls.
            statusView.setupIn(rootPanel);
            rootPanel.setVisible(true);

            // Swing timers repeat by default, so once started this keeps setting busy every 150 ms
            // until setBusy(false) stops it.
            loadingTimer = new Timer(150, e -> statusView.setBusy(true));

            setActionListeners();
        }

        private void setActionListeners()
        {
            // Each edit of the network path, including the placeholder swaps made by the focus
            // listener below, fires a NETWORK_PATH event.
            networkPathTextField.getDocument().addDocumentListener(networkPathListener);
            // Credential events are fired again through changeSupport under their own property
            // names, so listeners registered under the matching Property receive them.
            networkCredentialsPanelView.addUsernamePropertyChangeListener(changeSupport::firePropertyChange);
            networkCredentialsPanelView.addPasswordPropertyChangeListener(changeSupport::firePropertyChange);
            networkCredentialsPanelView.addAuthCheckBoxListener(this::authCheckBoxChanged);
            // remap the propertyChangeListeners fired from the folderBrowsePanel
            folderBrowsePanel.addPropertyChangeListener("browsepanel.foldername", changeSupport::firePropertyChange);
            // Action events come only from user clicks, not from setSelected, which is why load
            // and enableControls update the controls themselves.
            localPathRadio.addActionListener(e -> setLocalControls(localPathRadio.isSelected()));
            networkPathRadio.addActionListener(e -> setNetworkControls(networkPathRadio.isSelected()));

            // Any text edit in the panel hides the current error; the error text stays until
            // resetError or the next displayError.
            DocumentListener onChange = new DocumentListener(){
                @Override
                public void insertUpdate(DocumentEvent e) { changedUpdate(e); }

                @Override
                public void removeUpdate(DocumentEvent e) { changedUpdate(e); }

                @Override
                public void changedUpdate(DocumentEvent e) { statusView.hideError(); }
            };

            // Matches only direct children whose class is exactly JTextField, JPasswordField or
            // JCheckBox; subclasses and nested components are skipped.
            for (Component c : networkCredentialsPanelView.getUI().getComponents()){
                if(c.getClass() == JTextField.class){
                    JTextField tf = (JTextField) c;
                    tf.getDocument().addDocumentListener(onChange);
                }
                if(c.getClass() == JPasswordField.class){
                    JPasswordField pf = (JPasswordField) c;
                    pf.getDocument().addDocumentListener(onChange);
                }
                if(c.getClass() == JCheckBox.class)
                {
                    JCheckBox cb = (JCheckBox) c;
                    // A ChangeListener fires on every button model change, including press and
                    // rollover, so ruleAuth runs more often than the box actually toggles.
                    cb.addChangeListener(e -> networkCredentialsPanelView.ruleAuth());
                }       
            }

            // Again only direct children of exactly JTextField class get the error-hiding
            // listener.
            for (Component c : folderBrowsePanel.getComponents()){
                if (c.getClass() == JTextField.class){
                    JTextField folderTf = (JTextField) c;
                    folderTf.getDocument().addDocumentListener(onChange);
                }
            }

            networkPathTextField.getDocument().addDocumentListener(onChange);

            // Swaps the placeholder for the bare prefix on focus, and puts it back in grey on
            // leaving when nothing past the prefix was typed; for example, leaving the field
            // holding just the two backslashes restores the placeholder.
            networkPathTextField.addFocusListener(new FocusListener(){
                @Override
                public void focusGained(FocusEvent e){
                    if (networkPathTextField.getText().equals(NetworkPath)){
                        networkPathTextField.setText(NetworkPrefix);
                        networkPathTextField.setForeground(Color.BLACK);

                    }
                }

                @Override
                public void focusLost(FocusEvent e){
                    if (networkPathTextField.getText().isEmpty() || networkPathTextField.getText().equals(NetworkPrefix)){
                        networkPathTextField.setText(NetworkPath);
                        networkPathTextField.setForeground(Color.GRAY);
                    }
                }
            });
        }

        /**
         * Toggling authentication fires a CREDENTIALS_USERNAME event with the current username, or
         * an empty string, as both old and new value so listeners re-check the credentials.
         */
        private void authCheckBoxChanged(ActionEvent actionEvent)
        {
            String propertyName = NetworkPathPanelView.Property.CREDENTIALS_USERNAME.toString();
            String username = networkCredentialsPanelView.getUsername().orElse("");
            // Old and new values are equal, so firePropertyChange would drop this event;
            // notifyChangeSupportListeners delivers it directly.
            PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, username, username);
            notifyChangeSupportListeners(propertyName, event);
        }

        /**
         * Runs for both the selecting and the deselecting item event, so one switch can notify
         * more than once; it always reports the radio that is selected when it runs.
         */
        private void pathRadioChange(ItemEvent changeEvent)
        {
            if (localPathRadio.isSelected())
            {
                String propertyName = NetworkPathPanelView.Property.LOCAL_PATH.toString();
                // Same value as old and new so the event acts as a signal that carries the current
                // path.
                PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, folderBrowsePanel.getFolderPath(), folderBrowsePanel.getFolderPath());
                notifyChangeSupportListeners(propertyName, event);
            }
            else if (networkPathRadio.isSelected())
            {
                String propertyName = NetworkPathPanelView.Property.NETWORK_PATH.toString();
                PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, networkPathTextField.getText(), networkPathTextField.getText());
                notifyChangeSupportListeners(propertyName, event);
            }
        }

        /**
         * Calls only listeners registered for this exact name, and skips the equality check by
         * which PropertyChangeSupport suppresses events whose old and new values are equal.
         */
        private void notifyChangeSupportListeners(String propertyName, PropertyChangeEvent event)
        {
            for (PropertyChangeListener listener: changeSupport.getPropertyChangeListeners(propertyName))
            {
                listener.propertyChange(event);
            }
        }


        /**
         * Keeps its own previous value so each event carries the text before and after the edit.
         * setText on a plain document removes and then inserts, so it yields two events, the first
         * with an empty new value.
         */
        private DocumentListener networkPathListener(Consumer<PropertyChangeEvent> onNetworkPathChanged) {
            return new DocumentListener() {
                // Set once at construction from the initial model; later load calls do not reset
                // it.
                private String oldValue = model.getPath();

                @Override
                public void insertUpdate(DocumentEvent e) {
                    dispatchChange();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    dispatchChange();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    dispatchChange();
                }

                private void dispatchChange() {
                    String newValue = networkPathTextField.getText();
                    // Goes through changeSupport.firePropertyChange, so a change whose old and new
                    // text are equal and non-null is dropped.
                    onNetworkPathChanged.accept(new PropertyChangeEvent(Ui.this, Property.NETWORK_PATH.toString(), oldValue, newValue));
                    oldValue = newValue;
                }
            };
        }

        /**
         * Listeners for LOCAL_PATH also receive the folder browse panel's events, since both use
         * the same name.
         */
        public void addPropertyChangeListener(Property property, PropertyChangeListener listener)
        {
            changeSupport.addPropertyChangeListener(property.toString(), listener);
        }

        public void removePropertyChangeListener(Property property, PropertyChangeListener listener)
        {
            changeSupport.removePropertyChangeListener(property.toString(), listener);
        }

        public JComponent getUI()
        {
            return rootPanel;
        }

        /**
         * Setting the text and radios here fires the usual change events, and this.model is
         * assigned only at the end, so listeners that run meanwhile still see the previous model
         * from getModel.
         */
        public void load(final boolean profiled, NetworkPathPanelModel model)
        {
            statusView.hideError();
            this.profiled = profiled;
            // A network model shown on a panel without share support goes into the local folder
            // chooser instead.
            if (model.isNetworkPath() && isNetworkShareSupported)
            {
                networkPathTextField.setText(model.getPath());
                networkPathRadio.setSelected(true);
                if (model.getCredentials().isPresent())
                {
                    networkCredentialsPanelView.setUsername(model.getCredentials().get().getUsername());
                    // The stored password is never shown; validateNetworkCredentials falls back to
                    // the panel's password only when the model's own password is null or empty.
                    networkCredentialsPanelView.setPassword(Optional.empty());
                    networkCredentialsPanelView.setAuthCheckBox(model.isCredentialsEnabled());
                }
                else
                {
                    networkCredentialsPanelView.setUsername("");
                    // No credentials means blank fields, but the authentication box still follows
                    // the model's enabled flag.
                    networkCredentialsPanelView.setPassword(Optional.of(""));
                    networkCredentialsPanelView.setAuthCheckBox(model.isCredentialsEnabled());
                }
            }
            else
            {
                folderBrowsePanel.setFolderPath(model.getPath());
                localPathRadio.setSelected(true);
            }
            this.model = model;
        }

        /**
         * Enabling resets the radio selection to the stored model's path type, so an unsaved radio
         * choice is lost.
         */
        public void enableControls(boolean isEnabled)
        {
            if (!isEnabled)
            {
                networkCredentialsPanelView.setEnabled(false);
                enableComponents(false, localPathRadio, networkPathRadio, networkPathTextField, folderBrowsePanel);
            }
            else
            {
                enableComponents(true, localPathRadio, networkPathRadio);
                if (model.isNetworkPath() && isNetworkShareSupported) {
                    networkPathRadio.setSelected(true);
                    setNetworkControls(true);
                } else {
                    localPathRadio.setSelected(true);
                    setLocalControls(true);
                }
                // Must run after the enabling above, since a profiled panel has to end up
                // disabled.
                setProfiledControls();
            }
        }

        /**
         * A profiled panel gets explanatory tooltips and disabled path controls; otherwise only
         * the tooltips are cleared and the enabled state set earlier is kept.
         */
        private void setProfiledControls()
        {
            String profiledTooltip = strRes.getString("localcopy.options.tooltip.profiled");

            if(profiled)
            {
                folderBrowsePanel.setToolTipText(profiledTooltip);
                networkPathTextField.setToolTipText(profiledTooltip);
                localPathRadio.setToolTipText(profiledTooltip);
                networkPathRadio.setToolTipText(profiledTooltip);
                enableComponents(false, folderBrowsePanel, localPathRadio, networkPathRadio, networkPathTextField);
            } else {
                folderBrowsePanel.setToolTipText(null);
                networkPathTextField.setToolTipText(null);
                localPathRadio.setToolTipText(null);
                networkPathRadio.setToolTipText(null);
            }
        }

        /**
         * Lets subclasses choose the concrete model type and what saving credentials does to the
         * model's enabled flag.
         */
        interface ModelBuilder {
            ModelBuilder path(String folderPath);

            ModelBuilder isNetworkPath(boolean value);

            // When this UI keeps the Credentials, we have to set the Credentials Enabled Flag
            // as well.
            void saveCredentials(CredentialsModel credentialsModel);

            NetworkPathPanelModel build();
        }

        /**
         * This builder marks credentials enabled whenever they are saved; when none are saved the
         * flag is left unset.
         */
        protected ModelBuilder createModelBuilder() {
            NetworkPathPanelModel.Builder builder = new NetworkPathPanelModel.Builder();
            class Builder implements ModelBuilder {

                @Override
                public ModelBuilder path(String folderPath) {
                    builder.path(folderPath);
                    return this;
                }

                @Override
                public ModelBuilder isNetworkPath(boolean value) {
                    builder.isNetworkPath(value);
                    return this;
                }

                @Override
                public void saveCredentials(CredentialsModel credentialsModel) {
                    builder.credentials(credentialsModel);
                    builder.isCredentialsEnabled(true);
                }

                @Override
                public NetworkPathPanelModel build() {
                    return builder.build();
                }
            }
            return new Builder();
        }

        /**
         * true means credentials are always read from the panel when the network option is chosen,
         * even if the credentials panel is disabled, and the remembered credentials are left as
         * they are for local paths.
         */
        protected boolean keepsCredentials(NetworkPanelUiSelections selections) {
            return true;
        }

        public void saveContentsToPanelModel()
        {
            this.model = createPathPanelModelFromContents();
        }

        /**
         * Creates a new model from the panel model by parsing the text contents in the panel fields
         * @return NetworkPathPanelModel Model from the current state of the panel ui
         */
        public NetworkPathPanelModel createPathPanelModelFromContents()
        {
            // When profiled, nothing is read and the model is built from builder defaults only.
            final ModelBuilder modelBuilder = createModelBuilder();
            if (!profiled)
            {
                // The network branch is also taken when neither radio is selected, as long as
                // network shares are supported.
                if (!localPathRadio.isSelected() && isNetworkShareSupported)
                {
                    // Trimmed before the placeholder check; for example "  \\srv\x " becomes
                    // "\\srv\x", while the untouched placeholder becomes an empty path.
                    String text = networkPathTextField.getText() != null? networkPathTextField.getText().trim() : "";
                    modelBuilder.path(text.equals(NetworkPath)? "" : text)
                            .isNetworkPath(true);
                    final boolean credentialsSaveRequired = keepsCredentials(networkPanelUiSelections());
                    if(credentialsSaveRequired) {
                        credentialsModel = buildCredentialsModel(networkCredentialsPanelView.getUsername(), networkCredentialsPanelView.getPassword());
                    } else {
                        credentialsModel = Optional.empty();
                    }

                    // A model gets credentials only when buildCredentialsModel produced some, that
                    // is when a non-empty username was entered.
                    credentialsModel.ifPresent(modelBuilder::saveCredentials);
                }
                else
                {
                    // Local models never get credentials, whatever the credentials panel holds.
                    modelBuilder.path(folderBrowsePanel.getFolderPath())
                            .isNetworkPath(false);
                    if(!keepsCredentials(networkPanelUiSelections())) {
                        credentialsModel = Optional.empty();
                    }
                }
            }
            return modelBuilder.build();
        }

        /**
         * The answers are read when called, not when this object is created; credentialsSelected
         * follows the credentials panel's enabled state, which setNetworkControls and
         * setLocalControls switch.
         */
        private NetworkPanelUiSelections networkPanelUiSelections() {
            return new NetworkPanelUiSelections() {
                @Override
                public boolean networkSelected() {
                    return networkPathRadio.isSelected();
                }

                @Override
                public boolean credentialsSelected() {
                    return networkCredentialsPanelView.isEnabled();
                }
            };
        }

        /**
         * Checks the current fields, not the stored model, and leaves the stored model unchanged.
         */
        public boolean validatePanel()
        {
            NetworkPathPanelModel model = createPathPanelModelFromContents();
            return validateModel(model);
        }

        private boolean validateModel(final NetworkPathPanelModel model)
        {
            if (!profiled)
            {
                if (validatePathNotEmpty(model.getPath())){
                    // Whether a path counts as absolute depends on the file system object from the
                    // chooser factory, so share paths and local paths follow its rules.
                    File file = chooserFileSystemFileCreator.createFileObject(model.getPath());
                    if (!file.isAbsolute())
                    {
                        String key = model.isNetworkPath() ?
                                "ui.network.credentials.error.network.path.not.absolute" :
                                "ui.network.credentials.error.local.path.not.absolute";

                        setError(strRes.getString(key));
                        return false;
                    }
                    // Local models carry no credentials from this panel, so for them this check
                    // depends only on the model's flags.
                    return validateNetworkCredentials(model);
                } else {
                    return false;
                }
            }
            return true;
        }

        private boolean validatePathNotEmpty(String path){
            // Null, empty and the placeholder all fail; the bare two-backslash prefix passes here
            // and is left to the absolute path check.
            if (!Strings.isNullOrEmpty(path) && !path.equals(NetworkPath))
            {
                return true;
            }
            else
            {
                setError(strRes.getString("ui.network.credentials.error.empty.path"));
                return false;
            }
        }

        /**
         * Lighter check than validatePanel: it skips the absolute path test and ignores the
         * profiled flag.
         */
        public boolean validateOnChange(final NetworkPathPanelModel model)
        {
            return validatePathNotEmpty(model) && validateNetworkCredentials(model);
        }

        public boolean validatePathNotEmpty(final NetworkPathPanelModel model)
        {
            return validatePathNotEmpty(model.getPath());
        }

        /**
         * Runs only when credentials are enabled and present; for example, with username "user1"
         * and no password either in the model or in the panel, it reports the empty password
         * error.
         */
        public boolean validateNetworkCredentials(final NetworkPathPanelModel model) 
        {
            if (model.isCredentialsEnabled() && model.getCredentials().isPresent())
            {
                CredentialsModel credentials = model.getCredentials().get();
                String username = credentials.getUsername();
                String password = !Strings.isNullOrEmpty(credentials.getPassword())? credentials.getPassword():
                        networkCredentialsPanelView.getPassword().orElse(null);

                if (Strings.isNullOrEmpty(username) && Strings.isNullOrEmpty(password))
                {
                    setError(strRes.getString("ui.network.credentials.error.empty.password.and.username"));
                    return false;
                }

                if (Strings.isNullOrEmpty(username))
                {
                    setError(strRes.getString("ui.network.credentials.error.empty.username"));
                    return false;
                }

                if (Strings.isNullOrEmpty(password))
                {
                    setError(strRes.getString("ui.network.credentials.error.empty.password"));
                    return false;
                }
            }
            return true;
        }

        /**
         * Shows the message through the status view; with the null status view factory nothing is
         * shown, but validation still returns false.
         */
        public void setError(String message)
        {
            statusView.displayError(message);
        }

        public NetworkPathPanelModel getModel()
        {
            return this.model;
        }

        /**
         * Deselecting only disables the folder chooser; selecting also disables the network field
         * and credentials.
         */
        private void setLocalControls(boolean selected) 
        {
            if (selected) {
                networkCredentialsPanelView.setEnabled(false);
                enableComponents(false, networkPathTextField);
            }
            enableComponents(selected, folderBrowsePanel);
        }

        private void setNetworkControls(boolean selected) 
        {
            if (selected) {
                enableComponents(false, folderBrowsePanel);
                // Turns the field grey only while it holds the placeholder; typed text keeps its
                // colour.
                if (networkPathTextField.getText().equals(NetworkPath))
                {
                    networkPathTextField.setForeground(Color.GRAY);
                }
            }
            networkCredentialsPanelView.setEnabled(selected);
            enableComponents(selected, networkPathTextField);
        }

        private void enableComponents(boolean enabled, JComponent... components)
        {
            for(JComponent comp : components)
            {
                comp.setEnabled(enabled);
            }
        }

        /**
         * A non-empty username is required; with any password present, even an empty one, both are
         * stored, otherwise only the username. A password with an empty or missing username gives
         * an empty result.
         */
        private Optional<CredentialsModel> buildCredentialsModel(Optional<String> username, Optional<String> password)
        {
            CredentialsModel result = null;
            if (username.isPresent() && !Strings.isNullOrEmpty(username.get()) && password.isPresent())
            {
                result = new CredentialsModel(username.get(), password.get());
            }
            else if (username.isPresent() && !Strings.isNullOrEmpty(username.get()))
            {
                result = new CredentialsModel(username.get());
            }
            return Optional.ofNullable(result);
        }

        public void setBusy(final boolean isBusy)
        {
            // Starting the timer rather than showing busy at once means a setBusy(false) within
            // 150 ms never shows the indicator.
            if (isBusy)
            {
                loadingTimer.start();
            }
            else
            {
                if (loadingTimer.isRunning())
                {
                    loadingTimer.stop();
                }
                // Hidden even if the timer never fired, so this is safe to call after a short
                // operation.
                statusView.setBusy(false);
            }
        }

        public void resetError()
        {
            // clearError only empties the text, so hideError is needed as well to hide the label.
            statusView.clearError();
            statusView.hideError();
        }
    }

    /**
     * Variant whose model treats credentials as enabled exactly when they are present, and which
     * drops credentials unless the network option is selected and the credentials panel is
     * enabled.
     */
    public static class ThatDiscardsAbsentCredentials extends Ui {

        public static class Model extends NetworkPathPanelModel {
            Model(String path, boolean isNetworkPath, Optional<CredentialsModel> credentialsModel) {
                // The enabled flag follows presence; for example, a build with no credentials
                // gives a model with credentials disabled.
                super(path, isNetworkPath, credentialsModel.isPresent(), credentialsModel);
            }

            /**
             * Used for the initial model passed by the constructor before any load.
             */
            Model(){}

            public static class Builder {
                private String path;
                private boolean isNetworkPath;
                private CredentialsModel credentialsModel;

                public Builder(){}

                /**
                 * Copies a model so a changed copy can be built from it; absent credentials become
                 * null and come back as absent in build.
                 */
                public Builder(Model model){
                    this.path = model.getPath();
                    this.isNetworkPath = model.isNetworkPath();
                    this.credentialsModel = model.getCredentials().orElse(null);
                }

                public Model.Builder path(String path){
                    this.path = path;
                    return this;
                }

                public Model.Builder isNetworkPath(boolean isNetworkPath){
                    this.isNetworkPath = isNetworkPath;
                    return this;
                }

                public Model.Builder credentials(CredentialsModel credentialsModel){
                    this.credentialsModel = credentialsModel;
                    return this;
                }

                public Model build(){
                    // A null credentialsModel becomes an empty Optional, and through the
                    // constructor above a disabled flag.
                    return new Model(path, isNetworkPath, Optional.ofNullable(credentialsModel));
                }
            }
        }

        private ThatDiscardsAbsentCredentials(UiStyles uiStyles, StringResource strRes, UiImages uiImages, FileChooserFactory fileChooserFactory, Color background, StaticUiModel staticUiModel, StatusView.Factory statusViewFactory, boolean localCopyNetworkShareSupported, CredentialsUiFactory credentialsFactory) {
            // Starting with a Model keeps the cast in getModel valid before the first load.
            super(uiStyles,strRes, uiImages, fileChooserFactory, background, staticUiModel, statusViewFactory,localCopyNetworkShareSupported, credentialsFactory , new Model());
        }

        /**
         * Overload choice uses the static argument type, so a call through a NetworkPathPanelView
         * reference lands here and throws even when the argument is a Model.
         */
        @Override
        public void load(boolean profiled, NetworkPathPanelModel model) {
            throw new UnsupportedOperationException("Please use load(boolean, ThatDiscardsAbsentCredentials)");
        }

        public void load(boolean profiled, Model model) {
            super.load(profiled, model);
        }


        /**
         * The stored model is only ever set from the constructor, load(boolean, Model) and this
         * class's builder, so it is always a Model here.
         */
        @Override
        public Model getModel() {
            return (Model) super.model;
        }

        /**
         * Both conditions are needed; choosing the network option with authentication left off
         * clears the remembered credentials.
         */
        @Override
        protected boolean keepsCredentials(NetworkPanelUiSelections selections) {
            return selections.networkSelected() && selections.credentialsSelected();
        }

        /**
         * saveCredentials sets only the credentials because Model derives its enabled flag from
         * their presence.
         */
        @Override
        protected ModelBuilder createModelBuilder() {
            final Model.Builder builder = new Model.Builder();
            class Builder implements ModelBuilder {

                @Override
                public ModelBuilder path(String folderPath) {
                    builder.path(folderPath);
                    return this;
                }
    
                @Override
                public ModelBuilder isNetworkPath(boolean value) {
                    builder.isNetworkPath(value);
                    return this;
                }
    
                @Override
                public void saveCredentials(CredentialsModel credentialsModel) {
                    builder.credentials(credentialsModel);
                }
    
                @Override
                public NetworkPathPanelModel build() {
                    return builder.build();
                }
            }
            return new Builder();
        }
    }

    /**
     * Holds the resource keys and heading font style; the texts are looked up each time a getter's
     * UiText is resolved, which build does once.
     */
    public static class StaticUiModel {

        /**
         * Keeps the Builder itself, so changing that builder after create() also changes this
         * model.
         */
        private final Builder content;

        UiText getLocalPathTitle() {
            return strRes -> strRes.getString(content.localPathTitleResourceString);
        }

        UiText getHeadingLabel(){
            return strRes -> strRes.getString(content.headingLabelResourceString);
        }

        UiText getUnsupportedNetworkLocationLocalPathTitle() {
            return strRes -> strRes.getString(content.unsupportedNetworkLocationLocalPathTitleResourceString);
        }

        int getHeadingLabelFontStyle(){
            return content.headingLabelFontStyle;
        }

        private StaticUiModel(Builder builder){
            this.content = builder;
        }

        public static class Builder {
            String headingLabelResourceString = "ui.network.path.panel.view.heading";
            String unsupportedNetworkLocationLocalPathTitleResourceString = "ui.network.path.panel.view.unsupported.network.path.title";
            String localPathTitleResourceString = "ui.network.path.panel.view.local.path.title";
            /**
             * Passed to deriveFont in build, so it must be a Font style constant such as Font.BOLD
             * or Font.PLAIN.
             */
            int headingLabelFontStyle = Font.BOLD;

            public Builder withLocalPathTitleResourceString(String resourceString) {
                this.localPathTitleResourceString = resourceString;
                return this;
            }
            public Builder withUnsupportedNetworkLocationLocalPathTitleResourceString(String resourceString) {
                this.unsupportedNetworkLocationLocalPathTitleResourceString = resourceString;
                return this;
            }
            public Builder withHeadingLabelResourceString(String resourceString){
                this.headingLabelResourceString = resourceString;
                return this;
            }
            public Builder withHeadingLabelFontStyle(int style){
                this.headingLabelFontStyle = style;
                return this;
            }

            public StaticUiModel create() {
                return new StaticUiModel(this);
            }
        }
    }

    public static StaticUiModel.Builder staticUiModelBuilder(){
        return new StaticUiModel.Builder();
    }

    /**
     * Where the panel shows errors and the busy state; Ui calls setupIn once during build, before
     * any other method.
     */
    interface StatusView {

        void setupIn(JPanel rootPanel);

        void hideError();

        void displayError(String message);

        void clearError();

        void setBusy(boolean busy);

        interface Factory {
            StatusView create(StringResource stringResource, UiImages uiImages, UiStyles uiStyles);
        }
    }

    /**
     * A status view that does nothing, for hosts that show errors elsewhere; validation results
     * are unchanged.
     */
    public static StatusView.Factory nullStatusViewFactory() {
        return (stringResource, uiImages, uiStyles) -> new StatusView() {
            @Override
            public void setupIn(JPanel rootPanel) {
            }

            @Override
            public void hideError() {

            }

            @Override
            public void displayError(String message) {

            }

            @Override
            public void clearError() {

            }

            @Override
            public void setBusy(boolean busy) {

            }
        };
    }

    /**
     * Status view with a right-aligned warning label and a loading panel, placed as one row under
     * the path controls.
     */
    public static StatusView.Factory defaultStatusViewFactory() {
        return (stringResource, uiImages, uiStyles) -> new StatusView() {
            private final JPanel statusPanel = new JPanel(new MigLayout("ins 0, fill"));
            private final JLabel errorLabel = new JLabel();
            private final UiInfoPanel busyPanel = new UiInfoPanel(stringResource, uiImages);

            public void setupIn(JPanel rootPanel){
                errorLabel.setForeground(uiStyles.getWarningForeground());
                errorLabel.setFont(uiStyles.getWarningFont());

                // Starts hidden so no empty warning takes space until displayError is called.
                hideError();

                busyPanel.showLoading(UiText.resource("ui.loading"));
                busyPanel.setVisible(false);

                statusPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
                // The skip leaves the first cell empty so the label and busy panel sit to the
                // right.
                statusPanel.add(errorLabel, "split 2, skip, al right, span");
                statusPanel.add(busyPanel.getUI(), "hidemode 2, al right");
                // A fixed preferred size, so showing or hiding the label and busy panel does not
                // change the space requested.
                statusPanel.setPreferredSize(new Dimension(500, 50));

                rootPanel.add(statusPanel, "al right, span");
            }

            public void hideError(){
                errorLabel.setVisible(false);
            }

            public void displayError(String message){
                // The HTML wrapper right-aligns the text inside the label.
                errorLabel.setText("<html><div style='text-align: right;'>" + message + "</div></html>");
                errorLabel.setVisible(true);
                // An error hides the busy indicator, so both are never shown at once.
                busyPanel.setVisible(false);
            }

            // Leaves visibility as it is; resetError pairs this with hideError.
            public void clearError(){
                errorLabel.setText("");
            }

            public void setBusy(boolean busy){
                busyPanel.setVisible(busy);
            }
        };
    }
}
