package com.jalvelio.check;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionModel;

import java.util.List;

/**
 * Checks some aspect of the supplied volumes and selection model and returns any issues found.
 */
public interface Check
{
    /**
     * Checks the supplied volumes and selection model and returns a list of any issues found. May
     * return an empty list.
     *
     * @param selectionModel The selection model to check against
     * @param volumes        The volumes to check
     */
    List<Issue> check(SelectionModel selectionModel, Iterable<Volume> volumes);
}
