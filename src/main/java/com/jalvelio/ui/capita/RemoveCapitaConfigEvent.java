package com.jalvelio.ui.capita;

/**
 * Posted on the event bus when the Capita configuration is removed, or when no Capita module is
 * licensed or configured any more: the Capita tabs leave the backup view.
 */
public class RemoveCapitaConfigEvent {

    /**
     * No fields, so every instance prints the same fixed name.
     */
    @Override
    public String toString() {
        return "RemoveCapitaConfigEvent";
    }
}
