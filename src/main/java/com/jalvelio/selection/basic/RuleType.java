/*
 * Kinds of rule: none, inclusion, exclusion and excluding contents.
 */
package com.jalvelio.selection.basic;

enum RuleType {
    None,
    Inclusion,
    Exclusion,
    ExcludeContents,
}
