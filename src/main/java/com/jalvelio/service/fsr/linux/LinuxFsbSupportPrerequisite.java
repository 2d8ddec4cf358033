/*
 * One condition for Linux FSB support: check throws when unmet, description names it.
 */
package com.jalvelio.service.fsr.linux;

public interface LinuxFsbSupportPrerequisite {
    void check() throws Exception;

    String description();
}
