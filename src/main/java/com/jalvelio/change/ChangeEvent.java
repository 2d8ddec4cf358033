/*
 * Lets callers handle each change event kind through one visitor callback.
 */
package com.jalvelio.change;

public interface ChangeEvent {
    void accept( ChangeEventVisitor visitor );
}
