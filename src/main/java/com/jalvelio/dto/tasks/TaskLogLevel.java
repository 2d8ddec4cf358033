package com.jalvelio.dto.tasks;

/**
 * Level of a task log entry. Declared from least to most important: filters compare ordinals, so
 * an entry is shown when its ordinal is at least the chosen level's.
 */
public enum TaskLogLevel {
    /**
     * Add a new level by its importance, since ordinals drive filtering.
     */
    INFO,
    WARN,
    ERROR
}
