/*
 * Holds the string resource and telemetry for the whole application, so callers pass only the
 * per-view popup, busy flag and controller; each create call returns a new SqlUiPopupMenuLayout.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.components.PopupMenuView;
import com.talrotro.telemetry.TelemetryOperations;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlUiPopupMenuLayoutFactory
{
    private final StringResource stringResource;
    private final TelemetryOperations telemetry;

    @Autowired
    public SqlUiPopupMenuLayoutFactory(StringResource stringResource,
                                       TelemetryOperations telemetry)
    {
        this.stringResource = stringResource;
        this.telemetry = telemetry;
    }

    SqlUiPopupMenuLayout create(PopupMenuView popup, UiBusyProperty busy, SqlUiServerController controller)
    {
        return new SqlUiPopupMenuLayout(stringResource, telemetry, popup, busy, controller);
    }
}
