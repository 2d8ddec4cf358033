/*
 * Spring component that builds the Linux selection exclusion rules from the injected rule
 * suppliers.
 */
package com.jalvelio.service.fsr.linux;

import com.jalvelio.common.treepath.TreePathFactory;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Default implementation of the LinuxFsbSelectionExclusionRule.Factory
 */
@Component
class SelectionExclusionRuleFactory implements LinuxFsbSelectionExclusionRule.Factory {
  private final TreePathFactory treePathFactory;
  private final List<Supplier<LinuxFsbSelectionExclusionRule>> ruleSuppliers;

  SelectionExclusionRuleFactory(TreePathFactory treePathFactory,
                                List<Supplier<LinuxFsbSelectionExclusionRule>> ruleSuppliers) {
    this.treePathFactory = treePathFactory;
    this.ruleSuppliers = ruleSuppliers;
  }

  /**
   * Each call invokes every supplier once and returns the rules as a new list, in supplier order.
   */
  @Override
  public List<LinuxFsbSelectionExclusionRule> createRules() {
    return ruleSuppliers.stream()
        .map(Supplier::get)
        .collect(Collectors.toList());
  }
}
