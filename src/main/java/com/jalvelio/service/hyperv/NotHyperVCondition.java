/*
 * Spring condition that matches exactly when HyperVCondition does not; it delegates to its own
 * HyperVCondition instance and negates the result.
 */
package com.jalvelio.service.hyperv;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class NotHyperVCondition implements Condition {
  private final Condition condition = new HyperVCondition();

  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    return !condition.matches(context, metadata);
  }
}
