/*
 * Names the backup wizard's two steps, each carrying a fixed identifier string returned by getUid.
 */
package com.jalvelio.ui.wizard.backup;

public enum BackupWizardStep
{
  /**
	 * Schedule
	 */
  SCHEDULE("{1063600E-605C-44AD-BD68-7081D93DC05A}"),

  /**
	 * Summary
	 */
  SUMMARY("{964130CD-6F48-4C2B-8F35-D9524E02E664}");
	
  private final String uid;
  
  BackupWizardStep(String uid) {
    this.uid = uid;
  }
  
  public String getUid() {
    return uid;
  }
}
