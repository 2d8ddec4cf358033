/*
 * Spring Condition that matches only when JNA's Platform reports Windows and a 64-bit platform; it
 * is the inverse of NotWindows64bitCondition.
 */
package com.jalvelio.config;

import com.sun.jna.Platform;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class Windows64bitCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return Platform.isWindows() && Platform.is64Bit();
    }
}
