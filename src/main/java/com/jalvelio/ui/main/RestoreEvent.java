package com.jalvelio.ui.main;

/**
 * Marker event; subscribers react only to its type.
 */
class RestoreEvent {
    // No properties required here
}
