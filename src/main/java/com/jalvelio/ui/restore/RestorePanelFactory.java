/*
 * Spring component that builds restore panels. The constructor collects the collaborators a panel
 * needs, and each call to create passes them, together with the caller's owner frame and
 * connection settings, into a new RestorePanel. Only the owner and settings differ from call to
 * call. Every panel from this factory receives the same model, preparation view and controller,
 * and sub-factory references held in the fields.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.MeteredConnectionDetectionUiService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.account.GuiPasswordPanelFactory;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.exchange.ExchangeUiRestorePanelFactory;
import com.jalvelio.ui.hyperv.HyperVUiRestorePanelFactory;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.UiPasswordSetting;
import com.jalvelio.ui.sql.SqlUiRestorePanelFactory;
import com.jalvelio.ui.systemstate.SystemStateUiRestorePanelFactory;
import com.google.common.eventbus.EventBus;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestorePanelFactory {

	
	
	/**
	 * All fields are final and assigned once in the constructor. They are passed unchanged to each
	 * RestorePanel, so state kept in restoreModel or the preparation controller is shared by every
	 * panel this factory creates.
	 */
	private final StringResource strRes;
	private final UiStyles uiStyles;
	private final UiPreconditions uiPreconditions;
	private final AsyncRequestService asyncRequestService;
	private final UiDeveloperMode developerMode;
	private final RestoreModel restoreModel;
	/**
	 * The preparation view and controller are handed to the panel as a pair, so the panel can show
	 * the view's component while the controller drives it.
	 */
	private final RestoreSourcePreparationUiView restoreSourcePreparationUiView;
	private final RestoreSourcePreparationUiController restoreSourcePreparationUiController;
	private final LocalRestorePanelFactory localRestorePanelFactory;
	private final NetworkRestorePanelFactory networkRestorePanelFactory;
	private final SqlUiRestorePanelFactory sqlUiRestorePanelFactory;
	private final ExchangeUiRestorePanelFactory exchangeUiRestorePanelFactory;
	private final HyperVUiRestorePanelFactory hypervUiRestorePanelFactory;
	private final ApplicationsRestorePanelFactory applicationsRestorePanelFactory;
	private final EventBus eventBus;
	private final GuiPasswordPanelFactory guiPasswordPanelFactory;
	private final UiPasswordSetting uiPasswordSetting;
	
	private final BackupChooserPanelFactory backupChooserPanelFactory;
	private final SystemStateUiRestorePanelFactory systemStateUiRestorePanelFactory;
	private final MeteredConnectionDetectionUiService meteredConnectionDetectionUiService;
	
	
	/**
	 * Spring supplies every parameter as a bean when it creates this component. The factory
	 * therefore holds a full set of collaborators before create can be called.
	 */
	@Autowired
	public RestorePanelFactory(StringResource strRes, UiStyles uiStyles, UiPreconditions uiPreconditions,
			AsyncRequestService asyncRequestService, UiDeveloperMode developerMode, 
			RestoreModel restoreModel, RestoreSourcePreparationUiView restoreSourcePreparationUiView,
			RestoreSourcePreparationUiController restoreSourcePreparationUiController,
			LocalRestorePanelFactory localRestorePanelFactory, 
			NetworkRestorePanelFactory networkRestorePanelFactory, 
			SqlUiRestorePanelFactory sqlUiRestorePanelFactory, 
			ExchangeUiRestorePanelFactory exchangeUiRestorePanelFactory, 
			HyperVUiRestorePanelFactory hypervUiRestorePanelFactory,
			ApplicationsRestorePanelFactory applicationsRestorePanelFactory, 
			EventBus eventBus, 
			GuiPasswordPanelFactory guiPasswordPanelFactory, UiPasswordSetting uiPasswordSetting,  
			BackupChooserPanelFactory backupChooserPanelFactory, 
			SystemStateUiRestorePanelFactory systemStateUiRestorePanelFactory, 
			MeteredConnectionDetectionUiService meteredConnectionDetectionUiService) {
		super();
		this.strRes = strRes;
		this.uiStyles = uiStyles;
		this.uiPreconditions = uiPreconditions;
		this.asyncRequestService = asyncRequestService;
		this.developerMode = developerMode;
		this.restoreModel = restoreModel;
		this.restoreSourcePreparationUiView =restoreSourcePreparationUiView;
		this.restoreSourcePreparationUiController = restoreSourcePreparationUiController;
		this.localRestorePanelFactory = localRestorePanelFactory;
		this.networkRestorePanelFactory = networkRestorePanelFactory;
		this.sqlUiRestorePanelFactory = sqlUiRestorePanelFactory;
		this.exchangeUiRestorePanelFactory = exchangeUiRestorePanelFactory; 
		this.hypervUiRestorePanelFactory = hypervUiRestorePanelFactory;
		this.applicationsRestorePanelFactory = applicationsRestorePanelFactory;
		this.eventBus = eventBus;
		this.guiPasswordPanelFactory = guiPasswordPanelFactory;
		this.uiPasswordSetting = uiPasswordSetting;
		this.backupChooserPanelFactory = backupChooserPanelFactory;
		this.systemStateUiRestorePanelFactory = systemStateUiRestorePanelFactory;
		this.meteredConnectionDetectionUiService = meteredConnectionDetectionUiService;
	}


	/**
	 * Nothing is cached, so each call returns a new panel. The owner frame and the settings come
	 * from the caller rather than from injection, which lets one factory serve different windows
	 * and connections.
	 */
	public RestorePanel create(JFrame owner, ConnectedUiSettings settings) {
		// Argument order follows the RestorePanel constructor, not this class's field order:
		// uiPreconditions and owner come first, and settings sits between guiPasswordPanelFactory
		// and uiPasswordSetting.
		return new RestorePanel(uiPreconditions, owner, restoreModel, strRes, uiStyles, asyncRequestService,
				developerMode, restoreSourcePreparationUiView, restoreSourcePreparationUiController,
				localRestorePanelFactory, networkRestorePanelFactory, 
				sqlUiRestorePanelFactory, exchangeUiRestorePanelFactory, 
				hypervUiRestorePanelFactory, applicationsRestorePanelFactory,
				eventBus, guiPasswordPanelFactory, settings, uiPasswordSetting,
				backupChooserPanelFactory, systemStateUiRestorePanelFactory,
				meteredConnectionDetectionUiService);
	}
}
