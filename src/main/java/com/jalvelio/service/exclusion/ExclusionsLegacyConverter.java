/*
 * Supplies a user exclusions model when no stored model file exists yet.
 */
package com.jalvelio.service.exclusion;

import com.jalvelio.dto.exclusions.UserExclusionsModel;

import java.util.Optional;

public interface ExclusionsLegacyConverter {
  Optional<UserExclusionsModel> convert();
}
