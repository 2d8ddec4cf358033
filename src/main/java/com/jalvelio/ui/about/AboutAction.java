/*
 * Opens the About dialog in response to a Swing action. Each action records a page-view telemetry
 * event and finds the window that owns the source component. It then builds fresh about content
 * through the factory and shows it in a UiDialog parented to that window. Spring injects every
 * collaborator through the package-private constructor.
 */
package com.jalvelio.ui.about;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiBrand;
import com.jalvelio.ui.telemetry.EventName;
import com.google.common.eventbus.EventBus;
import com.talrotro.telemetry.TelemetryOperations;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AboutAction implements ActionListener {

    private final StringResource strRes;
    private final EventBus eventBus;
    private final UiImages uiImages;
    private final UiBrand brand;
    private final AboutViewFactory aboutViewFactory;
    private final TelemetryOperations telemetry;

    @Autowired
    AboutAction(StringResource strRes,
                EventBus eventBus,
                UiImages uiImages,
                UiBrand brand,
                AboutViewFactory aboutViewFactory,
                TelemetryOperations telemetry) {
        this.strRes = strRes;
        this.eventBus = eventBus;
        this.uiImages = uiImages;
        this.brand = brand;
        this.aboutViewFactory = aboutViewFactory;
        this.telemetry = telemetry;
    }

    /**
     * The event source must be a java.awt.Component, since it is cast directly to find the owning
     * window; any other source fails with a ClassCastException. A new AboutView is created on each
     * call, so no dialog state carries over between openings.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        telemetry.trackPageView(EventName.ABOUT_OPENED.getName());
        Window window = UiUtilities.getWindowAncestor((java.awt.Component) e.getSource());
        UiDialog ab = new UiDialog(window, uiImages, new AboutBoxContentView(strRes, eventBus, brand, aboutViewFactory.create()));
        ab.setVisible(true);
    }

}
