package com.jalvelio.ui;

import javax.swing.JPasswordField;

import org.springframework.stereotype.Component;

/**
 * Creates the password fields of the UI, so every password, key and confirmation field behaves
 * alike: the text cannot be copied, cut or dragged out of the field, while pasting into it still
 * works.
 */
@Component
public class PasswordFactory {

    public JPasswordField createPasswordField() {
        // Every factory method has to go through configure, or the new field would not follow the
        // copy and drag rules.
        return configure(new JPasswordField());
    }

    public JPasswordField createPasswordField(int columns) {
        return configure(new JPasswordField(columns));
    }

    private JPasswordField configure(JPasswordField field) {
        // Swing's default password field already refuses copy and cut; this keeps it so under
        // look and feels that would allow it, and stops dragging the hidden text elsewhere.
        field.putClientProperty("JPasswordField.cutCopyAllowed", Boolean.FALSE);
        // This stops dragging text out of the field only; dropping text into it is not affected.
        field.setDragEnabled(false);
        return field;
    }
}
