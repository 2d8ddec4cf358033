package com.jalvelio.selection.basic;

/**
 * Selects which half of a source model a merge copies into an editor.
 */
enum MergeType {
    /**
     * Merge only inclusion rules
     */
    inclusions,
    /**
     * Merge only exclusion rules
     */
    exclusions
}
