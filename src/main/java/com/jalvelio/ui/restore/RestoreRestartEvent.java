/*
 * Empty marker event carrying no data; UiOperatingSystemRestartService handles it by requesting a
 * restart.
 */
package com.jalvelio.ui.restore;

public class RestoreRestartEvent{

}
