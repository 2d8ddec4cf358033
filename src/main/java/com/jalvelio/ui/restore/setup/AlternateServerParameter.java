/*
 * Carries a string value under the key "alternateServer" through the string-valued base, passing
 * false as its flag.
 */
package com.jalvelio.ui.restore.setup;

class AlternateServerParameter extends StringValueRestoreParameter {

    AlternateServerParameter(String value) {
        super("alternateServer", false, value);
    }

    @Override
    public void visit(RestoreParameterVisitor visitor) {
        visitor.visit(this);
    }
}
