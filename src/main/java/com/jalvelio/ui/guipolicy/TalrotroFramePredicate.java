package com.jalvelio.ui.guipolicy;

import java.util.function.Predicate;

/**
 * Treats a stack frame as relevant when its class name starts with either of two package prefixes.
 */
class TalrotroFramePredicate implements Predicate<StackTraceElement> {

    @Override
    public boolean test(StackTraceElement stackTraceElement) {
        String className = stackTraceElement.getClassName();
        return className.startsWith("com.jalvelio") || className.startsWith("com.talrotro");
    }
}
