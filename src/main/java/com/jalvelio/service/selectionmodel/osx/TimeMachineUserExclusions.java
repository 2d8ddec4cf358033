package com.jalvelio.service.selectionmodel.osx;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User Time Machine exclusions defined in {@code /Library/Preferences/com.apple.TimeMachine.plist}.
 */
@SuppressFBWarnings("DMI_HARDCODED_ABSOLUTE_FILENAME")
public class TimeMachineUserExclusions implements SelectionModelConfigurator {


    public interface Settings {
        boolean isEnabled();
    }


    private static final Logger log = LoggerFactory.getLogger(TimeMachineUserExclusions.class);

    /** Default path of the plist file containing Time Machine exclusion definitions. */
    private static final Path DEFAULT_PLIST_PATH = Paths.get("/Library/Preferences/com.apple.TimeMachine.plist");

    private final TreePathFactory treePathFactory;
    private final StringResource stringResource;
    private final Settings settings;

    /** Path of the Time Machine plist file. */
    private final Path timeMachinePlistPath;


    /**
     * Constructor.
     *
     * @param treePathFactory Tree path factory.
     * @param stringResource String resources.
     * @param settings Time Machine user exclusions settings.
     */
    TimeMachineUserExclusions(final TreePathFactory treePathFactory, final StringResource stringResource, final Settings settings) {
        this(treePathFactory, stringResource, settings, DEFAULT_PLIST_PATH);
    }

    /**
     * Constructor.
     * <p>
     * Enables custom Time Machine plist location for unit testing.
     *
     * @param treePathFactory Tree path factory.
     * @param stringResource String resources.
     * @param settings Time Machine user exclusions settings.
     * @param timeMachinePlistPath Path of the Time Machine plist file.
     */
    @VisibleForTesting
    TimeMachineUserExclusions(final TreePathFactory treePathFactory, final StringResource stringResource, final Settings settings, final Path timeMachinePlistPath) {
        this.treePathFactory = treePathFactory;
        this.stringResource = stringResource;
        this.settings = settings;
        this.timeMachinePlistPath = timeMachinePlistPath;
    }


    @Override
    public void configure(final LayeredSelectionModelEditor editor, final IssueHandler issueHandler) {

        // When the setting is off, the plist is never read and the editor gets no exclusions.
        if (!settings.isEnabled()) {
            return;
        }

        // Exclusions go into the PrimaryFeature layer, not the System layer that the Windows
        // configurator uses.
        final StandardSelectionEditor layerEditor = editor.getLayerEditor(Authority.PrimaryFeature);

        // Any failure is logged and stops the remaining entries. Examples are a missing or
        // unparsable file, a root that is not a dictionary, SkipPaths that is not an array, or a
        // bad path. Entries excluded before the failure stay excluded.
        try {
            final NSDictionary plist = (NSDictionary) PropertyListParser.parse(timeMachinePlistPath.toFile());
            final NSArray skipPaths = (NSArray) plist.get("SkipPaths");

            // A plist with no SkipPaths key adds nothing and counts as no error.
            if (skipPaths != null) {
                for (final NSObject item: skipPaths.getArray()) {
                    // Each entry's toString() is taken as a path, so a non-string entry is parsed
                    // from its text form.
                    final String pathStr = item.toString();
                    final TreePath exclusion = treePathFactory.parse(pathStr);
                    log.debug("Time Machine user exclusion on '{}'", exclusion.getDisplayPath("/"));
                    // The path is excluded both as an item and as a node, so the entry and
                    // everything below it are left out.
                    layerEditor.excludeItem(exclusion);
                    layerEditor.excludeNode(exclusion);
                }
            }
        } catch (final Exception ex) {
            log.error(stringResource.format("osx.exclusion.could.not.apply.time.machine.user.exclusions"), ex);
        }

    }

}
