/*
 * Guards archiving operations behind a license check. `check` throws `FeatureUnlicensedException`
 * when the archiving feature is not licensed. When that exception escapes a Spring MVC handler,
 * its `@ResponseStatus` maps it to HTTP 403. The exception is an inner class so that it can build
 * its localized message from `strRes`.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.StringResource;
import com.talrotro.archiving.ArchivingFeature;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ResponseStatus;

@Component
public class FeatureLicenceCheck {
  private final StringResource strRes;
  private final ArchivingFeature feature;

  @Autowired
  FeatureLicenceCheck(StringResource strRes, ArchivingFeature feature) {
    this.strRes = strRes;
    this.feature = feature;
  }

  public void check() {
    // Queries the license state on every call, so a change in licensing takes effect on the next
    // check.
    if (!feature.isLicensed()) {
      throw new FeatureUnlicensedException();
    }
  }

  @ResponseStatus(value = HttpStatus.FORBIDDEN)
  private class FeatureUnlicensedException extends RuntimeException {
    FeatureUnlicensedException() {
      super(strRes.format("stublet.feature.unlicensed"));
    }
  }
}
