/*
 * Pairs a writer ID with that writer's components. The count, index lookup and list getter all
 * read one list, so getComponent(i) is valid for 0 <= i < getComponentCount() and otherwise throws
 * IndexOutOfBoundsException from the list.
 */
package com.jalvelio.vss.basic;

import com.jalvelio.vss.VssWriterComponent;
import com.jalvelio.vss.VssWriterComponents;
import com.jalvelio.vsstypes.VssWriterId;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class BasicVssWriterComponents implements VssWriterComponents {

    private final VssWriterId writerId;

    private final List<VssWriterComponent> components;

    /**
     * Requiring an ImmutableList lets getComponents hand out the stored list itself without a
     * copy, because Guava rejects any attempt to modify it.
     */
    public BasicVssWriterComponents(VssWriterId writerId, ImmutableList<VssWriterComponent> components) {
        this.writerId = writerId;
        this.components = components;
    }

    @Override
    public VssWriterId getWriterId() {
        return this.writerId;
    }

    @Override
    public int getComponentCount() {
        return this.components.size();
    }

    @Override
    public VssWriterComponent getComponent(int index) {
        return this.components.get(index);
    }

    @Override
    public List<VssWriterComponent> getComponents() {
        return components;
    }
}
