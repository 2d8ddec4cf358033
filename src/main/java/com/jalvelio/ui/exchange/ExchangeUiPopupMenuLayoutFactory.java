package com.jalvelio.ui.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.components.PopupMenuView;
import com.talrotro.telemetry.TelemetryOperations;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean that carries the shared telemetry and strings, so a new layout can be made for each
 * popup, busy flag and controller.
 */
@Component
public class ExchangeUiPopupMenuLayoutFactory {

    private final TelemetryOperations telemetry;
    private final StringResource stringResource;

    @Autowired
    public ExchangeUiPopupMenuLayoutFactory(TelemetryOperations telemetry, StringResource stringResource) {
        this.telemetry = telemetry;
        this.stringResource = stringResource;
    }

    /**
     * Each call makes a new layout bound to the given popup, busy flag and controller. Only
     * telemetry and strings are shared.
     */
    ExchangeUiPopupMenuLayout create(PopupMenuView popup, UiBusyProperty busy, ExchangeUiController controller) {
        return new ExchangeUiPopupMenuLayout(stringResource, telemetry, popup, busy, controller);
    }
}
