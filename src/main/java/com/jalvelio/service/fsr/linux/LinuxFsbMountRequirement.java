/*
 * Scans /etc/fstab for entries that mount by non-persistent device paths and returns one warning
 * issue per such line. Leading whitespace is stripped first, so "  /dev/sda1 / ext4" matches
 * /dev/sd, while UUID= or LABEL= lines and lines starting with # do not. If the file cannot be
 * read, the error is logged and an empty list is returned.
 */
package com.jalvelio.service.fsr.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxFsbMountRequirement {

    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxFsbMountRequirement.class);

    public static List<Issue> detectIssues(StringResource stringResource) {

        List<Issue> issues = Lists.newArrayList();

        try {
            for (String line : Files.readAllLines(Paths.get("/etc/fstab"), Charset.defaultCharset())) {
                line = line.stripLeading();
                if (line.startsWith("/dev/sd") || line.startsWith("/dev/disk/by-path")) {
                    issues.add(Issue.warning("non.persistent.path.0.found.in.fstab", line));
                }
            }
        } catch (IOException e) {
            LOGGER.error(stringResource.format("could.not.run.check.0", "Detection of non-persistent mounts in fstab"), e);
        }

        return issues;
    }
}
