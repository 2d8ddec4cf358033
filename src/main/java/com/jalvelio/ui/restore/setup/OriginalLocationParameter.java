/*
 * Offers the option of restoring in place, sent as the location choice "original". It has no
 * common sub-parameters, only the advanced list it is given.
 */
package com.jalvelio.ui.restore.setup;

import java.util.Collections;
import java.util.List;

class OriginalLocationParameter extends LocationChoiceParameter {
    OriginalLocationParameter(List<RestoreParameter> advanced) {
        super("original", Collections.emptyList(), advanced);
    }

    @Override
    public void visit(RestoreParameterVisitor visitor) {
        visitor.visit(this);
    }
}
