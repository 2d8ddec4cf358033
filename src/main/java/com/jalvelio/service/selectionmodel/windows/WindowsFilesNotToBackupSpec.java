package com.jalvelio.service.selectionmodel.windows;

import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.selectionmodel.SpecialStringResolver;
import com.google.common.base.CharMatcher;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a single specification from the Windows FilesNotToBackup list.
 */
public class WindowsFilesNotToBackupSpec {

    /** Logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsFilesNotToBackupSpec.class);

    /** Matcher for a wildcard character - either {@code *} or {@code ?}. */
    private static final CharMatcher WildcardMatcher = CharMatcher.anyOf("*?");


    /** Determines if the path is rooted {@code true} or absolute {@code false}. */
    private final boolean rooted;

    /** Determines if the path is recursive {@code true} or not recursive {@code false}. */
    private final boolean recursive;

    /** File path. */
    private final String path;

    /** File name with an optional wildcard character. */
    private final String fileName;

    /** Determines if the definition has a wildcard {@code true} or not {@code false}. */
    private final boolean wildcard;


    /**
     * Constructor.
     *
     * @param rooted Rooted.
     * @param recursive Recursive.
     * @param path File path.
     * @param fileName Filename.
     * @param wildcard Wildcard.
     */
    private WindowsFilesNotToBackupSpec(final boolean rooted, final boolean recursive, final String path, final String fileName, final boolean wildcard) {
        this.rooted = rooted;
        this.recursive = recursive;
        this.path = path;
        this.fileName = fileName;
        this.wildcard = wildcard;
    }

    /**
     * True if the path is rooted.
     * @return True if the path is rooted.
     */
    public boolean isRooted() {
        return rooted;
    }

    /**
     * True if the path is recursive.
     * @return True if the path is recursive.
     */
    boolean isRecursive() {
        return recursive;
    }

    /**
     * File path.
     * @return File path.
     * The path does not contain the file name portion.
     */
    public String getPath() {
        return path;
    }

    /**
     * File name with an optional wildcard character.
     * @return File name with an optional wildcard character.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * True has a wildcard, false otherwise.
     * @return True if there is a wildcard.
     */
    boolean hasWildcard() {
        return wildcard;
    }


    @Override
    public String toString() {
        return "Spec{" +
            "rooted=" + rooted +
            ", recursive=" + recursive +
            ", path='" + path + "'" +
            ", fileName='" + fileName + "'" +
            ", wildcard='" + wildcard + "'" +
            '}';
    }

    /**
     * Parses the input string specification.
     * @param specification Specification string.
     * @param specialStringResolver Resolver of special path strings.
     * @param stringResource String resources.
     * @return Parsed specification, or empty if the specification is invalid.
     */
    public static Optional<WindowsFilesNotToBackupSpec> parse(final String specification, final SpecialStringResolver specialStringResolver, final StringResource stringResource) {

        if (specification == null) {
            return Optional.empty();
        }

        // Rooted means the specification does not begin with a backslash. Such a spec is used as
        // is, with no drive root added in front.
        final boolean rooted = !specification.startsWith("\\");
        final boolean recursive = specification.endsWith(" /s");
        // The three-character " /s" is removed before the special strings are resolved. For
        // example, "\Temp\* /s" becomes "\Temp\*".
        final String fullPath = specialStringResolver.resolve(recursive ? specification.substring(0, specification.length() - 3) : specification);

        // With no backslash, a path and file name can't be split, so the spec is dropped and
        // logged.
        if (!fullPath.contains("\\")) {
            LOGGER.info(stringResource.format("encountered.invalid.windows.exclusion.specification.0", specification));
            return Optional.empty();
        }

        // The split happens at the last backslash. For example, "C:\a\b\*.tmp" gives path "C:\a\b"
        // and file name "*.tmp". A trailing backslash gives an empty file name.
        final int lastIndex = fullPath.lastIndexOf('\\');
        final String path = fullPath.substring(0, lastIndex);
        final String fileName = fullPath.substring(lastIndex + 1);

        // Reject exclusions that have a wildcard in the path portion
        if (!SpecialPath.isSpecialPath(path) && WildcardMatcher.matchesAnyOf(path)) {
            LOGGER.info(stringResource.format("encountered.invalid.windows.exclusion.specification.0", specification));
            return Optional.empty();
        }

        // The wildcard flag is worked out from the file name alone. A wildcard in a path is only
        // let through when the path is a special path.
        return Optional.of(new WindowsFilesNotToBackupSpec(rooted, recursive, path, fileName, WildcardMatcher.matchesAnyOf(fileName)));
    }

}
