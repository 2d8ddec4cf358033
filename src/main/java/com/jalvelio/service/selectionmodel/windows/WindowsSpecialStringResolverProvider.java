package com.jalvelio.service.selectionmodel.windows;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.service.selectionmodel.SpecialPathResolverProvider;
import com.jalvelio.service.selectionmodel.SpecialStringResolver;
import com.jalvelio.service.selectionmodel.SpecialStringResolverProvider;
import com.jalvelio.vss.model.SpecialPathResolver;
import com.google.common.base.Joiner;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link SpecialStringResolverProvider} for Windows used when applying the
 * {@link com.jalvelio.selection.Authority#System} layer of standard exclusions defined by
 * {@link WindowsSystemModelConfigurator}.
 */
public class WindowsSpecialStringResolverProvider implements SpecialStringResolverProvider {

    /** Logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(SpecialStringResolver.class);


    /** Joins path segments with the {@link File#separator}. */
    private final Joiner joiner = Joiner.on(File.separator);

    /** {@link SpecialPathResolverProvider} instance to be used with the returned {@link SpecialStringResolver}. */
    private final SpecialPathResolverProvider specialPathResolverProvider;

    /** Tree path factory. */
    private final TreePathFactory treePathFactory;

    /** String resources. */
    private final StringResource stringResource;


    /**
     * Constructor.
     *
     * @param specialPathResolverProvider Provider of {@link SpecialPathResolver} instances to implement the resolver.
     * @param treePathFactory Tree path factory to convert strings to tree paths.
     * @param stringResource String resources.
     */
    public WindowsSpecialStringResolverProvider(final SpecialPathResolverProvider specialPathResolverProvider, final TreePathFactory treePathFactory, final StringResource stringResource) {
        this.specialPathResolverProvider = specialPathResolverProvider;
        this.treePathFactory = treePathFactory;
        this.stringResource = stringResource;
    }

    @Override
    public SpecialStringResolver create(final Iterable<Volume> volumes) {

        // One SpecialPathResolver is created for each call, for the given volumes, and every
        // string resolved by the returned lambda shares it.
        final SpecialPathResolver specialPathResolver = specialPathResolverProvider.create(volumes);

        // Special path segments are resolved, then joined again with the platform's
        // File.separator.
        return path -> {
            try {
                final TreePath treePath = treePathFactory.parse(path);
                final TreePath resolvedPath = specialPathResolver.resolve(treePath);
                return resolvedPath.getFullPath(joiner);

            } catch (final RuntimeException ex) {
                // Falls back to the unresolved path
                LOGGER.warn(stringResource.format("could.not.resolve.path.0", path));
                // A path that fails to parse or resolve comes back unchanged, so one bad entry
                // does not stop the list from being built.
                return path;
            }
        };
    }

}
