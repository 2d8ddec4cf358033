/*
 * Supplies a settings key as a string and takes no arguments.
 */
package com.jalvelio.security;

public interface SettingsKeyFactory {

	String getKey();
}
