/*
 * Empty event type that ExitAction posts on the event bus.
 */
package com.jalvelio.ui.main;

class ExitEvent {
}
