/*
 * Keeps one selection editor per authority in a sorted map, creating each one lazily on first
 * request. Building turns them into a BasicSelectionModel whose layers follow the same authority
 * order. Copying and merging build new maps of per-authority editors. In a merge, authorities
 * present on only one side are copied and shared ones are merged pairwise, and a list of editors
 * is folded into this one from left to right.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements the base functionality for editing selection models.
 */
@SuppressWarnings({"ConstantConditions", "WeakerAccess"})
public class BasicLayeredSelectionModelEditor implements LayeredSelectionModelEditor {
    // Sorted by the natural order of Authority; build keeps this order, and the model consults its
    // layers in that order.
    private final TreeMap<Authority, BasicStandardSelectionEditor> editors;

    public BasicLayeredSelectionModelEditor() {
        this.editors = new TreeMap<>();
    }

    private BasicLayeredSelectionModelEditor(TreeMap<Authority, BasicStandardSelectionEditor> editors) {
        this.editors = editors;
    }

    @Override
    public BasicStandardSelectionEditor getLayerEditor(Authority authority) {
        // Repeated calls for one authority return the same editor, so edits made through it
        // accumulate in this layer.
        if(!this.editors.containsKey(authority))
            this.editors.put(authority, new BasicStandardSelectionEditor(authority));
        return this.editors.get(authority);
    }

    @Override
    public BasicSelectionModel build() {
        Map<Authority, BasicStandardSelection> layers = Maps.newTreeMap();
        for(Map.Entry<Authority, BasicStandardSelectionEditor> entry : this.editors.entrySet())
            layers.put(entry.getKey(), entry.getValue().build());
        return new BasicSelectionModel(layers);
    }

    public BasicLayeredSelectionModelEditor copy() {
        TreeMap<Authority, BasicStandardSelectionEditor> copyOfEditors = new TreeMap<>();
        for(Map.Entry<Authority, BasicStandardSelectionEditor> entry : this.editors.entrySet())
            copyOfEditors.put(entry.getKey(), entry.getValue().copy());
        return new BasicLayeredSelectionModelEditor(copyOfEditors);
    }

    public BasicLayeredSelectionModelEditor merge(BasicLayeredSelectionModelEditor that) {
        // Holds the authorities that appear in exactly one of the two editors; every other
        // authority of this editor also exists in that one.
        Sets.SetView view = Sets.symmetricDifference(this.editors.keySet(), that.editors.keySet());
        TreeMap<Authority, BasicStandardSelectionEditor> mergedEditors = new TreeMap<>();
        for(Map.Entry<Authority, BasicStandardSelectionEditor> entry : this.editors.entrySet()) {
            Authority authority = entry.getKey();
            BasicStandardSelectionEditor thisEditor = entry.getValue();
            if (view.contains(authority))
                mergedEditors.put(authority, thisEditor.copy());
            else {
                BasicStandardSelectionEditor thatEditor = that.editors.get(authority);
                // Present on both sides, so the two layer editors are merged rather than one
                // replacing the other.
                mergedEditors.put(authority, thisEditor.merge(thatEditor));
            }
        }
        for(Map.Entry<Authority, BasicStandardSelectionEditor> entry : that.editors.entrySet()) {
            Authority authority = entry.getKey();
            // Only authorities missing from this editor are added, since shared ones were handled
            // by the first loop.
            if(view.contains(authority)) {
                BasicStandardSelectionEditor thatEditor = entry.getValue();
                mergedEditors.put(authority, thatEditor.copy());
            }
        }
        return new BasicLayeredSelectionModelEditor(mergedEditors);
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        BasicLayeredSelectionModelEditor that = (BasicLayeredSelectionModelEditor) o;

        if(!editors.equals(that.editors)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return this.editors.hashCode();
    }

    public BasicLayeredSelectionModelEditor merge(List<BasicLayeredSelectionModelEditor> selectionModelEditors) {
        // With an empty list, reduce returns this instance itself rather than a copy; otherwise
        // the result equals this.merge(first).merge(second) and so on down the list.
        return selectionModelEditors.stream()
            .reduce(this, BasicLayeredSelectionModelEditor::merge);
    }
}
