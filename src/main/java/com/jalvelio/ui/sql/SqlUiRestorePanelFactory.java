/*
 * Collects the restore panel's shared dependencies once and passes them, together with an owner
 * frame from the caller, to a new SqlUiRestorePanel on each create call. Every panel built here
 * gets the same injected SqlUiServerRestoreController, RestoreModel, AsyncRequestService, EventBus
 * and popup menu factory, so state held in those objects is shared between the panels.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.restore.RestoreModel;
import com.google.common.eventbus.EventBus;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlUiRestorePanelFactory
{
    private final StringResource strRes;
    private final UiStyles styles;
    private final UiImages uiImages;
    private final UiPreconditions uiPreconditions;
    /**
     * This single controller instance goes to every panel. Each panel's loadBackup calls reset on
     * it, so loading a backup in one panel also changes what the other panels built here see.
     */
    private final SqlUiServerRestoreController sqlRestoreUiController;
    private final RestoreModel restoreModel;
    private final AsyncRequestService asyncRequestService;
    private final EventBus eventBus;
    private final SqlUiPopupMenuLayoutFactory sqlUiPopupMenuLayoutFactory;

    @Autowired
    public SqlUiRestorePanelFactory(StringResource strRes,
                                    UiStyles styles,
                                    UiImages uiImages,
                                    UiPreconditions uiPreconditions,
                                    SqlUiServerRestoreController sqlRestoreUiController,
                                    RestoreModel restoreModel,
                                    AsyncRequestService asyncRequestService,
                                    EventBus eventBus,
                                    SqlUiPopupMenuLayoutFactory sqlUiPopupMenuLayoutFactory)
    {
        this.strRes = strRes;
        this.styles = styles;
        this.uiImages = uiImages;
        this.uiPreconditions = uiPreconditions;
        this.sqlRestoreUiController = sqlRestoreUiController;
        this.restoreModel = restoreModel;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;
        this.sqlUiPopupMenuLayoutFactory = sqlUiPopupMenuLayoutFactory;
    }

    /**
     * The owner frame becomes the parent of the dialogs the panel's restore shows.
     */
    public SqlUiRestorePanel create(JFrame owner)
    {
        return new SqlUiRestorePanel(owner, strRes, styles, uiImages, uiPreconditions,
                sqlRestoreUiController, restoreModel, asyncRequestService, eventBus, sqlUiPopupMenuLayoutFactory);
    }

}
