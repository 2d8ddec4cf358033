/*
 * Declares a single commit action taking no arguments and returning nothing.
 */
package com.jalvelio.settings;

public interface SettingStoreCommitService
{

    public void commit();

}
