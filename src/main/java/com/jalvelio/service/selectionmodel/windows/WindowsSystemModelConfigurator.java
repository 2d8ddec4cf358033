package com.jalvelio.service.selectionmodel.windows;

import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.service.selectionmodel.EnvironmentTemplateEngine;
import com.jalvelio.service.selectionmodel.RegistryExclusion;
import com.jalvelio.service.selectionmodel.SpecialStringResolver;
import com.jalvelio.service.selectionmodel.UserProfile;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Configurator for the {@link com.jalvelio.selection.Authority#System} layer of modifications to the selection model
 * that contains system <B>vssAware</B> components of the Windows OS: User profiles data and the Registry.
 * <p>
 * When enabled in the settings, the configurator also excludes the
 * {@code \System Volume Information\Dedup\Chunkstore} directory on each root.
 */
public class WindowsSystemModelConfigurator implements SelectionModelConfigurator {


    public interface SettingsFacade {
        boolean isSystemVolumeInfoDedupChunkstoreExcluded();
    }


    /** Supplier of root paths prepended to rooted exclusion paths. */
    private final Supplier<List<String>> roots;

    /** Tree path factory. */
    private final TreePathFactory treePathFactory;

    /** Optional Windows system model of the latest scan of the system. */
    private final Optional<WindowsSystemModel> systemModelOptional;

    /** Resolver of special path strings. */
    private final SpecialStringResolver specialStringResolver;

    /** String resources. */
    private final StringResource stringResource;

    private final SettingsFacade settings;


    /**
     * Constructor.
     *
     * @param treePathFactory Tree path factory.
     * @param roots Supplier of root path.
     * @param systemModelOptional System model obtained from the latest scan.
     * @param specialStringResolver Resolver of special path strings.
     * @param stringResource String resources.
     * @param settings Configurator settings.
     */
    WindowsSystemModelConfigurator(final TreePathFactory treePathFactory, final Supplier<List<String>> roots, final Optional<WindowsSystemModel> systemModelOptional, final SpecialStringResolver specialStringResolver, final StringResource stringResource, final SettingsFacade settings) {
        this.treePathFactory = treePathFactory;
        this.roots = roots;
        this.systemModelOptional = systemModelOptional;
        this.specialStringResolver = specialStringResolver;
        this.stringResource = stringResource;
        this.settings = settings;
    }

    /**
     * Transforms registry paths to be added to the exclusion list: if the path is not a Special Path
     * and starts with a backslash, prepends each of the {@link #roots} to it.
     */
    private final Function<String, Stream<String>> prependRootsFunction = new Function<String, Stream<String>>() {
        @Override
        public Stream<String> apply(final String pattern) {
            // A null pattern gives no exclusions.
            if (pattern == null) {
                return Stream.empty();
            }

            if (!SpecialPath.isSpecialPath(pattern) && pattern.startsWith("\\")) {
                // A non-special path that starts with a backslash has each root put in front of
                // it. For example, roots "C:" and "D:" turn "\Temp" into "C:\Temp" and "D:\Temp".
                // A null root yields a null string, which parse turns into an empty result.
                return roots.get().stream().map(r -> r == null ? null : r + pattern);

            } else {
                return Stream.of(pattern);
            }
        }
    };

    /**
     * Returns system exclusion list defined by {@link RegistryExclusion} for registry values and
     * by the user profiles for profile temporary file paths.
     *
     * @return List of system exclusion paths.
     */
    private List<WindowsFilesNotToBackupSpec> getExclusions() {

        // With no scanned model, an empty one is used, so only the dedup Chunkstore entry can come
        // out.
        final WindowsSystemModel systemModel = systemModelOptional.orElse(new WindowsSystemModel());

       final Function<String, Stream<String>> expandUserProfileFunction = new Function<String, Stream<String>>() {
        private final Pattern userProfilePattern = Pattern.compile("(?i)%UserProfile%");

        private String replaceUserProfile(final String input, final String profile) {
            final Matcher matcher = userProfilePattern.matcher(input);
            final StringBuilder builder = new StringBuilder();
            int start = 0;
            // Every match, in any case, is replaced with the profile path. Appending the profile
            // as plain text keeps any "$" or "\" in it from being read as group references.
            while (matcher.find()) {
                builder.append(input, start, matcher.start());
                builder.append(profile);
                start = matcher.end();
            }
            builder.append(input.substring(start));
            return builder.toString();
        }

           /**
            * Converts input strings containing %UserProfile% into multiple strings, each with %UserProfile%
            * substituted with the user profile path of each user on the system.
            *
            * @param input Input string.
           *
            * @return Returns multiple strings including 0.
            * The number of strings returned is the number of user profiles found on the system.
            * The strings have all %UserProfile% substituted by a user profile.
            */
        @Override
        public Stream<String> apply(final String input) {
            if (input == null) {
                // Returns null rather than an empty stream. flatMap treats a null result as empty,
                // and inputs reach here only after the null and empty filters.
                return null;
            }

            final Matcher matcher = userProfilePattern.matcher(input);
            if (!matcher.find()) {
                return Stream.of(input);
            } else {
                // With no profiles, an entry that uses %UserProfile% produces nothing. With N
                // profiles, it produces N entries.
                return systemModel.getProfileList().stream().map(u -> replaceUserProfile(input, u.getProfileImagePath()));
            }
        }
    };

    // Strips the special path prefix unless the path is a volume GUID or global root path
    final Function<String, String> invalidSpecialPathStripper = (inputString) -> {
        // Volume GUID and global root paths keep their prefix, so the later root prepending and
        // special string resolution can still act on them. Other special paths lose the prefix.
        if (!SpecialPath.isSpecialPath(inputString) || SpecialPath.isVolumeGuidPath(inputString) || SpecialPath.isGlobalRootPath(inputString)) {
            return inputString;
        }
        return inputString.substring(SpecialPath.getPrefix().length());
    };

        final Stream<String> registryExcludes = systemModel.getRegistryExclusionList().stream()
                .flatMap(f -> f.getExclusions().stream())
                .filter(p -> !Strings.isNullOrEmpty(p))
                .map(invalidSpecialPathStripper);

        final Stream<String> profileTempExcludes = systemModel.getProfileList().stream()
                .map(UserProfile::getProfileTempPath)
                .filter(p -> !Strings.isNullOrEmpty(p))
                .map(invalidSpecialPathStripper)
                .map(this::pathToRegistryExclusionPath);

        final Stream<String> filesNotToBackup = Stream.concat(registryExcludes, profileTempExcludes);

        // The steps run in this order: the user profile is expanded first, then environment
        // variables are resolved, and only then are roots added. Adding roots must come after
        // expansion, because whether a path starts with a backslash is only known after that.
        final Stream<String> userProfileExpanded = filesNotToBackup.flatMap(expandUserProfileFunction);

        final EnvironmentTemplateEngine environmentTemplateEngine = new EnvironmentTemplateEngine();

        final Stream<String> environmentVariablesExpanded = userProfileExpanded.map(environmentTemplateEngine::resolve);

        // The Chunkstore path starts with a backslash, so it gets one entry per root. Specs that
        // fail to parse are left out of the result without notice.
        final Stream<String> rootsPrepended = addDedupChunkExclusions(environmentVariablesExpanded).flatMap(prependRootsFunction);

        return rootsPrepended
            .map(s -> WindowsFilesNotToBackupSpec.parse(s, specialStringResolver, stringResource))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());
    }

    private Stream<String> addDedupChunkExclusions(Stream<String> exclusionStream) {
        final String CHUNKSTORE_PATH = "\\System Volume Information\\Dedup\\Chunkstore";
        return settings.isSystemVolumeInfoDedupChunkstoreExcluded()
               ? Stream.concat(exclusionStream, Stream.of(CHUNKSTORE_PATH))
               : exclusionStream;
    }

    private String pathToRegistryExclusionPath(String path)
    {
        return path + "\\* /s";
    }

    @Override
    public void configure(final LayeredSelectionModelEditor editor, final IssueHandler issueHandler) {

        // All of these exclusions go into the System layer. The model is rebuilt from the current
        // settings and system model on every configure call.
        final StandardSelectionEditor system = editor.getLayerEditor(Authority.System);
        final Iterable<WindowsFilesNotToBackupSpec> filesNotToBackup = getExclusions();

        for (WindowsFilesNotToBackupSpec spec : filesNotToBackup) {
            // A wildcard in the file name excludes only the matching names under the path, and
            // that applies to the whole subtree only when the spec is recursive.
            if (spec.hasWildcard()) {
                final TreePath path = treePathFactory.parse(spec.getPath());
                final WildcardPattern pattern = new WildcardPattern(spec.getFileName(), false);
                system.excludeNode(path, new ItemNameFilter(pattern, spec.isRecursive()));
                continue;
            }
            // A recursive spec without a wildcard matches its exact file name at any depth below
            // the path.
            if (spec.isRecursive()) {
                system.excludeNode(treePathFactory.parse(spec.getPath()), new ItemNameFilter(new WildcardPattern(spec.getFileName(), false), true));
                continue;
            }

            // A plain spec excludes that one path, both as an item and as everything below it.
            final TreePath path = treePathFactory.parse(spec.getPath()).append(spec.getFileName());
            system.excludeItem(path);
            system.excludeNode(path);
        }

    }

}
