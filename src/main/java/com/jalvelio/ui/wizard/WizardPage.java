package com.jalvelio.ui.wizard;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * An abstract class that can be used to implement wizard pages.<br>
 * Extend this class and add your page specific controls to the panel.<br>
 * <br/>
 * To handle updates of the input controls you can use the following ways:<br/>
 * <ul>
 *   <li>Use the convenient {@link #monitorInputs(Iterable)} passing a list
 *   of controls that are actually required to be in a valid state, before the user can navigate to the next page.</li>
 *   <li>Override {@link #validateControls()} to use your own rules.</li>
 * </ul>
 * 
 * You can override {@link #onEnter(List)} to do page specific actions
 * whenever the user enters this page.
 * 
 */
public abstract class WizardPage extends JPanel {

    private final String title;

    /**
     * Holds {pageNumber, pageCount}; stays null until setPosition runs, and callers indexing it
     * before then fail.
     */
    private int[] position;
    private WizardController controller;

    /**
     * Create new page.
     * @param title A localized title of this page.
     */
    public WizardPage(String title) {
        this.title = title;
        this.setDoubleBuffered(true);
    }

    /**
     * Override this method to return the model
     * for the wizard page.<br>
     * <br>
     * The object will be available to the
     * follow up pages.
     *
     * @return model data. Can be null.
     */
    @SuppressWarnings("WeakerAccess")
    public Object getData() {
        return null;
    }

    /**
     * Override this method to return the type
     * of the object that has been returned
     * as model data by {@link #getData()}.<br>
     * <br>
     * By default the type of the object will be
     * used directly.
     *
     * @param data Data object that needs to be tested.
     * @return The type of the object. Can be interface.
     */
    @SuppressWarnings("WeakerAccess")
	public Class<?> getDataType(Object data) {
        // Throws NullPointerException on null data, so callers must filter out the null that
        // getData may return.
        return data.getClass();
    }

    /**
     * @return Get the title of this page.
     */
    @SuppressWarnings("WeakerAccess")
    public String getTitle() {
        return title;
    }

    /**
     * Override this method if you need to perform some actions
     * when the user enters this page. For example initialize
     * controls or restore model data that has previously been
     * set by the user.<br>
     *
     * @param path
     *      All the user selected pages that have lead into
     *      the current position.<br>
     *      Contains the current page as well.<br>
     *      Do not modify.
     */
    @SuppressWarnings("EmptyMethod")
	public void onEnter(List<WizardPage> path) {
        // do nothing
    }

    /**
     * Skip this page (and its sub-path) if the user clicks next on the
     * previous page? Use this with caution as the user might be surprised,
     * if he can't see that he was skipping pages.
     * @return True if this page can be skipped, false otherwise.
     */
    @SuppressWarnings({"WeakerAccess", "SameReturnValue"})
	public boolean canSkipOnNext() {
        return false;
    }

    /**
     * Override this method if you need to perform some actions
     * when the user exits this page. For example the wizard
     * page might want to store its data.<br>
     *
     * @param path
     *      All the user selected pages that have lead into
     *      the current position.<br>
     *      Contains the current page as well.<br>
     *      Do not modify.
     */
    @SuppressWarnings({"EmptyMethod", "unused"})
	public void onExit(List<WizardPage> path) {
        // do nothing
    }

    /**
     * @return Access the controller, this is how you manipulate the wizard
     * from within this page
     */
    @SuppressWarnings("WeakerAccess")
    public WizardController getController() {
        return controller;
    }

    /**
     * Sets the controller that manages this {@link WizardPage}
     * @param controller that manages this page.
     */
    void registerController(WizardController controller) {
        this.controller = controller;
    }

    /**
     * Signal that the previous button has changed its state - this is useful
     * if there are pages in which it doesn't make sense to go back.
     * @param enabled The new enabled state of the previous button
     */
    @SuppressWarnings("WeakerAccess")
    protected void setPrevEnabled(boolean enabled) {
        // Pages may call this before a controller is registered; the null check makes such calls
        // do nothing.
        if (null != controller) {
            controller.setBackEnabled(enabled);
        }
    }

    /**
     * Inform the wizard whether to show progress on this page
     * @return True if progress should be shown here, false otherwise
     */
    @SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted"})
    public boolean needsProgress() {
        return true;
    }

    /**
     * @return The page title
     */
    @Override
    public String toString() {
        return this.getTitle();
    }

    /**
     *
     * @param numerator
     *     The page number
     * @param denominator
     *     The number of pages
     */
    void setPosition(int numerator, int denominator) {
        // The number and count are used as the progress position, so numerator is 1-based, e.g.
        // {2, 5} marks the second of five pages.
        this.position = new int[]{ numerator, denominator };
    }

    /**
     * @return The progress values (numerator/denominator) of the page
     */
    @SuppressWarnings("WeakerAccess")
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public int[] getPosition() {
        // Returns the internal array itself; writes by a caller change the page's stored progress.
        return this.position;
    }

    /**
     * Returns the component that should receive the focus when entering this page.
     * By default returns <code>null</code>.
     *
     * @return the default focus component
     */
    @SuppressWarnings("SameReturnValue")
    public Component getDefaultFocusElement() {
        return null;
    }

    /**
     * Override this method to disable support for backward traversal.
     *
     * @return true if backward traversal is supported, false otherwise
     */
    @SuppressWarnings({"SameReturnValue", "WeakerAccess"})
    public boolean supportsReverseTraversal() {
        return true;
    }

    /**
     * Listen to document change events of the passed controls
     * and call {@link #validateControls()} as news come in.
     * @param inputs Text fields to monitor for changes
     */
    @SuppressWarnings("WeakerAccess")
	protected void monitorInputs(Iterable<JTextField> inputs) {
        // The lambda resolves the controller and next button on every document event, so the
        // controller must be registered before any monitored field is edited, or this throws
        // NullPointerException.
        Runnable handle = () -> getController().getNextBtn().setEnabled(validateControls());

        // Each call adds new listeners and never removes earlier ones, so monitoring the same
        // field twice runs validation twice per edit.
        for (JTextComponent t : inputs) {
            t.getDocument().addDocumentListener(new DocumentListener() {

                @Override
                public void insertUpdate(DocumentEvent e) {
                    handle.run();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                	handle.run();
                }

				// changedUpdate fires on attribute changes, which plain text fields rarely send,
				// but it is handled so every change path reaches validation.
				@Override
				public void changedUpdate(DocumentEvent e) {
					handle.run();
                }
            });
        }
    }

    /**
     * Override this method to validate changes in a specific page.
     * The result enables or disables the next button.<br>
     * <br/>
     * This method will be called on any registered change
     * of any of the monitored (see {@link #monitorInputs(Iterable)}) input areas.<br>
     *
     * @return <tt>true</tt> if the current state is valid,
     *         <tt>false</tt> otherwise
     */
    @SuppressWarnings("SameReturnValue")
	public boolean validateControls() {
        // return true in default implementation
        return true;
    }

    /**
     * Customize a textfield with rudimentary bells and whistles
     * @param jtf A text field to customize
     */
    @SuppressWarnings("WeakerAccess")
    protected void customizeTextFieldBehaviour(JTextField jtf) {
        // Enter moves focus onward unless a different action is passed to the two-argument
        // overload.
        this.customizeTextFieldBehaviour(jtf, this.defaultTransferFocusAction());
    }

    /**
     * Customize a textfield with rudimentary bells and whistles
     * @param jtf A text field to customize
     * @param jtfAction The action
     */
    @SuppressWarnings("WeakerAccess")
    protected void customizeTextFieldBehaviour(JTextField jtf, ActionListener jtfAction) {
        TextFieldFocusListener.setupTextField(jtf);

        // Pressing enter triggers the given action
        jtf.addActionListener(jtfAction);
    }

    /**
     * Default implementation of a text field action that
     * transfers focus to the next control.
     * @return A lambda that transfers focus on action
     */
    @SuppressWarnings("WeakerAccess")
    protected ActionListener defaultTransferFocusAction() {
        return e -> {
            // Assumes the event source is a JTextField; attaching this listener to another
            // component throws ClassCastException.
            JTextField jtf = (JTextField) e.getSource();
            jtf.transferFocus();
        };
    }

    /**
     * @return Implementation of ActionListener that simulates a click on the
     * next button, if it is enabled.
     */
    @SuppressWarnings("WeakerAccess")
    protected ActionListener invokeNextButtonAction() {
        // Honours the next button's enabled state, so Enter cannot bypass validateControls by
        // skipping the disabled check.
        return e -> {
            JButton nav = getController().getNextBtn();
            if (nav.isEnabled()) {
                nav.doClick();
            }
        };
    }
}
