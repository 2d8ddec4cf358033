package com.jalvelio.ui.vss.generic;

import com.jalvelio.selection.basic.BasicSelectionModel;

/**
 * Posted on the view's event bus after the writers or the selection over them changed.
 */
public class GenericVssUiSelectionChangedEvent {
    private final BasicSelectionModel selectionModel;

    GenericVssUiSelectionChangedEvent(BasicSelectionModel selectionModel) {
        // Holds the model built at that refresh; a later change builds a new model and posts a new
        // event.
        this.selectionModel = selectionModel;
    }

    public BasicSelectionModel getSelectionModel() {
        return selectionModel;
    }
}
