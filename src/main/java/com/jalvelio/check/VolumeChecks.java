/*
 * Combines several Check instances behind the VolumeCheck interface, binding them all to the one
 * selection model given at construction. The check method validates the volumes, then runs each
 * check in constructor order and concatenates their issues.
 */
package com.jalvelio.check;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * Utility class for concatenating a list of Check instances and treating it as one VolumeCheck instance.
 */
public class VolumeChecks implements VolumeCheck
{
    private final List<Check> checkList;
    private final SelectionModel selectionModel;

    public VolumeChecks(final SelectionModel selectionModel, Check... checks)
    {
        Preconditions.checkNotNull(selectionModel, "selectionModel");
        Preconditions.checkNotNull(checks, "checks");
        this.selectionModel = selectionModel;
        this.checkList = Arrays.asList(checks);
    }

    @Override
    public List<Issue> check(Iterable<Volume> volumes)
    {
        if (volumes == null) throw new IllegalArgumentException("volumes may not be null");

        // Volumes are iterated here and again by each check, so the Iterable must support repeated
        // iteration; a null element fails before any check runs.
        for (Volume volume : volumes)
            if (volume == null) throw new IllegalArgumentException("volume elements may not be null");

        final List<Issue> issues = Lists.newArrayList();
        // With no checks supplied, the result is an empty list.
        for (Check check : checkList)
            issues.addAll(check.check(selectionModel, volumes));
        return issues;
    }
}
