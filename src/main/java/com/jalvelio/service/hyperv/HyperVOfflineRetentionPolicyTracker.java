/*
 * Wraps another retention policy and passes its answer through unchanged, recording in a hash set
 * every path it answered true for. getComponents returns that live set, so callers see the paths
 * removed so far; a path removed twice is stored once.
 */
package com.jalvelio.service.hyperv;

import com.google.common.collect.Sets;

import java.util.Set;

class HyperVOfflineRetentionPolicyTracker implements HyperVOfflineRetentionPolicy {

    private HyperVOfflineRetentionPolicy policy;
    private final Set<HyperVComponentPath> components;

    HyperVOfflineRetentionPolicyTracker(HyperVOfflineRetentionPolicy policy) {
        this.policy = policy;
        this.components = Sets.newHashSet();
    }

    public Set<HyperVComponentPath> getComponents() {
        return components;
    }

    @Override
    public boolean remove(HyperVComponentPath componentPath) {
        if(policy.remove(componentPath)) {
            components.add(componentPath);
            return true;
        }

        return false;
    }
}
