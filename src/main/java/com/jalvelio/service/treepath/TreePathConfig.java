/*
 * Supplies the TreePathStyle for the operating system the program runs on, with one bean method
 * per supported system.
 */
package com.jalvelio.service.treepath;

import com.jalvelio.common.treepath.TreePathStyle;
import com.jalvelio.config.AixCondition;
import com.jalvelio.config.LinuxCondition;
import com.jalvelio.config.OsxCondition;
import com.jalvelio.config.WindowsCondition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TreePathConfig {
  /**
   * Each method is registered only when its Spring condition matches; if two conditions matched at
   * once, injecting a single TreePathStyle would fail as ambiguous.
   */
  @Bean
  @Conditional(WindowsCondition.class)
  TreePathStyle windowsTreePathStyle() {
    return TreePathStyle.WINDOWS;
  }

  @Bean
  @Conditional(LinuxCondition.class)
  TreePathStyle linuxTreePathStyle() {
    return TreePathStyle.LINUX;
  }

  @Bean
  @Conditional(OsxCondition.class)
  TreePathStyle osxTreePathStyle() {
    return TreePathStyle.OSX;
  }

  @Bean
  @Conditional(AixCondition.class)
  TreePathStyle aixTreePathStyle() {
    return TreePathStyle.AIX;
  }
}
