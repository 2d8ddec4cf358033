package com.jalvelio.selection;

/**
 * A selection model editor for a layered structure. The model is build in layers based on the {@link Authority} (to be selected with {@link #getLayerEditor(Authority)}. The {@link #build()} 
 * method creates a {@link SelectionModel} with all configured layers.
 */
public interface LayeredSelectionModelEditor {
    /**
     * Get a {@link StandardSelectionEditor} to an individual layer of the layered selection model. Depending on the layer's authority processing may be different.
     * This method will always return the same editor for the authority.
     * @param authority Authority of the layer. Implementors of this class may restrict this property to the authorities useful in the specific implemented case.
     * @return The editor for the desired layer. Note that the editor may not yet be attached to this layered selection editor, thus calling {@link LayeredSelectionModelEditor#build()} will not regard
     * changes to the layer editor.
     */
    StandardSelectionEditor getLayerEditor(Authority authority);

    /**
     * Build the final, layered selection model to be used to process a selection of items and nodes.
     */
    SelectionModel build();
}
