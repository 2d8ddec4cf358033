/*
 * Turns one string into its resolved form; each implementation defines the mapping.
 */
package com.jalvelio.service.selectionmodel;

public interface SpecialStringResolver {

    String resolve(String string);

}
