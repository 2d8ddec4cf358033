/*
 * Main window operations: switch to the backup, restore or log panel, or show a page.
 */
package com.jalvelio.ui.main;

interface MainWindow {
	void switchToBackupPanel();

	void switchToRestorePanel();

	void switchToLogPanel();

	void showPage(String page);
}
