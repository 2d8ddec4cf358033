package com.jalvelio.ui.wizard;

import com.jalvelio.ui.dialog.UiDialogContentView;

/**
 * Dialog content that runs a wizard and keeps the data models its pages produced.
 */
public interface WizardContentView extends UiDialogContentView {

    /**
     * @return the data model of that exact class produced by a page of the wizard, or null if no
     *         page produced one
     */
    <T> T getDataModel(Class<T> clazz);
}
