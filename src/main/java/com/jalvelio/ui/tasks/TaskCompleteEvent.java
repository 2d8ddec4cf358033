/*
 * Empty class with no fields or methods, separate from TaskCompletionEvent.
 */
package com.jalvelio.ui.tasks;

public class TaskCompleteEvent {
}
