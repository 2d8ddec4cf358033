/*
 * Adds macOS system exclusions to the System layer of a selection model in a single configure
 * pass. It excludes the /Volumes directory unless volumes are included, then a fixed list of
 * absolute paths, then a list of paths relative to each scanned volume root, then a list relative
 * to each user directory. Each list is first filtered by user overrides from the Settings
 * interface, and an override removes an entry only on an exact path match. The UserEnumerator
 * supplies the user home directories, and if it fails only the per-user step is lost.
 */
package com.jalvelio.service.selectionmodel.osx;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.configure.SelectionModelConfigurator;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseSystemExclusions
	implements SelectionModelConfigurator
{
	private static final Logger log = LoggerFactory.getLogger( BaseSystemExclusions.class );

	/**
	 * Paths excluded from the startup disk root. Each one can be removed individually by an
	 * absolute-path override.
	 */
	private static final String[] absolutePathsExcluded = new String[] {
		// Volume Note: /Volumes is excluded by default in the settings (see includeVolumes setting)
			"/.DocumentRevisions-V100",
			"/.HFS+ Private Directory Data",
			"/.MobileBackups",
			"/.MobileBackups.trash",
			"/.Spotlight-V100",
			"/.TemporaryItems",
			"/.Trashes",
			"/.com.apple.backupd.mvlist.plist",
			"/.fseventsd",
			"/.hotfiles.btree",
			"/.vol",
			"/Backups.backupdb",
			"/Desktop DB",
			"/Desktop DF",
			"/Library/Caches",
			"/Library/Logs",
			"/Library/Updates",
			"/MobileBackups.trash",
			"/Network",
			"/System/Library/AssetsV2",
			"/System/Library/Caches",
			"/System/Library/Extensions/Caches",
			"/Users/Guest",
			"/Users/Shared/SC Info",
			"/automount",
			"/cores",
			"/dev",
			"/home",
			"/net",
			"/private/Network",
			"/private/etc/kcpassword",
			"/private/tftpboot",
			"/private/tmp",
			"/private/var/automount",
			"/private/var/db/Spotlight",
			"/private/var/db/Spotlight-V100",
			"/private/var/db/com.apple.backupd.backupVerification",
			"/private/var/db/dhcpclient",
			"/private/var/db/dyld",
			"/private/var/db/dyld/shared_region_roots",
			"/private/var/db/efw_cache",
			"/private/var/db/fseventsd",
			"/private/var/db/systemstats",
			"/private/var/folders",
			"/private/var/lib/postfix/greylist.db",
			"/private/var/log",
			"/private/var/run",
			"/private/var/spool/cups",
			"/private/var/spool/fax",
			"/private/var/spool/uucp",
			"/private/var/tmp",
			"/private/var/vm",
			"/tmp",
			"/var/tmp",

			"/System",

			"/private/var/db/SystemKey",
			"/private/var/db/DifferentialPrivacy",
			"/private/var/db/appinstalld",
			"/private/var/db/AppleIntelligencePlatform",
			"/private/var/db/ConfigurationProfiles/Store",
			"/private/var/db/CoreDuet/Knowledge",
			"/private/var/db/DumpPanic",
			"/private/var/db/ExtensibleSSO/Configuration",
			"/private/var/db/fpsd/dvp",
			"/private/var/db/installcoordinationd",
			"/private/var/db/KernelExtensionManagement/Staging",
			"/private/var/db/lockdown",
			"/private/var/db/MobileIdentityService",
			"/private/var/db/oah",
			"/private/var/db/rmd/secure",
			"/private/var/db/searchparty",
			"/private/var/db/SoC",
			"/private/var/db/sysdiagnose/com.apple.sysdiagnose",
			"/private/var/networkd/db",
			"/private/var/OOPJit",
			"/private/var/protected/trustd/private",
			"/private/var/protected/xprotect/db",
	};

	private static final String[] volumePathsExcluded;
	static
	{
		PathAssertions.assertAbsolutePaths( "otherPathsExcluded", absolutePathsExcluded );
		// Appended to each included volume root. With /Volumes included, for example, a volume at
		// /Volumes/Backup gets /Volumes/Backup/.Trashes and the rest excluded.
		volumePathsExcluded = new String[] {
		        ".DocumentRevisions-V100",
				".HFS+ Private Directory Data",
				".MobileBackups",
				".MobileBackups.trash",
				".Spotlight-V100",
				".TemporaryItems",
				".Trashes",
				".com.apple.backupd.mvlist.plist",
				".fseventsd",
				".hotfiles.btree",
				".vol",
				"Backups.backupdb",
				"$Recycle.Bin",
				"lost+found",
		};
		PathAssertions.assertRelativePaths( "volumePathsExcluded", volumePathsExcluded );
	}

	private static final String[] userPathsExcluded;
	static
	{
		// Appended to each user directory the enumerator yields, so a home at /Users/u1 gets
		// /Users/u1/Library/Caches excluded.
		userPathsExcluded = new String[] {
			"Library/Application Support/SyncServices/data.version",
			"Library/Application Support/Ubiquity",
			"Library/Caches",
			"Library/Logs",
			"Library/Mail/Envelope Index",
			"Library/Mail/Envelope Index-journal",
			"Library/Mail/AvailableFeeds",
			"Library/Mail/Metadata/BackingStoreUpdateJournal",
			"Library/Mail/V2/MailData/Envelope Index",
			"Library/Mail/V2/MailData/Envelope Index-journal",
			"Library/Mail/V2/MailData/AvailableFeeds",
			"Library/Mail/V2/MailData/BackingStoreUpdateJournal",
			"Library/Mail/V2/MailData/Envelope Index-shm",
			"Library/Mail/V2/MailData/Envelope Index-wal",
			"Library/Mirrors",
			"Library/PubSub/Database",
			"Library/PubSub/Downloads",
			"Library/PubSub/Feeds",
			"Library/Safari/Icons.db",
			"Library/Safari/WebpageIcons.db",
			"Library/Safari/HistoryIndex.sk",
			".cache",
			".Trash",
			"Library/Group Containers/group.com.apple.CoreSpeech/Caches",
			"Library/Daemon Containers",
			"Library/DuetExpertCenter"
		};
		PathAssertions.assertRelativePaths( "userPathsExcluded", userPathsExcluded );
	}

	private static final String VOLUMES_PATH = "/Volumes";
	
	private final TreePathFactory treePathFactory;
	private final StringResource stringResource;

	private final Iterable<Volume> volumes;
	private final Settings settings;
	private final UserEnumerator userEnumerator;

	/**
	 * Settings and UserEnumerator are interfaces, so the override values and the list of home
	 * directories can be supplied from outside this class.
	 */
	BaseSystemExclusions( TreePathFactory treePathFactory, StringResource stringResource, Iterable<Volume> volumes, Settings settings, UserEnumerator userEnumerator )
	{
		this.treePathFactory = treePathFactory;
		this.stringResource = stringResource;
		this.volumes = volumes;
		this.settings = settings;
		this.userEnumerator = userEnumerator;
	}

	@Override
	public void configure( LayeredSelectionModelEditor editor, IssueHandler issueHandler )
	{
		StandardSelectionEditor system = editor.getLayerEditor( Authority.System );

		// Absolute overrides are read once. The filtered set is shared by the absolute step and
		// the per-volume step, which skips volumes lying under any of these paths.
		final Set<TreePath> pathOverrides = settings.getOverrideAbsolutePaths();
		final Set<TreePath> absoluteExclusions = applyOverrides(absolutePathsExcluded, pathOverrides);

		addVolumesExclusion(system);
		addAbsoluteExclusions(system, absoluteExclusions);
		addPerVolumeExclusions(system, absoluteExclusions);
		addPerUserExclusions(system);
	}

	/**
	 * Excludes only the /Volumes node itself, using excludeNode but not excludeItem, unlike the
	 * other steps.
	 */
	private void addVolumesExclusion(StandardSelectionEditor system) {
		boolean includeVolumes = settings.isIncludeVolumes();
		if ( includeVolumes ) {
			log.debug( "No system exclusion on '{}'", VOLUMES_PATH );
		} else {
			log.debug( "System exclusion on '{}'", VOLUMES_PATH );
			system.excludeNode( treePathFactory.parse( VOLUMES_PATH ) );
		}
	}

	private void addAbsoluteExclusions(StandardSelectionEditor system, Set<TreePath> absoluteExclusions) {
		for (TreePath exclusion : absoluteExclusions)
		{
			log.debug( "System exclusion on '{}'", exclusion.getDisplayPath( "/" ) );
			// Each absolute path gets both an item exclusion and a node exclusion.
			system.excludeItem( exclusion );
			system.excludeNode( exclusion );
		}
	}

	/**
	 * Volumes are skipped in two cases: they lie under /Volumes while /Volumes is itself excluded,
	 * or their root is already an absolute exclusion or lies under one. Otherwise every relative
	 * entry left after overrides is appended to the volume root.
	 */
	private void addPerVolumeExclusions(StandardSelectionEditor system, Set<TreePath> absoluteExclusions) {
		final Set<TreePath> perVolumePathOverrides = settings.getOverridePerVolumePaths();
		final TreePath volumes = treePathFactory.parse(VOLUMES_PATH);

		for ( Volume volume : this.volumes )
		{
			TreePath volumeRoot = volume.getRootPath();
			if ( !settings.isIncludeVolumes() && volumes.isAncestorOf( volumeRoot ) )
			{
				// Skip Volume subpaths only when Volumes are not explicitly included
			}
			else if ( absoluteExclusions.contains( volumeRoot ) || volumeRoot.hasAncestorIn( absoluteExclusions ))
			{
				// Skip any system excluded paths
			}
			else
			{
				// The override filter is recomputed for each volume. The result is the same every
				// time, since both inputs are fixed for this pass.
				for ( TreePath volumePathExcluded : applyOverrides( volumePathsExcluded, perVolumePathOverrides ) )
				{
					TreePath exclusion = volumeRoot.append( volumePathExcluded );
					log.debug( "System exclusion on '{}'", exclusion.getDisplayPath( "/" ) );
					system.excludeItem( exclusion );
					system.excludeNode( exclusion );
				}
			}
		}
	}

	private void addPerUserExclusions(StandardSelectionEditor system) {
		final Set<TreePath> perUserPathOverrides = settings.getOverridePerUserPaths();
		try
		{
			// The lambda runs once per user directory and re-parses and re-filters the relative
			// list each time.
			userEnumerator.forEachUserDirectory(userPath -> addUserExclusions(system, userPath, perUserPathOverrides));
		}
		catch ( IOException ex )
		{
			// An IOException from enumeration is logged, not rethrown, so configure still
			// completes. Exclusions already added for /Volumes, absolute paths, volumes and
			// earlier users stay in place.
			log.error( stringResource.format( "osx.exclusion.could.not.be.applied.for.users" ), ex );
		}
	}

	private void addUserExclusions(StandardSelectionEditor system, Path userPath, Set<TreePath> perUserPathOverrides) {
		for ( TreePath userPathExcluded : applyOverrides( userPathsExcluded, perUserPathOverrides ) )
		{
			// The home path is made absolute before parsing, so a relative Path from the
			// enumerator still yields an absolute tree path.
			TreePath exclusion = treePathFactory.parse( userPath.toAbsolutePath().toString() ).append( userPathExcluded );
			log.debug( "System exclusion on '{}'", exclusion.getDisplayPath( "/" ) );
			system.excludeItem( exclusion );
			system.excludeNode( exclusion );
		}
	}
	
	/**
	 * Parses every entry and keeps those not equal to an override. Matching is exact, so an
	 * override of /private/var/db/dyld removes only that entry, not
	 * /private/var/db/dyld/shared_region_roots below it. Returns a new set, which is empty if
	 * every entry is overridden.
	 */
	private Set<TreePath> applyOverrides( String[] exclusions, Set<TreePath> overrides )
	{
		Set<TreePath> treePaths = new HashSet<>();
		for ( String path : exclusions )
		{
			TreePath treePath = treePathFactory.parse( path );
			if ( !overrides.contains( treePath ) )
			{
				treePaths.add( treePath );
			}
		}
		return treePaths;
	}
	
	/**
	 * Supplies whether /Volumes is included and three override sets. Each set only takes effect if
	 * its paths have the same absolute or relative form as the list it filters.
	 */
	public interface Settings
	{
		Set<TreePath> getOverrideAbsolutePaths();
		Set<TreePath> getOverridePerUserPaths();
		Set<TreePath> getOverridePerVolumePaths();
		boolean isIncludeVolumes();
	}

	/**
	 * Calls the action for each user home directory. It may throw IOException, which
	 * addPerUserExclusions catches.
	 */
	public interface UserEnumerator
	{
		void forEachUserDirectory( Consumer<Path> action ) throws IOException;
	}
}
