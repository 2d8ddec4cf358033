/*
 * Empty type that carries no data; only its class can convey meaning.
 */
package com.jalvelio.ui;

public class InvalidateSelectionEvent {
}
