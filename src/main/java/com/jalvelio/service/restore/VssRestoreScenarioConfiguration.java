/*
 * Declares what a VSS restore scenario supplies to the scan configuration factory. It provides a
 * hook that fills two selection editors, the selected writer class ids, an offline entity detector
 * and one resolver per component message kind. By default a scenario restores to the original
 * location and has an empty post-restore hook, and it may override both.
 */
package com.jalvelio.service.restore;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.restore.OriginalRestoreLocationPolicy;
import com.jalvelio.restore.PostRestoreHook;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSubcomponentMessageResolver;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

public interface VssRestoreScenarioConfiguration {

    /**
     * Called once per configuration the factory builds, before either editor is built; what it
     * adds to the second editor becomes the disabled last-modified optimization set given to the
     * file selection converter.
     */
    void configure(IssueHandler issueHandler, BasicLayeredSelectionModelEditor selectionModelEditor,
            LayeredSelectionModelEditor disabledLastModifiedOptimizationEditor) throws IOException;

    Set<UUID> getSelectedWriterClassIds();

    VssOfflineEntityDetector getOfflineEntityDetector();

    VssComponentMessageResolver getComponentAddedMessageResolver();

    VssSubcomponentMessageResolver getSubcomponentAddedMessageResolver();

    VssComponentMessageResolver getComponentSuccessMessageResolver();

    VssComponentIssueResolver getComponentFailedMessageResolver();

    VssComponentIssueResolver getComponentNoneMessageResolver();

    /**
     * The default builds an OriginalRestoreLocationPolicy from the storage system alone; account,
     * restore date and tracker factory take no part.
     */
    default RestoreLocationPolicyFactory getRestoreLocationPolicyFactory(){
        return (storageSystem, accountId, restoreDate, restoreAtRebootTrackerFactory) ->
                new OriginalRestoreLocationPolicy(storageSystem);
    }

    default PostRestoreHook.Factory getPostRestoreHookFactory(){
        return PostRestoreHook.Factory.EMPTY;
    }
}
