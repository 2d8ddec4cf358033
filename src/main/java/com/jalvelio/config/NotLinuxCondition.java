/*
 * Spring Condition that registers the annotated bean only when JNA's Platform does not report
 * Linux; context and metadata are ignored.
 */
package com.jalvelio.config;

import com.sun.jna.Platform;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class NotLinuxCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return !Platform.isLinux();
    }
}
