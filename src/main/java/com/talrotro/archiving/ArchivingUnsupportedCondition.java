/*
 * Spring condition that is the exact inverse, matching on every platform except 64-bit Windows,
 * for beans used where archiving is unsupported.
 */
package com.talrotro.archiving;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class ArchivingUnsupportedCondition implements Condition {
    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        return !Archiving.isSupported();
    }
}
