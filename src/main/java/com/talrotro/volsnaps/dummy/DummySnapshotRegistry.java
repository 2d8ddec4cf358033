/*
 * Collects snapshot labels in insertion order; clear hands back a copy of them and empties the
 * list.
 */
package com.talrotro.volsnaps.dummy;

import java.util.ArrayList;
import java.util.List;

class DummySnapshotRegistry {
    private final List<String> snaps = new ArrayList<>();

    void add(String snap) {
        snaps.add(snap);
    }

    List<String> clear() {
        List<String> s = new ArrayList<>(snaps);
        snaps.clear();
        return s;
    }
}
