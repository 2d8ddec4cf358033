package com.jalvelio.ui.wizard;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the dialog content of a wizard from its page factory; the caller shows it in a UiDialog.
 */
@Component
public class WizardDialogFactory {

    /**
     * These are only passed on to each wizard built.
     */
    private final StringResource strRes;
    private final WizardActionFactory wizardActionFactory;
    private final UiImages uiImages;
    private final EventBus eventBus;

    @Autowired
    public WizardDialogFactory(StringResource strRes, WizardActionFactory wizardActionFactory, UiImages uiImages, EventBus eventBus) {
        this.strRes = strRes;
        this.wizardActionFactory = wizardActionFactory;
        this.uiImages = uiImages;
        this.eventBus = eventBus;
    }

    /**
     * Must run on the UI thread: the first page is built and shown at once.
     */
    public WizardContentView createWizard(UiText title, UiStyles.WizardStyle style, PageFactory pageFactory) {
        // The title is turned into text once, with these string resources, when the wizard is
        // built.
        return new WizardUI(title.toText(strRes), wizardActionFactory, uiImages, style, pageFactory, eventBus);
    }
}
