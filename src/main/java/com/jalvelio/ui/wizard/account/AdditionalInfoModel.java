/*
 * Holds one entry per custom field named in the defaults, each starting as an empty string.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.dto.account.DefaultsDto;
import com.google.common.collect.Maps;

import java.util.Map;

public class AdditionalInfoModel {
  private final Map<String,String> customFields = Maps.newHashMap();
  
  AdditionalInfoModel(DefaultsDto defaults) {
    // Duplicate field names collapse into a single entry.
    defaults.getCustomFields().forEach(s -> customFields.put(s, ""));
  }
  
  public Map<String,String> getValues() {
    return customFields;
  }

}
