package com.jalvelio.disk;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;

import java.io.File;
import java.text.MessageFormat;
import java.util.Optional;

/**
 * Any symlink location in a directory listing has its full path that can come in the form of one of the following types
 * <li>Start with a platform type drive, e.g. unix-like: &lt;/etc/....&gt;. windows: &lt;C:\...&gt;
 * <li>Start with a platform type root, e.g. unix-like: &lt;/etc/....&gt;. windows: &lt;\system\.....&gt;
 * <li>Relative full path, e.g /usr/bin/bash -> bash; or C:\Windows -> C:\Windows\System32
 *
 * <p>
 * Absolute symlinks will always reference a path beginning or containing a single type of root where native paths are mapped onto
 * a virtual TreePath. Consequently, there is no risk of ambiguity as to where paths are pointing to, at least based on
 * a scan output. If a symlink on Windows points to C:\xx, then we expect that C: will always be reported as a drive while
 * we can assume that any other root for that matter would never be C: (absolute path, no context needed).
 *
 * <p>

 * Relative full path are more tricky: /usr/bin/bash -> bash could have <code>bash</code> reported
 * as a scan item or as a symlink requiring to obtain the TreePath from the realpath. C:\Windows -> C:\Windows\system32 could
 * have <code>system32</code> reported as the scan item, a drive, a Directory node or a symlink. For classifiability purposes,
 * we can however assume that if the item won't be part of a table button or other list, relative paths will point to
 * directories.

 * <p>

 * The purpose of this class is to handle the classifiability of a symlink and produce a TreePath while accounting for
 * (Single Drive Root vs Multiple Drive Root and Simple Relative Path). For instance, the relative path
 * could be more of a relative path context. As such, if the symlink target is point to another symlink with relative
 * target = Image/Partition2, the actual
 * target path will vary depending on the requesting symlink context C:\Windows vs C:\Windows\System
 *
 */
public class SymlinkTargetTreePathResolver {
  /**
   * Proxy to any platform-dependent operations
   */
  public interface PlatformBridge {

    boolean isCurrentDirectoryElement(String elementValue);

    boolean isParentDirectoryElement(String elementValue);

    boolean isSymlinkTargetAbsolute(TreePath symlinkTargetPath);

    TreePath symlinkTargetAbsoluteToNormalAbsolute(TreePath symlinkTargetPath);
  }

  /**
   * Supplies the "." and ".." checks shared by all platforms; absolute-path handling is left to
   * subclasses.
   */
  public abstract static class CommonPlatformBridge implements PlatformBridge {
    @Override
    public boolean isCurrentDirectoryElement(String elementValue) {
      return elementValue.equals(".");
    }

    @Override
    public boolean isParentDirectoryElement(String elementValue) {
      return elementValue.equals("..");
    }
  }

  /**
   * Inner rather than static so the message can use the resolver's string resource and both paths.
   */
  public class RelativeSubstituteReferencesMissingSymlinkParentError extends Exception {
    private RelativeSubstituteReferencesMissingSymlinkParentError() {
      super(
          stringResource.format(
              "exception.target.path.0.relative.to.symlink.1.references.missing.parent",
              new Object[] {
                  symlinkTargetPath.getDisplayPath(File.separator),
                  symlinkPath.getDisplayPath(File.separator)
              }
          )
      );
    }
  }

  private final StringResource stringResource;
  private final PlatformBridge platformBridge;
  private final TreePath symlinkPath;
  private final TreePath symlinkTargetPath;
  private TreePath symlinkPathParent;

  public SymlinkTargetTreePathResolver(
      StringResource stringResource,
      PlatformBridge platformBridge,
      TreePath symlinkPath,
      TreePath symlinkTargetPath
  ) {
    this.stringResource = stringResource;
    this.platformBridge = platformBridge;
    this.symlinkPath = symlinkPath;
    this.symlinkTargetPath = symlinkTargetPath;
    // A symlink must have a parent, since relative targets are resolved against it; a root-level
    // path is rejected at construction.
    this.symlinkPathParent = symlinkPath.getParent().orElseThrow(
        () ->
            new IllegalArgumentException(
                MessageFormat.format(
                    "Invalid symLinkPath {0}: Expects a parent",
                    symlinkPath.getDisplayPath(File.separator)
                )
            )
    );
  }

  /**
   * Absolute targets go to the platform bridge; relative ones are resolved element by element from
   * the symlink's parent directory.
   */
  public final TreePath resolveTargetAsTreePath() throws RelativeSubstituteReferencesMissingSymlinkParentError {
    if (symlinkTargetPathIsAbsolute()) {
      return absoluteSymlinkAsAbsoluteNormal();
    }

    // Does it contain . or ..? Relative path as a whole
    TreePath result = symlinkPathParent;
    // TreePath elements are indexed from 1, so the loop runs from 1 to getElementCount()
    // inclusive.
    for (int i = 1; i < symlinkTargetPath.getElementCount() + 1; i++) {
      final String elementName = symlinkTargetPath.elementAt(i).getName();
      // "." leaves the result as it is.
      if (platformBridge.isCurrentDirectoryElement(elementName)) {
        continue;
      } else if (platformBridge.isParentDirectoryElement(elementName)) {
        // ".." climbs one level; climbing past the root raises the missing-parent error rather
        // than being clamped. For /a/link -> ../../x the second ".." fails.
        final Optional<TreePath> optParent = result.getParent();
        if (!optParent.isPresent()) {
          throw new RelativeSubstituteReferencesMissingSymlinkParentError();
        }
        result = optParent.get();
      } else {
        // Ordinary names are appended, so a/link -> b/c resolves to a/b/c.
        result = result.append(symlinkTargetPath.elementAt(i).getName());
      }
    }

    return result;
  }

  /**
   * @return C:/Windows/system32 -> C:/Windows/system32, \\DFS\whatever -> \\DFS\whatever, /etc/whatever -> /systemDriveRootName/etc/whatever
   */
  private TreePath absoluteSymlinkAsAbsoluteNormal() {
    return platformBridge.symlinkTargetAbsoluteToNormalAbsolute(symlinkTargetPath);
  }

  private boolean symlinkTargetPathIsAbsolute() {
    return platformBridge.isSymlinkTargetAbsolute(symlinkTargetPath);
  }

}
