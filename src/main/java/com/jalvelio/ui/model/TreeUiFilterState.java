/*
 * An immutable pairing of a name filter with its display name and one of three states. It adds
 * boolean shortcuts for the included and excluded states.
 */
package com.jalvelio.ui.model;

import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.ui.UiText;

public class TreeUiFilterState {
    public enum State {INCLUDED, EXCLUDED, NONE}

    private final ItemNameFilter filter;
    private final State state;
    private final UiText name;

    /**
     * Package-private, so only code in this package can create instances.
     */
    TreeUiFilterState(ItemNameFilter filter, UiText name, State state) {
        this.filter = filter;
        this.name = name;
        this.state = state;
    }

    public ItemNameFilter getFilter() {
        return filter;
    }

    public UiText getName() {
        return name;
    }

    public State getState() {
        return state;
    }

    /**
     * A NONE state makes both isUserIncluded and isUserExcluded return false.
     */
    public boolean isUserIncluded() {
        return state == State.INCLUDED;
    }

    public boolean isUserExcluded() {
        return state == State.EXCLUDED;
    }
}
