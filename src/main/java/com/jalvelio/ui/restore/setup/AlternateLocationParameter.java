/*
 * Offers the option of restoring to another place. It is sent as the location choice "alternate"
 * and carries both common and advanced sub-parameters.
 */
package com.jalvelio.ui.restore.setup;

import java.util.List;

class AlternateLocationParameter extends LocationChoiceParameter {

    AlternateLocationParameter(List<RestoreParameter> common, List<RestoreParameter> advanced) {
        super("alternate", common, advanced);
    }

    @Override
    public void visit(RestoreParameterVisitor visitor) {
        visitor.visit(this);
    }
}
