/*
 * A marker event class with no fields, identified by its type alone.
 */
package com.jalvelio.ui.wizard.account;

public class WorkspaceRestoredEvent {
}
