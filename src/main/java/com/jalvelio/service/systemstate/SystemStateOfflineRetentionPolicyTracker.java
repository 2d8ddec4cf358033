/*
 * Wraps another retention policy and passes its answers through unchanged, while recording each
 * path for which it answered true. Callers can afterwards read from the two sets which writers and
 * components were removed.
 */
package com.jalvelio.service.systemstate;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.function.Predicate;

class SystemStateOfflineRetentionPolicyTracker implements SystemStateOfflineRetentionPolicy {

    private final Set<WriterPath> writers;
    private final Set<ComponentPath> components;

    private final SystemStateOfflineRetentionPolicy policy;

    SystemStateOfflineRetentionPolicyTracker(SystemStateOfflineRetentionPolicy policy) {
        this.policy = policy;
        writers = Sets.newHashSet();
        components = Sets.newHashSet();
    }

    /**
     * The getters return the live sets, which keep growing as more remove calls are made.
     */
    public Set<WriterPath> getWriters() {
        return writers;
    }

    public Set<ComponentPath> getComponents() {
        return components;
    }

    @Override
    public boolean remove(WriterPath writerPath) {
        return trackRemovals(writers, writerPath, policy::remove);
    }

    @Override
    public boolean remove(ComponentPath componentPath) {
        return trackRemovals(components, componentPath, policy::remove);
    }

    /**
     * A path removed twice is stored once because the sets are hash sets; paths the delegate keeps
     * are never recorded.
     */
    private <T> boolean trackRemovals(Set<T> paths, T path, Predicate<T> remove) {
        if (remove.test(path)) {
            paths.add(path);
            return true;
        }
        return false;
    }

}
