package com.jalvelio.ui.components;

import java.text.ParseException;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A JSpinner wrapper whose value can be read after committing the text typed into its editor.
 * Plain JSpinner.getValue ignores typed text until the editor loses focus, so pages that save or
 * validate on a button press read through here to see what the user actually typed.
 *
 * @param <T> type of the spinner model's values
 */
public class CustomJSpinner<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomJSpinner.class);

    private final JSpinner spinner;

    /**
     * Builds a plain spinner around the model.
     */
    public CustomJSpinner(SpinnerModel model) {
        this(new JSpinner(model));
    }

    /**
     * Wraps a spinner that the caller has already laid out and attached listeners to.
     */
    public CustomJSpinner(JSpinner spinner) {
        this.spinner = spinner;
    }

    public JSpinner getComponent() {
        return spinner;
    }

    /**
     * Commits the editor text.
     *
     * @return the committed value, or empty when the typed text is not a valid value for the model
     *         (for a number model also when it lies outside the model's bounds)
     */
    public Optional<T> commitAndGetOptionalValue() {
        // Empty only when the commit fails.
        return commit() ? Optional.of(currentValue()) : Optional.empty();
    }

    /**
     * Commits the editor text where it is valid.
     *
     * @return the model's value: the typed one if it could be committed, else the last valid one
     */
    public T commitAndGetValue() {
        // The commit result is ignored. On invalid text the model keeps its last valid value, and
        // that value is returned.
        commit();
        return currentValue();
    }

    private boolean commit() {
        try {
            spinner.commitEdit();
            return true;
        } catch (ParseException ex) {
            // Unparsable text is ordinary user input, so it is logged at debug level only.
            LOGGER.debug("Spinner text could not be committed: {}", ex.getMessage());
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private T currentValue() {
        // The cast holds only when the model's values are of type T. Otherwise the caller gets a
        // ClassCastException.
        return (T) spinner.getValue();
    }

    /**
     * @return the editor component of the spinner, e.g. to request focus on it
     */
    public JComponent getEditor() {
        return spinner.getEditor();
    }
}
