/*
 * Spring condition that matches only on Windows, and only while the
 * com.jalvelio.service.hyperv.disable flag is not enabled. Both must hold for beans guarded by it
 * to load.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.Flag;
import com.sun.jna.Platform;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class HyperVCondition implements Condition {

    private static final Flag DISABLE_PROPERTY = Flag.withKey(
            "com.jalvelio.service.hyperv.disable");

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return Platform.isWindows() && !DISABLE_PROPERTY.isEnabled();
    }

}
