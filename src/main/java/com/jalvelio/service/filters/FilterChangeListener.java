/*
 * Callbacks that tell listeners, by filter id, about filter changes and removals.
 */
package com.jalvelio.service.filters;

import java.io.IOException;

public interface FilterChangeListener {
    void notifyFilterChanged(long id) throws IOException;
    void notifyFilterRemoved(long id) throws IOException;
}
