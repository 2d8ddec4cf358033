package com.jalvelio.ui.tt;

/**
 * Which selection states a toggle action on table entries cycles through.
 */
public enum TreeTableUiToggleMode {

    /** Switches between included and no rule. */
    INCLUDE,
    /** Switches between excluded and no rule. */
    EXCLUDE,
    /** Cycles no rule, included, excluded. */
    ALL
}
