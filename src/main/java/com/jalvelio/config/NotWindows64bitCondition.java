/*
 * Spring Condition that matches on any non-Windows OS, and on Windows only when JNA's Platform
 * does not report 64-bit; it is the inverse of Windows64bitCondition.
 */
package com.jalvelio.config;

import com.sun.jna.Platform;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class NotWindows64bitCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return !Platform.isWindows() || !Platform.is64Bit();
    }
}
