/*
 * Spring Condition that registers the annotated bean only when JNA's Platform reports Windows;
 * context and metadata are ignored.
 */
package com.jalvelio.config;

import com.sun.jna.Platform;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class WindowsCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return Platform.isWindows();
    }
}
