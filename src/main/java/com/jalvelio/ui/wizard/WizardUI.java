/*
 * Provides the content of a wizard dialog: the constructor builds the page template, progress
 * component and WizardContainer, moves the container to its first page and subscribes to its
 * events. On each page change it gathers the non-null data of every page on the path into a map
 * keyed by the data's runtime class, which getDataModel looks up. Finishing or cancelling reports
 * the path to the page factory, posts an AccountUpdatedEvent, and disposes the parent dialog if
 * one is set. Closing the window is routed through a click on the cancel button.
 */
package com.jalvelio.ui.wizard;

import com.jalvelio.ui.account.AccountUpdatedEvent;
import com.jalvelio.ui.dialog.UiDialogView;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.eventbus.EventBus;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JComponent;

/**
 * Wizard view model
 */
public final class WizardUI implements WizardContentView {

	private final String title;
	private final WizardActionFactory wizardActionFactory;
	private final UiImages uiImages;
	private final UiStyles.WizardStyle style;
	private final PageFactory pageFactory;
	private final EventBus eventBus;
	/**
	 * Keys come from getClass, not getDataType, so looking up an interface type finds nothing, and
	 * data of the same class from a later page replaces earlier data.
	 */
	private final Map<Class<?>, Object> data = new HashMap<>();
	/**
	 * Null until setParentView runs; after that it is empty only if null was passed.
	 */
	private Optional<UiDialogView> parentView;
	private WizardContainer container;

	WizardUI(
			String title,
			WizardActionFactory wizardActionFactory,
			UiImages uiImages,
			UiStyles.WizardStyle style,
			PageFactory pageFactory,
			EventBus eventBus
	) {
		this.title = title;
		this.wizardActionFactory = wizardActionFactory;
		this.uiImages = uiImages;
		this.style = style;
		this.pageFactory = pageFactory;
		this.eventBus = eventBus;
		container = createContainer();
	}


	@Override
	public <T> T getDataModel(Class<T> clazz) {
		Object o = data.get(clazz);
		if (o != null) {
			return clazz.cast(o);
		}
		return null;
	}

	@Override
	public void setParentView(UiDialogView dialog) {
		// A null dialog yields an empty Optional, which skips all of the dialog setup below.
		parentView = Optional.ofNullable(dialog);

        parentView.ifPresent(v->{
            v.setTitle(title);
            v.setModal(true);
            v.setResizable(true);
            v.setMinimumSize(new Dimension(style.getMinimumWidth(), style.getMinimumHeight()));
            v.setSize(new Dimension(style.getWidth(), style.getHeight()));
        });
	}

	@Override
	public JComponent getUI() {
		return container;
	}

	private WizardContainer createContainer() {
		WizardPageTemplate template = new WizardPageTemplate(
				style,
				uiImages.getIcon(UiImage.WIZARD_PANEL),
				new WizardProgressComponent(style.getProgress())
		);

		WizardContainer container = new WizardContainer(wizardActionFactory, pageFactory, template);
		// Listener is added after this first next(), so it is not notified of anything that call
		// fires.
		container.next();
		container.addWizardListener(new Listener());
		return container;
	}

	@Override
	public void opened() {
		// do nothing
	}

	@Override
	public void closing() {
		// Clicking cancel sends window closing through the same path as the user pressing cancel,
		// which ends in the cancel handling and close().
		container.getCancelBtn().doClick();
	}

	private void close() {
		// The event is posted before the dialog is disposed.
		eventBus.post(new AccountUpdatedEvent());
		parentView.ifPresent(UiDialogView::dispose);
	}


	private void pageChanged(List<WizardPage> path) {
		// Every page on the path is read again on each change, so the latest getData values
		// overwrite what was stored before.
		for (WizardPage p : path) {
			Object pageData = p.getData();
			if (pageData == null) {
				continue;
			}
			data.put(pageData.getClass(), pageData);
		}
	}

	private void finished(List<WizardPage> path) {
		pageFactory.finished(path);
		close();
	}

	private void cancelled(List<WizardPage> path) {
		pageFactory.canceled(path);
		close();
	}

	private class Listener implements WizardListener {
		@Override
		public void onCanceled(List<WizardPage> path) {
			WizardUI.this.cancelled(path);
		}

		@Override
		public void onFinished(List<WizardPage> path) {
			WizardUI.this.finished(path);
		}

		@Override
		public void onPageChanged(WizardPage newPage, List<WizardPage> path) {
			WizardUI.this.pageChanged(path);
		}
	}
}
