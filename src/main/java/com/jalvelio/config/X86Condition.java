/*
 * Spring Condition that matches when JNA's Platform reports an Intel-family architecture, which
 * covers both 32-bit and 64-bit x86.
 */
package com.jalvelio.config;

import com.sun.jna.Platform;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class X86Condition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return Platform.isIntel();
    }
}
