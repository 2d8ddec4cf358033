/*
 * Builds a UnixMountInput for each requested mount path. Every input gets its own
 * DecoupledStreamProvider, built from the inherited IO settings and strings, while all of them
 * share the same meta reader list and item input factory.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.DiskMountInputFactory;
import com.jalvelio.scan.MountInput;

import jakarta.annotation.Nonnull;

import java.util.List;

public class UnixMountInputFactory extends DiskMountInputFactory {
    @Nonnull
    private final List<UnixItemMetaReader> itemMetaReaders;
    @Nonnull
    private final UnixItemInputFactory unixItemInputFactory;

    public UnixMountInputFactory(@Nonnull List<UnixItemMetaReader> itemMetaReaders, @Nonnull StringResource strRes) {
        // Item input creation defaults to the UnixItemInput constructor, whose parameters match
        // UnixItemInputFactory.create.
        this(itemMetaReaders, UnixItemInput::new, strRes);
    }

    public UnixMountInputFactory(@Nonnull List<UnixItemMetaReader> itemMetaReaders, @Nonnull UnixItemInputFactory unixItemInputFactory, @Nonnull StringResource strRes) {
        super(strRes);
        this.itemMetaReaders = itemMetaReaders;
        this.unixItemInputFactory = unixItemInputFactory;
    }

    @Override
    public MountInput createMountInput(TreePath path) {
        // Each call creates its own provider, so separate mount inputs never share one.
        DecoupledStreamProvider decoupledStreamProvider = new DecoupledStreamProvider(decoupledIOSettings, strRes);
        return new UnixMountInput(decoupledStreamProvider, itemMetaReaders, unixItemInputFactory, strRes);
    }
}
