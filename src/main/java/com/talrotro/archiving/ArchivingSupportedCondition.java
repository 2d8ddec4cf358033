/*
 * Spring condition that matches only on 64-bit Windows, so beans guarded by it load only where
 * archiving is supported.
 */
package com.talrotro.archiving;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class ArchivingSupportedCondition implements Condition {
    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        return Archiving.isSupported();
    }
}
