/*
 * Carries no data; its type alone signals that the about dialog should close.
 */
package com.jalvelio.ui.about;

class CloseAboutBoxEvent {
}
