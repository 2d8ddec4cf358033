/*
 * A rule that edits a layered selection model for one volume, reporting problems through an issue
 * handler; Factory supplies the full rule set.
 */
package com.jalvelio.service.fsr.linux;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.LayeredSelectionModelEditor;

import java.util.List;

public interface LinuxFsbSelectionExclusionRule {
    void applyTo(Volume volume, LayeredSelectionModelEditor editor, IssueHandler issueHandler);

    interface Factory {
        List<LinuxFsbSelectionExclusionRule> createRules();
    }
}
