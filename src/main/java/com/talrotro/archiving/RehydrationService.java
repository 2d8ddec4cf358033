/*
 * Declares one query listing the supported volumes as RehydrationServiceVolume objects.
 */
package com.talrotro.archiving;

import java.util.List;

public interface RehydrationService {
    List<RehydrationServiceVolume> getSupportedVolumes();
}
