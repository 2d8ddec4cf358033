/*
 * Decides which selected Hyper-V components are offline against a live VSS tree and reports them
 * to a HyperVOfflineEntityHandler. Selected paths whose root name starts with the writer class id
 * are parsed into component paths. If the Hyper-V writer is missing from the live tree, the whole
 * set is reported once as an offline writer. Otherwise each path is visited, and a host component
 * or virtual machine is reported offline when no server built from the live tree finds it.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterModel;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HyperVOfflineEntityCalculator {

    private final HyperVPathSupport pathSupport;
    private final HyperVVssToolkit vssToolkit;

    @Autowired
    public HyperVOfflineEntityCalculator(HyperVPathSupport pathSupport, HyperVVssToolkit vssToolkit) {

        this.pathSupport = pathSupport;
        this.vssToolkit = vssToolkit;
    }

    public void calculate(
            final VssTreeModel vssTreeModel,
            final Set<TreePath> selectedComponents,
            final HyperVOfflineEntityHandler offlineEntityHandler) {

        final UUID writerClassId = HyperVVssToolkit.WRITER_CLASS_ID;

        final Optional<VssTreeWriterModel> writer = vssTreeModel.findWriterById(writerClassId);

        // Paths under other writers, and paths that fail to parse, are dropped. Collecting into a
        // set makes a duplicate path report only once.
        final Set<HyperVComponentPath> componentPathSet = selectedComponents
                .stream()
                .filter(c -> c.getRoot().getName().startsWith(writerClassId.toString()))
                .map(pathSupport::parseVssComponentPath)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());

        // With no writer there are no live servers to check, so per-component detection is skipped
        // entirely.
        if (!writer.isPresent()) {

            // Nothing at all is reported when the writer is missing but no Hyper-V component was
            // selected.
            if (!componentPathSet.isEmpty()) {

                offlineEntityHandler.offlineWriter(componentPathSet);
            }

            return;
        }

        // Servers are derived once from the live tree and shared by every visit.
        final OfflineComponentDetector detector = new OfflineComponentDetector(
                vssToolkit.getServers(vssTreeModel),
                offlineEntityHandler);

        for (HyperVComponentPath path : componentPathSet) {

            path.accept(detector);
        }
    }

    /**
     * Visitor that turns "no live server finds this path" into a handler callback. Its only state
     * is the server list and the handler.
     */
    private static class OfflineComponentDetector implements HyperVComponentPathVisitor {

        private final List<HyperVServer> onlineServers;
        private final HyperVOfflineEntityHandler handler;

        OfflineComponentDetector(List<HyperVServer> onlineServers, HyperVOfflineEntityHandler handler) {

            this.onlineServers = onlineServers;
            this.handler = handler;
        }

        /**
         * Binds the path to a per-server lookup, giving a function of the server alone.
         */
        private <P extends HyperVPath, T> Function<HyperVServer, Optional<T>> finder(
                P path, BiFunction<HyperVServer, P, Optional<T>> finder) {
            return s -> finder.apply(s, path);
        }

        private <T> Predicate<HyperVServer> matcher(Function<HyperVServer, Optional<T>> finder) {
            return s -> finder.apply(s).isPresent();
        }

        /**
         * Returns true as soon as one server matches. An empty server list yields false, which
         * makes every visited path offline.
         */
        private boolean contains(Predicate<HyperVServer> matcher) {

            for (HyperVServer server : onlineServers) {

                if (matcher.test(server)) {

                    return true;
                }
            }

            return false;
        }

        /**
         * Example: with servers A and B, the path is offline only if findByPath returns empty on
         * both.
         */
        private boolean offline(HyperVHostComponentPath path) {

            //noinspection SimplifiableIfStatement
            if (contains(matcher(finder(path, HyperVServer::findByPath)))) {

                return false;
            }

            return true;
        }

        private boolean offline(HyperVVirtualMachinePath path) {

            //noinspection SimplifiableIfStatement
            if (contains(matcher(finder(path, HyperVServer::findByPath)))) {

                return false;
            }

            return true;
        }

        @Override
        public void visit(HyperVHostComponentPath path) {

            if (offline(path)) {

                handler.offlineHostComponent(path);
            }
        }

        @Override
        public void visit(HyperVVirtualMachinePath path) {

            if (offline(path)) {

                handler.offlineVirtualMachine(path);
            }
        }
    }
}
