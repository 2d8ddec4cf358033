/*
 * Drives the filters editor view: opening it, loading the filter list, selecting, saving, deleting
 * and closing. Work is handed to the request service with success and failure callbacks. The view
 * is marked busy while a create, an update or the initial load runs. A viewActive flag keeps a
 * second edit request from reopening an editor that is already open. Each successful create,
 * update or delete posts the options-changed event on the shared event bus. setView must be called
 * before any event or action, since every path here uses the view.
 */
package com.jalvelio.ui.filters;

import com.jalvelio.dto.filters.FiltersModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.UiText;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FiltersUiController
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FiltersUiController.class);

    private final FiltersUiService service;
    private final AsyncRequestService requestService;
    private final EventBus eventBus;
    private FiltersUiView view;

    /**
     * Set when an edit request opens the editor and cleared only by cancel.
     */
    private boolean viewActive = false;

    @Autowired
    public FiltersUiController(
        FiltersUiService service,
        AsyncRequestService requestService,
        EventBus eventBus)
    {
        this.service = service;
        this.requestService = requestService;
        this.eventBus = eventBus;
        // Registering here lets the bus deliver EditFiltersRequestEvent to the subscriber method
        // below.
        eventBus.register(this);
    }

    public void setView(FiltersUiView view)
    {
        this.view = view;
    }

    @Subscribe
    public void handleEditFiltersRequest(EditFiltersRequestEvent event)
    {
        // Repeated requests are ignored while the editor is open; a failed load does not clear the
        // flag, so it stays set until the user cancels.
        if (!isViewActive())
        {
            setViewActive(true);
            view.setBusy(true);
            // The view is shown at once; modelLoaded or modelLoadFailed later fills it and clears
            // the busy state.
            requestService.doRequestForObject(service::getModel, this::modelLoaded, this::modelLoadFailed);
            view.show(event);
        }
    }

    private void modelLoaded(List<FilterUiModel> model)
    {
        view.setModel(model);
        // An empty list clears the form, so the next save creates a new filter; otherwise the
        // first entry of the list, which the service returns sorted by name, is opened for
        // editing.
        if (model.isEmpty())
        {
            select(null, true);
        }
        else
        {
            select(model.get(0), true);
        }
        view.setBusy(false);
    }

    private void modelLoadFailed(Throwable throwable)
    {
        LOGGER.error("Could not load filters", throwable);
        // Clears the form and disables delete without moving focus, then shows the load problem.
        select(null, false);
        view.setProblem(UiText.resource("ui.filters.load.failed"));
        view.setBusy(false);
    }

    void delete(FilterUiModel filter)
    {
        // Only a successful delete removes the entry from the view and posts the change event.
        requestService.doCommand(() -> service.delete(filter), success -> {
            view.delete(filter);
            updated();
        });
    }

    public void save(FilterUiModel filter, String name, String spec)
    {
        // An empty callback means the editor stays open after a successful create or update.
        save(filter, name, spec, () -> {
        });
    }

    private void save(FilterUiModel filter, String name, String spec, Runnable success)
    {
        // A null filter means the form holds a new, unsaved entry, so create is used; otherwise
        // the existing filter's id is updated.
        if (filter == null)
        {
            create(name, spec, () -> updated(success));
        }
        else
        {
            // Both creates and updates post the options-changed event before running the
            // callback.
            update(filter, name, spec, () -> updated(success));
        }
    }

    private void create(String name, String spec, Runnable success)
    {
        view.setBusy(true);
        requestService.doRequestForObject(() -> service.create(name, spec),
            response -> {
                view.setBusy(false);
                // A response without a filter means the server rejected the input; old errors are
                // cleared first so only the current ones are shown.
                if (response.isSuccess())
                {
                    view.created(response.getFilter());
                    success.run();
                }
                else
                {
                    view.clearErrors();
                    response.getNameError().ifPresent(view::setNameError);
                    response.getSpecError().ifPresent(view::setSpecError);
                    response.getGenericError().ifPresent(view::setProblem);
                }
            },
            throwable -> {
                view.setBusy(false);
                LOGGER.error("Could not create filter", throwable);
                view.setProblem(UiText.resource("ui.filters.create.failed"));
            });
    }

    private void update(FilterUiModel filter, String name, String spec, Runnable updated)
    {
        view.setBusy(true);
        requestService.doRequestForObject(() -> service.update(filter.getId(), name, spec),
            response -> {
                view.setBusy(false);
                if (response.isSuccess())
                {
                    // The view's own model object is changed only after the server accepts the
                    // update, and the view is then refreshed with it.
                    filter.setName(name);
                    filter.setSpec(spec);
                    view.updated(filter);
                    updated.run();
                }
                else
                {
                    view.clearErrors();
                    response.getNameError().ifPresent(view::setNameError);
                    response.getSpecError().ifPresent(view::setSpecError);
                    response.getGenericError().ifPresent(view::setProblem);
                }
            },
            throwable -> {
                view.setBusy(false);
                LOGGER.error("Could not update filter", throwable);
                view.setProblem(UiText.resource("ui.filters.update.failed"));
            });
    }

    public void cancel()
    {
        setViewActive(false);
        view.exit();
    }

    public void ok(FilterUiModel filter, String name, String spec)
    {
        // OK with no selected filter saves only when a name or a spec was typed; if both are
        // blank, it just closes the editor.
        if (filter == null)
        {
            if (!Strings.isNullOrEmpty(name) || !Strings.isNullOrEmpty(spec))
            {
                save(null, name, spec, this::cancel);
            }
            else
            {
                cancel();
            }
        }
        else
        {
            // An existing filter is saved only if its name or spec changed. cancel is the success
            // callback, so the editor closes only after a successful save and otherwise stays open
            // to show errors.
            if (!filter.getName().equals(name) || !filter.getSpec().equals(spec))
            {
                save(filter, name, spec, this::cancel);
            }
            else
            {
                cancel();
            }
        }
    }

    /**
     * Delete is offered only when an existing filter is selected.
     */
    public void select(FilterUiModel filter, boolean requestFocus)
    {
        if (filter == null)
        {
            view.setDeleteEnabled(false);
            view.clear(requestFocus);
        }
        else
        {
            view.setDeleteEnabled(true);
            view.edit(filter, requestFocus);
        }
    }

    public void loadModel(FiltersModel model)
    {
        // Replaces the list from a given model through the same callbacks as the initial load, but
        // without marking the view busy first.
        requestService.doRequestForObject(() -> service.loadModel(model), this::modelLoaded, this::modelLoadFailed);
    }

    private void updated(Runnable callback)
    {
        // The change event is posted before the callback, so listeners get the new options before
        // the editor closes.
        updated();
        callback.run();
    }

    private void updated()
    {
        eventBus.post(OptionsChangedEvent.INSTANCE);
    }

    private boolean isViewActive()
    {
        return viewActive;
    }

    private void setViewActive(boolean viewActive)
    {
        this.viewActive = viewActive;
    }
}
