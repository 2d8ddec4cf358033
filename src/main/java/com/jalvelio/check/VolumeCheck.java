package com.jalvelio.check;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.scan.Volume;

import java.util.List;

/**
 * Checks the selected Volumes and returns a list of any issues found, or an empty list.
 * <p>
 * Checks are responsible to inspect the volumes and/or the file system and return an empty list
 * or a list with one, or more typically, several issues if an error or warning level message is
 * raised by the code under inspection. The empty list should be returned on no issues.
 */
public interface VolumeCheck
{

    /**
     * Checks the supplied volumes and returns a list of any issues found, or an empty list if no
     * issues were found.
     * <p>
     * Checks are responsible to inspect the volumes and/or the file system and return an empty list
     * or a list with one, or more typically, several issues if an error or warning level message is
     * raised by the code under inspection. The empty list should be returned on no issues.
     *
     * @param volumes the volumes to check
     * @return a, potentially empty, list of issues with possible volumes detected
     */
    List<Issue> check(Iterable<Volume> volumes);
}
