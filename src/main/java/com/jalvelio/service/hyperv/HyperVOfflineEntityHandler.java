/*
 * Callback interface through which the offline calculation reports a missing writer, an offline
 * host component or an offline virtual machine. Two static factories build implementations. One
 * fans each callback out to a series of handlers, and the other adapts a single consumer for
 * writer reports and ignores the rest.
 */
package com.jalvelio.service.hyperv;

import java.util.function.Consumer;

interface HyperVOfflineEntityHandler {

    void offlineWriter(Iterable<HyperVComponentPath> paths);

    void offlineHostComponent(HyperVHostComponentPath path);

    void offlineVirtualMachine(HyperVVirtualMachinePath path);

    /**
     * Forwards each call to every handler in the Iterable's iteration order. The Iterable is kept
     * by reference and traversed again on each call, so an empty one makes every call a no-op.
     */
    static HyperVOfflineEntityHandler fromList(
            final Iterable<HyperVOfflineEntityHandler> handlers) {

        return new HyperVOfflineEntityHandler() {

            @Override
            public void offlineWriter(Iterable<HyperVComponentPath> paths) {

                for (HyperVOfflineEntityHandler handler : handlers) {

                    handler.offlineWriter(paths);
                }
            }

            @Override
            public void offlineHostComponent(HyperVHostComponentPath path) {

                for (HyperVOfflineEntityHandler handler : handlers) {

                    handler.offlineHostComponent(path);
                }
            }

            @Override
            public void offlineVirtualMachine(HyperVVirtualMachinePath path) {

                for (HyperVOfflineEntityHandler handler : handlers) {

                    handler.offlineVirtualMachine(path);
                }
            }
        };
    }

    /**
     * For callers that care only about the writer case; host component and virtual machine reports
     * are dropped.
     */
    static HyperVOfflineEntityHandler onOfflineWriter(
            final Consumer<Iterable<HyperVComponentPath>> handler) {

        return new HyperVOfflineEntityHandler() {

            @Override
            public void offlineWriter(Iterable<HyperVComponentPath> paths) {

                handler.accept(paths);
            }

            @Override
            public void offlineHostComponent(HyperVHostComponentPath path) {
                // don't care.
            }

            @Override
            public void offlineVirtualMachine(HyperVVirtualMachinePath path) {
                // don't care.
            }
        };
    }
}
