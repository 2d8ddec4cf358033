/*
 * Provides read access to a user exclusions model.
 */
package com.jalvelio.service.exclusion;

import com.jalvelio.dto.exclusions.UserExclusionsModel;

public interface ExclusionsModelProvider {
  UserExclusionsModel getUserExclusions();
}
