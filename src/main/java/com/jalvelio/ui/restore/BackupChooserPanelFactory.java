/*
 * Spring component that gathers the injected services a BackupChooserPanel needs and builds a new
 * panel on each call to create. The caller supplies the owner frame, the restore model and the
 * callback that receives the chooser's notifications. The injected services are the same instances
 * for every panel created, while the model and the callback can differ per call. The factory keeps
 * no other state, so create can be called repeatedly.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.ui.selection.report.generator.ReportGeneratorController;
import com.jalvelio.ui.wizard.setup.SetupWizardAction;
import com.google.common.eventbus.EventBus;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BackupChooserPanelFactory {
    private final UiPreconditions uiPreconditions;
    private final UiImages uiImages;
    private final UiStyles uiStyles;
    private final StringResource strRes;
    /**
     * Injected as SetupWizardAction but stored and passed on as a plain Swing AbstractAction, so
     * the panel only sees the general action type.
     */
    private final AbstractAction setupWizardAction;
    private final EventBus eventBus;
    private final AsyncRequestService asyncRequestService;
    private final RestService restService;
    private final RestErrorInfoUtilities restErrorInfoUtilities;
    private final ReportGeneratorController reportGeneratorController;
    private final UiDeveloperMode uiDeveloperMode;

    /**
     * Spring injects this package-private constructor because it is marked for autowiring.
     */
    @Autowired
    BackupChooserPanelFactory(
            UiPreconditions uiPreconditions,
            UiImages uiImages,
            UiStyles uiStyles,
            StringResource strRes,
            SetupWizardAction setupWizardAction,
            EventBus eventBus,
            AsyncRequestService asyncRequestService,
            RestService restService,
            RestErrorInfoUtilities restErrorInfoUtilities,
            ReportGeneratorController reportGeneratorController,
            UiDeveloperMode uiDeveloperMode)
    {
        this.uiPreconditions = uiPreconditions;
        this.uiImages = uiImages;
        this.uiStyles = uiStyles;
        this.strRes = strRes;
        this.setupWizardAction = setupWizardAction;
        this.eventBus = eventBus;
        this.asyncRequestService = asyncRequestService;
        this.restService = restService;
        this.restErrorInfoUtilities = restErrorInfoUtilities;
        this.reportGeneratorController = reportGeneratorController;
        this.uiDeveloperMode = uiDeveloperMode;
    }

    /**
     * Unlike the other panel factories in this package, this one takes RestoreModel per call
     * rather than injecting it. chooserCallback is the sink for loading, account and selection
     * notifications. The arguments are passed positionally, so their order must follow the panel's
     * constructor.
     */
    BackupChooserPanel create(JFrame owner, RestoreModel restoreModel, BackupChooserCallback chooserCallback) {
        return new BackupChooserPanel(
                owner,
                uiPreconditions,
                uiImages,
                uiStyles,
                restoreModel,
                strRes,
                setupWizardAction,
                chooserCallback,
                eventBus, asyncRequestService,
                restService,
                restErrorInfoUtilities,
                reportGeneratorController,
                uiDeveloperMode
        );
    }
}
