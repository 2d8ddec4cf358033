/*
 * Combines several index customizers into one. Header customizers from every rewriter are
 * gathered, and the result is empty when none are returned. Rewrite functions are likewise
 * gathered and chained so that they run in list order.
 */
package com.jalvelio.backup;

import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.indexio.IndexHeader;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

public class CombinedIndexCustomizer implements IndexCustomizer {

    private final ImmutableList<IndexCustomizer> rewriters;

    public CombinedIndexCustomizer(ImmutableList<IndexCustomizer> rewriters) {
        this.rewriters = rewriters;
    }

    @Override
    public Optional<IndexHeaderCustomizer> createIndexHeaderCustomizer(TreePath mountPoint,
            Optional<IndexHeader> previousIndexHeader) {
        List<IndexHeaderCustomizer> customizers = Lists.newArrayList();
        for (IndexCustomizer rewriter : rewriters) {
            Optional<IndexHeaderCustomizer> customizer = rewriter.createIndexHeaderCustomizer(mountPoint,
                    previousIndexHeader);
            customizer.ifPresent(customizers::add);
        }
        if (customizers.isEmpty()) {
            return Optional.empty();
        }
        // The gathered list is copied into an immutable list before it is passed to the combined
        // header customizer.
        return Optional.of(new CombinedIndexHeaderCustomizer(ImmutableList.copyOf(customizers)));
    }

    @Override
    public Optional<Function<IndexEntry, IndexEntry>> createRewriteFunction(IndexHeader header) {
        List<Function<IndexEntry, IndexEntry>> functions = Lists.newArrayList();
        for (IndexCustomizer rewriter : rewriters) {
            Optional<Function<IndexEntry, IndexEntry>> function = rewriter.createRewriteFunction(header);
            function.ifPresent(functions::add);
        }
        if (functions.isEmpty()) {
            return Optional.empty();
        }
        Function<IndexEntry, IndexEntry> function = functions.get(0);
        for (int i = 1; i < functions.size(); i++) {
            // Functions.compose(g, f) applies f first. Example: for [a, b, c] the result is
            // c(b(a(entry))), so rewriters run in list order.
            function = Functions.compose(functions.get(i), function);
        }
        return Optional.of(function);
    }
}
