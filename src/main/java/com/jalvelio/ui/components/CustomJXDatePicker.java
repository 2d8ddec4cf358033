package com.jalvelio.ui.components;

import java.text.ParseException;
import java.util.Date;
import java.util.Optional;

import org.jdesktop.swingx.JXDatePicker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SwingX date picker whose date can be read after committing the text typed into its editor,
 * so a typed but unconfirmed date is not lost and a date that cannot be parsed is noticed.
 */
public class CustomJXDatePicker {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomJXDatePicker.class);

    private final JXDatePicker picker;

    public CustomJXDatePicker() {
        this.picker = new JXDatePicker();
    }

    public JXDatePicker getComponent() {
        return picker;
    }

    public void setDate(Date date) {
        picker.setDate(date);
    }

    /**
     * Commits the editor text.
     *
     * @return the committed date, or empty when the text is not a date or no date is set
     */
    public Optional<Date> commitAndGetOptionalValue() {
        try {
            // Moves the typed text into the picker's date before it is read.
            picker.commitEdit();
        } catch (ParseException ex) {
            LOGGER.debug("Date picker text could not be committed: {}", ex.getMessage());
            // Empty even though the picker may still hold an earlier valid date.
            return Optional.empty();
        }
        // When no date is set, the result is empty.
        return Optional.ofNullable(picker.getDate());
    }
}
