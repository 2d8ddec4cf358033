package com.jalvelio.ui.wizard;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Selects the whole text of a field when it gains focus through the keyboard or programmatically,
 * so typing replaces it, and drops the selection when focus leaves.
 */
public class TextFieldFocusListener implements FocusListener {

    /**
     * One shared instance, so setupTextField can find it among a field's listeners by identity.
     */
    private static final TextFieldFocusListener INSTANCE = new TextFieldFocusListener();

    /**
     * Adds the listener to the field, once.
     */
    public static void setupTextField(JTextComponent textField) {
        // Stops a second registration, which would select the text twice on each focus gain.
        for (FocusListener listener : textField.getFocusListeners()) {
            if (listener == INSTANCE) {
                return;
            }
        }
        textField.addFocusListener(INSTANCE);
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Temporary focus changes, such as to another window, leave the selection alone.
        if (e.getSource() instanceof JTextComponent && !e.isTemporary()) {
            JTextComponent field = (JTextComponent) e.getSource();
            // Deferred, because a mouse click that gave the focus would otherwise move the caret
            // and drop the selection again.
            SwingUtilities.invokeLater(field::selectAll);
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
        if (e.getSource() instanceof JTextComponent && !e.isTemporary()) {
            JTextComponent field = (JTextComponent) e.getSource();
            // Collapses the selection at the caret, so the caret keeps its place.
            field.select(field.getCaretPosition(), field.getCaretPosition());
        }
    }
}
