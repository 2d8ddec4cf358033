/*
 * Turns a LocationsTransferModel request into a MoveLocationsModel for the data, logs and
 * local-copy locations. The converter first validates every requested entry against the current
 * settings: same folder, nesting, archive and backup folders, network use and access. On the first
 * failure it throws a LocationsException with a formatted message. Only after all entries pass
 * does it build one location object per entry. Each location captures its current source folder
 * and filters what gets copied. persistLocations later stages every new path and then runs the
 * shared committers, so the settings store is saved once; LOCAL_COPY goes through
 * LocalCopyLocationIO instead of the locationStores map.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.locations.LocationType;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.locations.LocationModel;
import com.jalvelio.dto.locations.LocationsTransferModel;
import com.jalvelio.service.credentials.NoCredentialPasswordException;
import com.jalvelio.validation.response.RestResponseStatus;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
class MoveLocationsModelConverterFactoryImpl implements MoveLocationsModelConverterFactory {
	private final static Logger LOGGER = LoggerFactory.getLogger(MoveLocationsModelConverterFactoryImpl.class);
	private final StringResource stringResource;
	/**
	 * Keyed by LocationType key and filled with DATA and LOGS only, so a lookup for LOCAL_COPY
	 * would throw in getLocationStore.
	 */
	private final Map<String, LocationSettingIO> locationStores = new HashMap<>();
	private final LocationSettingsService locationSettingsService;
	private final LocalCopyLocationIO localCopyLocationIO;
	/**
	 * Archive and backup locations: a new folder may not lie under either of them, and the data
	 * move copies only what lies under them.
	 */
	private final List<DataSubLocation> dataSubLocations;
	/**
	 * Created once so that addUniqueCommitter can find it with contains; a fresh method reference
	 * is a new object that does not equal an earlier one, and the store would then be saved more
	 * than once.
	 */
	private final StagedSettingsCommitter locationSettingsServiceCommitter;
	private final LocationTesterService locationTesterService;
	private final NetworkService networkService;
	private final LocationAccessAspectProvider locationAccess;

	@Autowired
	MoveLocationsModelConverterFactoryImpl(StringResource stringResource, LocationSettingsService locationSettingsService, DataLocationIO dataLocation, LogsLocationIO logsLocation, LocalCopyLocationIO localCopyLocationIO, ArchiveHistoryLocation archiveHistoryLocation, BackupHistoryLocation backupHistoryLocation, LocationTesterService locationTesterService, NetworkService networkService, LocationAccessAspectProvider locationAccess) {
		this.stringResource = stringResource;
		this.locationSettingsService = locationSettingsService;
		this.localCopyLocationIO = localCopyLocationIO;
		this.locationTesterService = locationTesterService;
		this.networkService = networkService;
		this.locationAccess = locationAccess;
		dataSubLocations = Arrays.asList(new ArchiveDataSubLocation(archiveHistoryLocation), new BackupDataSubLocation(backupHistoryLocation));
		locationSettingsServiceCommitter = locationSettingsService::saveSettingsStore;
		locationStores.put(LocationType.DATA.getKey(), dataLocation);
		locationStores.put(LocationType.LOGS.getKey(), logsLocation);
	}

	/**
	 * Puts the type key in front of the message arguments so it fills placeholder 0. For example,
	 * key "data" with args [e] gives ["data", e], which fills 0 and 1 in the password-absent
	 * message.
	 */
	private static Object[] toObjectArray(String key, Object[] args) {
		Object[] result = new Object[args.length + 1];
		result[0] = key;
		System.arraycopy(args, 0, result, 1, args.length);
		return result;
	}

	@Bean
	@Override
	public Converter<LocationsTransferModel, MoveLocationsModel> dtoToMoveLocationsModelConverter() {
		return source -> {
			Set<Entry<LocationType, LocationModel>> locationModelMapEntries = source.getLocations().entrySet();
			// Every entry is validated before any location is built, so one invalid entry stops
			// the whole conversion before any location object exists.
			locationModelMapEntries.forEach(this::validateLocation);
			// Shared between location creation and persistLocations, and filled as a side effect
			// of entryToLocation.
			ArrayList<StagedSettingsCommitter> stagedSettingsCommitters = new ArrayList<>();
			List<MoveLocationsModelLocation> locations = locationModelMapEntries.stream()
				.map(location -> entryToLocation(stagedSettingsCommitters, location))
				.collect(Collectors.toList());
			return new MoveLocationsModel() {
				@Override
				public void persistLocations() throws IOException {
					// All settings are staged first; an IOException while staging propagates
					// before any committer runs.
					for (MoveLocationsModelLocation location : locations) {
						location.stageSettingChange();
					}
					StagedSettingCommitterApplier stagedCommitterApplier = new StagedSettingCommitterApplier();
					// Every committer is tried even after one fails; the errors are only gathered
					// here and reported after the loop.
					stagedSettingsCommitters.forEach(stagedCommitterApplier::apply);
					if (stagedCommitterApplier.hasErrors()) {
						throw new RuntimeException("locations.move.settings.could.not.be.persisted");
					}

				}

				@Override
				public List<Location> getLocations() {
					// Returns a copy, so callers cannot change the list that persistLocations
					// walks.
					return new ArrayList<>(locations);
				}
			};
		};
	}

	private LocationsException locationsNotSame(LocationType type) {
		return new LocationsException("locations.move.0.destination.source.may.not.be.same", type);
	}

	private LocationsException newSubfolderOfCurrent(LocationType type) {
		return new LocationsException("locations.move.new.0.folder.may.not.be.sub.of.current", type);
	}

	private LocationsException currentSubfolderOfNew(LocationType type) {
		return new LocationsException("locations.move.current.0.folder.may.not.be.sub.of.new", type);
	}

	private LocationsException invalidPathForNewFolder(LocationType type) {
		return new LocationsException("locations.move.invalid.path.specified.for.0.folder", type);
	}

	private LocationsException cannotWriteToPathForNewFolder(LocationType type) {
		return new LocationsException("locations.move.path.specified.for.0.folder.read.only", type);
	}

	private LocationsException destinationPathNotAbsolute(LocationType type) {
		return new LocationsException("locations.move.path.specified.for.0.folder.must.be.absolute", type);
	}

	private LocationsException destinationPathInvalid(LocationType type) {
		return new LocationsException("locations.move.path.specified.for.0.folder.is.invalid", type);
	}

	private LocationsException noPasswordForCredentials(LocationType type, NoCredentialPasswordException e) {
		return new LocationsException("locations.move.0.password.absent.for.credentials.reason.1", type, e);
	}

	private LocationsException localPathUsedWhenNetworkExpected(LocationType type) {
		return new LocationsException("locations.move.invalid.path.network", type);
	}

	/**
	 * LOCAL_COPY reads its own setting and resolves it with LocalCopyLocationIO. Every other type
	 * goes through locationStores and the current setting store, and a type missing from the map
	 * throws IllegalArgumentException.
	 */
	private Path resolveFromSettings(LocationType locationType) {
		if (locationType == LocationType.LOCAL_COPY) {
			return localCopyLocationIO.resolvePath(localCopyLocationIO.getLocationSetting().getLocationPath());
		}
		return getLocationStore(locationType).resolvePath(locationSettingsService.getSettingStore());
	}

	/**
	 * Rejects a non-absolute input first, then gives LOCAL_COPY the same resolution that
	 * resolveFromSettings applies, so the current and new folders are compared in the same form.
	 */
	private AbsolutePath adaptForLocationType(LocationType locationType, String path) {
		Path validPath = validateIsAbsolute(locationType, path);
		if (locationType == LocationType.LOCAL_COPY) {
			return new AbsolutePath(localCopyLocationIO.resolvePath(validPath));
		}
		return new AbsolutePath(validPath);
	}

	private Path resolveFromSettings(com.talrotro.locations.LocationPathResolver locationPathResolver) {
		return locationPathResolver.resolvePath(locationSettingsService.getSettingStore());
	}

	private LocationSettingIO getLocationStore(LocationType locationType) {
		return Optional.ofNullable(locationStores.get(locationType.getKey())).orElseThrow(() -> new IllegalArgumentException("LocationType not supported by locationStores"));
	}

	private void validateLocation(Entry<LocationType, LocationModel> dtoLocationMap) {
		validateLocation(dtoLocationMap.getKey(), dtoLocationMap.getValue());
	}

	/**
	 * The equal case is tested first because isSubOf is also true for equal paths. Identical
	 * folders pass only when the credentials differ; otherwise neither folder may contain the
	 * other. For example, current /data with new /data/new fails as a sub of current, while /data2
	 * passes. The network, archive/backup and access checks then run in that order.
	 */
	private void validateLocation(LocationType locationType, LocationModel locationModel) {
		AbsolutePath currentDirectory = new AbsolutePath(resolveFromSettings(locationType));
		AbsolutePath newDirectory = adaptForLocationType(locationType, locationModel.getDestinationPath());

		if (currentDirectory.getFolder().equals(newDirectory.getFolder())) {
			if (credentialsSame(locationType, locationModel)) {
				throw locationsNotSame(locationType);
			}
		} else {
			if (newDirectory.isSubOf(currentDirectory)) {
				throw newSubfolderOfCurrent(locationType);
			}

			if (currentDirectory.isSubOf(newDirectory)) {
				throw currentSubfolderOfNew(locationType);
			}
		}
		verifyThatIfNetworkThenLocationIsNotLocal(locationType, locationModel, newDirectory);
		verifyThatDirectoryIsNotSubOfDataSubLocations(locationType, newDirectory);
		verifyThatDirectoryIsAccessible(locationType, locationModel, newDirectory);
	}

	/**
	 * Applies only when the request marks a network location; the folder must then be recognised
	 * by NetworkService as a network path.
	 */
	private void verifyThatIfNetworkThenLocationIsNotLocal(LocationType locationType, LocationModel locationModel, AbsolutePath newDirectory) {
		if (locationModel.isNetworkLocation() && !networkService.isNetworkPath(newDirectory.getFolder())) {
			throw localPathUsedWhenNetworkExpected(locationType);
		}
	}

	/**
	 * When new credentials are given, LocationTesterService compares them with the saved UUID, and
	 * a missing password becomes a LocationsException. Without new credentials, they count as the
	 * same only if nothing is saved. Since only LOCAL_COPY has saved credentials, a DATA or LOGS
	 * request without credentials counts as the same.
	 */
	private boolean credentialsSame(LocationType locationType, LocationModel locationModel) {
		Supplier<Optional<UUID>> savedCredentialSupplier = savedCredentialUuidSupplier(locationType);
		return locationModel.getCredentials().map(newCredentials -> {
			try {
				return locationTesterService.credentialsIsSame(newCredentials, savedCredentialSupplier);
			} catch (NoCredentialPasswordException e) {
				throw noPasswordForCredentials(locationType, e);
			}
		}).orElse(savedCredentialSupplier.get().isEmpty());
	}

	/**
	 * The access aspect to test comes from LocationAccessAspectProvider for the type. An
	 * InvalidPathException from the test is logged with its cause and rethrown as the
	 * read-only-path LocationsException.
	 */
	private void verifyThatDirectoryIsAccessible(LocationType locationType, LocationModel locationModel, AbsolutePath newDirectory) {
		try {
			locationTesterService
				.testAccess(newDirectory.getFolder(), locationModel::getCredentials, savedCredentialUuidSupplier(locationType), getFileAccessAspect(locationType), false);
		} catch (InvalidPathException e) {
			LocationsException translatedEx = cannotWriteToPathForNewFolder(locationType);
			LOGGER.error(translatedEx.getMessage(), e);
			throw translatedEx;
		}
	}

	private FileTesterService.AccessAspect getFileAccessAspect(LocationType locationType) {
		return locationAccess.getAccessAspectFor(locationType);
	}

	/**
	 * Only LOCAL_COPY has saved credentials; every other type reports none.
	 */
	private Supplier<Optional<UUID>> savedCredentialUuidSupplier(LocationType locationType) {
		if (locationType.equals(LocationType.LOCAL_COPY)) {
			return localCopyLocationIO.getCredentialsUuidSupplier();
		}
		return Optional::empty;
	}

	/**
	 * Throws the message of the first archive or backup folder that contains the new folder or
	 * equals it.
	 */
	private void verifyThatDirectoryIsNotSubOfDataSubLocations(LocationType locationType, AbsolutePath newDirectory) {
		for (DataSubLocation dataSubLocation : dataSubLocations) {
			if (dataSubLocation.matchSubOf().test(newDirectory)) {
				throw dataSubLocation.newSubfolderOf(locationType);
			}
		}

	}

	/**
	 * A string that Paths.get cannot parse becomes the invalid-path LocationsException with the
	 * parse error as its cause; a relative path becomes the must-be-absolute one.
	 */
	private Path validateIsAbsolute(LocationType locationType, String inputPath) {
		// Three leading backslashes is a malformed UNC path
		if (inputPath.startsWith("\\\\\\")) {
			throw invalidPathForNewFolder(locationType);
		}
		try {
			Path outputPath = Paths.get(inputPath);
			if (!outputPath.isAbsolute()) {
				throw destinationPathNotAbsolute(locationType);
			}
			return outputPath;
		} catch (java.nio.file.InvalidPathException ex) {
			// initCause returns Throwable, hence the cast back.
			throw (LocationsException) destinationPathInvalid(locationType).initCause(ex);
		}
	}

	/**
	 * Resolves the archive and backup paths once, when called, and then matches any path that lies
	 * in either of them.
	 */
	private Predicate<AbsolutePath> dataPathIncludes() {
		List<Predicate<AbsolutePath>> predicates = dataSubLocations.stream().map(DataSubLocation::matchSubOf).collect(Collectors.toList());
		return path -> predicates.stream().anyMatch(p -> p.test(path));
	}

	/**
	 * LOGS and DATA share the settings-service committer, which is added once however many entries
	 * use it. LOCAL_COPY adds none because it stages through
	 * LocalCopyLocationIO.setLocationSetting instead. Any other type throws
	 * IllegalArgumentException.
	 */
	private MoveLocationsModelLocation makeLocation(List<StagedSettingsCommitter> stagedEntryCommitters, LocationType locationType, LocationModel locationModel) {
		switch (locationType) {
			case LOGS:
				addUniqueCommitter(stagedEntryCommitters, locationSettingsServiceCommitter);
				return new MoveLogLocation(locationModel);
			case DATA:
				addUniqueCommitter(stagedEntryCommitters, locationSettingsServiceCommitter);
				return new MoveDataLocation(locationModel);
			case LOCAL_COPY:
				return new MoveLocalCopyLocation(locationModel);
			default:
				throw new IllegalArgumentException("Unsupported LocationType " + locationType.getKey());
		}
	}

	private void addUniqueCommitter(List<StagedSettingsCommitter> stagedEntryCommitters, StagedSettingsCommitter locationSettingsServiceCommitter) {
		// List.contains uses equals, which for this committer is identity, hence the single shared
		// instance.
		if (!stagedEntryCommitters.contains(locationSettingsServiceCommitter)) {
			stagedEntryCommitters.add(locationSettingsServiceCommitter);
		}
	}

	private MoveLocationsModelLocation entryToLocation(List<StagedSettingsCommitter> stagedEntryCommitters, Entry<LocationType, LocationModel> locationTypeLocationModelEntry) {
		LocationType locationType = locationTypeLocationModelEntry.getKey();
		LocationModel locationModel = locationTypeLocationModelEntry.getValue();

		return makeLocation(stagedEntryCommitters, locationType, locationModel);
	}

	/**
	 * Connects and disconnects network paths around the local-copy move, and tells whether a path
	 * is on the network.
	 */
	interface NetworkService {
		void connectIfIsNetwork(Path source, Supplier<Optional<CredentialsModel>> credentialsSupplier);

		void disconnectIfIsNetwork(Path source, Supplier<Optional<CredentialsModel>> credentialsSupplier);

		boolean isNetworkPath(Path directory);
	}

	/**
	 * A save step that persistLocations runs after all settings are staged.
	 */
	private interface StagedSettingsCommitter {
		void commitStagedSettings() throws IOException;
	}

	/**
	 * Runs committers one by one, logging and recording any IOException instead of stopping. A new
	 * instance is made per persistLocations call, so the flag starts false, and callers check
	 * hasErrors after the last apply.
	 */
	class StagedSettingCommitterApplier {
		void apply(StagedSettingsCommitter committer) {
			try {
				committer.commitStagedSettings();
			} catch (IOException ex) {
				errorsDuringApply = true;
				LOGGER.error(stringResource.format("locations.move.settings.could.not.be.persisted"),ex);
			}
		}

		private boolean errorsDuringApply = false;

		public boolean hasErrors() {
			return errorsDuringApply;
		}
	}

	/**
	 * A folder whose path comes from the settings store; matchSubOf reads it afresh on each call
	 * and returns a predicate bound to that reading.
	 */
	private abstract class DataSubLocation {
		private final com.talrotro.locations.LocationPathResolver location;

		DataSubLocation(com.talrotro.locations.LocationPathResolver location) {
			this.location = location;
		}

		abstract LocationsException newSubfolderOf(LocationType type);

		Predicate<AbsolutePath> matchSubOf() {
			AbsolutePath path = new AbsolutePath(resolveFromSettings(location));
			return p -> p.isSubOf(path);
		}
	}

	private class ArchiveDataSubLocation extends DataSubLocation {
		private ArchiveDataSubLocation(ArchiveHistoryLocation location) {
			super(location);
		}

		@Override
		public LocationsException newSubfolderOf(LocationType type) {
			return new LocationsException("locations.move.new.0.folder.may.not.be.sub.of.archives", type);
		}
	}

	private class BackupDataSubLocation extends DataSubLocation {
		private BackupDataSubLocation(BackupHistoryLocation location) {
			super(location);
		}

		@Override
		public LocationsException newSubfolderOf(LocationType type) {
			return new LocationsException("locations.move.new.0.folder.may.not.be.sub.of.history", type);
		}
	}

	@RestResponseStatus(title = "locations.move.validation.error.title", code = HttpStatus.BAD_REQUEST)
	class LocationsException extends RuntimeException {
		private LocationsException(String key, LocationType type, Object... args) {
			super(stringResource.format(key, toObjectArray(type.getKey(), args)));
		}
	}

	/**
	 * The source folder is resolved from settings at construction, before any staging, so it still
	 * names the old location after persistLocations changes the settings. The destination is the
	 * request path parsed with Paths.get. By default every file and directory is included.
	 */
	private abstract class MoveLocationsModelLocation implements MoveLocationsModel.Location {
		private final LocationType locationType;
		private final LocationModel locationModel;
		private final Path sourceFolder;
		private final Path destinationFolder;

		MoveLocationsModelLocation(LocationType locationType, LocationModel locationModel) {
			this.locationType = locationType;
			this.locationModel = locationModel;
			sourceFolder = resolveFromSettings(locationType);
			destinationFolder = Paths.get(locationModel.getDestinationPath());
		}

		@Override
		public boolean isMoveToDestinationRequested() {
			return locationModel.isMoveFilesToDestinationRequested();
		}

		@Override
		public Path source() {
			return sourceFolder;
		}

		@Override
		public boolean includeDirectory(Path directory, BasicFileAttributes attributes) {
			return true;
		}

		@Override
		public boolean includeFile(Path path, BasicFileAttributes attributes) {
			return true;
		}


		@Override
		public Path destination() {
			return destinationFolder;
		}

		@Override
		public LocationType getLocationType() {
			return locationType;
		}

		/**
		 * Records the destination as this location's new setting; persistLocations calls it before
		 * the committers run.
		 */
		abstract void stageSettingChange() throws IOException;

		LocationModel getLocationModel() {
			return locationModel;
		}
	}

	private class MoveLogLocation extends MoveLocationsModelLocation {
		/**
		 * The glob matches only the file name: app.log and run.log_summary are included, while
		 * app.log.1 is not.
		 */
		private final PathMatcher logFilePathMatcher = FileSystems.getDefault().getPathMatcher("glob:*.{log,log_summary}");
		/**
		 * Excludes names that start with service, ui, fsaccess or datastoreagent and end in .log
		 * or a .log-prefixed suffix, for example service-1.log and ui.log_summary.
		 */
		private final PathMatcher ignoreLogFilePathMatcher = FileSystems.getDefault().getPathMatcher("glob:{service*,ui*,fsaccess*,datastoreagent*}.{log,log*}");

		MoveLogLocation(LocationModel locationModel) {
			super(LocationType.LOGS, locationModel);
		}

		@Override
		public boolean includeFile(Path path, BasicFileAttributes attributes) {
			return logFilePathMatcher.matches(path.getFileName()) && !ignoreLogFilePathMatcher.matches(path.getFileName());
		}

		@Override
		void stageSettingChange() {
			// Goes through the LOGS store, so the change lands in the setting store that the
			// shared committer saves later.
			getLocationStore(getLocationType()).setLocation(locationSettingsService.getSettingStore(), this.destination());
		}
	}

	private class MoveDataLocation extends MoveLocationsModelLocation {

		/**
		 * Built when the location is constructed, so it holds the archive and backup paths from
		 * settings at conversion time.
		 */
		final Predicate<AbsolutePath> dataPathMatcher = dataPathIncludes();

		MoveDataLocation(LocationModel locationModel) {
			super(LocationType.DATA, locationModel);
		}

		/**
		 * Only directories and files inside the archive or backup folders are copied.
		 */
		@Override
		public boolean includeDirectory(Path directory, BasicFileAttributes attributes) {
			return dataPathMatcher.test(new AbsolutePath(directory));
		}

		@Override
		public boolean includeFile(Path path, BasicFileAttributes attributes) {
			return dataPathMatcher.test(new AbsolutePath(path));
		}

		@Override
		void stageSettingChange() {
			getLocationStore(getLocationType()).setLocation(locationSettingsService.getSettingStore(), this.destination());
		}
	}

	private class MoveLocalCopyLocation extends MoveLocationsModelLocation {
		/**
		 * Captured from the current setting at construction, so the source is still reached with
		 * the old credentials after staging replaces the setting.
		 */
		final Optional<CredentialsModel> sourceCredentials;

		MoveLocalCopyLocation(LocationModel locationModel) {
			super(LocationType.LOCAL_COPY, locationModel);
			sourceCredentials = localCopyLocationIO.getLocationSetting().getCredentials();
		}

		/**
		 * Resolved through LocalCopyLocationIO for copying, while the stored setting keeps the
		 * unresolved request path via super.destination().
		 */
		@Override
		public Path destination() {
			return localCopyLocationIO.resolvePath(super.destination());
		}

		@Override
		void stageSettingChange() throws IOException {
			localCopyLocationIO.setLocationSetting(new LocalCopyLocationIO.Setting() {
				@Override
				public Path getLocationPath() {
					return MoveLocalCopyLocation.super.destination();
				}

				@Override
				public Optional<CredentialsModel> getCredentials() {
					return getDestinationCredentials();
				}
			});
		}

		private Optional<CredentialsModel> getDestinationCredentials() {
			return getLocationModel().getCredentials();
		}

		private Optional<CredentialsModel> getSourceCredentials() {
			return sourceCredentials;
		}

		/**
		 * Connects the source before the destination; performPostMoveActions disconnects them in
		 * the same order.
		 */
		@Override
		public void performPreMoveActions() {
			networkService.connectIfIsNetwork(source(), this::getSourceCredentials);
			networkService.connectIfIsNetwork(destination(), this::getDestinationCredentials);
		}

		@Override
		public void performPostMoveActions() {
			networkService.disconnectIfIsNetwork(source(), this::getSourceCredentials);
			networkService.disconnectIfIsNetwork(destination(), this::getDestinationCredentials);
		}
	}

	/**
	 * Wraps a path made absolute at construction; a relative path resolves against the working
	 * directory.
	 */
	private static class AbsolutePath {
		private final Path folder;

		AbsolutePath(Path folder) {
			this.folder = folder.toAbsolutePath();
		}

		Path getFolder() {
			return folder;
		}

		/**
		 * Element-wise prefix test that is also true for equal paths: /a/b is a sub of /a and of
		 * /a/b, but /ab is not a sub of /a.
		 */
		boolean isSubOf(AbsolutePath other) {
			return folder.startsWith(other.folder);
		}
	}
}
