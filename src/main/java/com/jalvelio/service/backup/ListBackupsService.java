/*
 * Builds the backup list for an account by merging backups reported by the storage platform,
 * locally cached backups from the history path, and any extra snapshot or local-copy locations.
 * Platform backups are classified from their flags. Cached ones are labelled import pending,
 * unknown or unclassified by comparing them with the platform list. Entries from extra locations
 * are typed from their metadata, or estimated from payloads when the metadata is missing. Platform
 * lookup failures are recorded as an error on the result instead of being thrown, and both public
 * listing paths return entries sorted newest first.
 */
package com.jalvelio.service.backup;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BackupMetadata;
import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.backup.payload.Payloads;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.AccountDisabledException;
import com.jalvelio.cloud.AccountNotFoundException;
import com.jalvelio.cloud.StoragePlatformBackupInfo;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.UnauthorizedException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.dto.backup.BackupMode;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.payload.PayloadType;
import com.jalvelio.security.SecureKey;
import com.jalvelio.service.local.copy.LocalCopyPatchChainValidator;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ListBackupsService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ListBackupsService.class);

    private final StoragePlatformBackupsFactory storagePlatformBackupsFactory;
    private final StringResource strRes;
    private final LayoutService layoutService;
    private final BackupMetadataService backupMetadataService;
    private final Payloads payloads;
    private final LocalCopyPatchChainValidator localCopyPatchChainValidator;

    @Autowired
    public ListBackupsService(final StoragePlatformBackupsFactory storagePlatformBackupsFactory,
                              final StringResource stringResource,
                              final LayoutService layoutService,
                              final BackupMetadataService backupMetadataService,
                              final Payloads payloads,
                              final LocalCopyPatchChainValidator localCopyPatchChainValidator)
    {
        this.storagePlatformBackupsFactory = storagePlatformBackupsFactory;
        this.strRes = Preconditions.checkNotNull(stringResource, "stringResource");
        this.layoutService = Preconditions.checkNotNull(layoutService, "layoutService");
        this.backupMetadataService = backupMetadataService;
        this.payloads = payloads;
        this.localCopyPatchChainValidator = localCopyPatchChainValidator;
    }

    /**
     * Convenience overload that passes an empty alternate server to the full version.
     */
    public BackupsInfoResult getBackupsInfoResult(final AccountCredentials accountCredentials,
                                                  final BackupLocationFactory backupLocations,
                                                  final List<BackupLocationSource> additionalBackupLocationSources,
                                                  final SettingStore settingStore,
                                                  final StatusText statusText,
                                                  final boolean includeFinalizePending,
                                                  final TimeoutTimer timer,
                                                  final TelemetrySession telemetrySession) throws IOException
    {
        return getBackupsInfoResult(accountCredentials, backupLocations, additionalBackupLocationSources, settingStore, statusText, includeFinalizePending, timer, telemetrySession, Optional.<String>empty());
    }

    /**
     * Platform failures are caught and turned into a result error, so the caller still receives
     * cached and extra-location backups; only an IOException from reading local layouts escapes.
     */
    public BackupsInfoResult getBackupsInfoResult(final AccountCredentials accountCredentials,
                                                  final BackupLocationFactory backupLocations,
                                                  final List<BackupLocationSource> additionalBackupLocationSources,
                                                  final SettingStore settingStore,
                                                  final StatusText statusText,
                                                  final boolean includeFinalizePending,
                                                  final TimeoutTimer timer,
                                                  final TelemetrySession telemetrySession,
                                                  final Optional<String> alternateServer) throws IOException
    {
        BackupsInfoResult backupsInfoResult = new BackupsInfoResult();
        // Stays empty whenever the platform lookup throws, so the later steps then work as if the
        // platform held no backups.
        List<StoragePlatformBackupInfo> onlineBackups = Collections.emptyList();
        boolean spUnreachable = false;

        try
        {
            onlineBackups = storagePlatformBackupsFactory.getSortedOnlineBackups(settingStore, accountCredentials, statusText, CancellationToken.DISABLED, includeFinalizePending, timer, alternateServer, telemetrySession);
        }
        catch (AccountDisabledException e)
        {
            // A disabled account leaves spUnreachable false, so with the empty online list every
            // cached backup is later labelled IMPORT_PENDING.
            LOGGER.error("Account disabled on the Storage Platform", e);
            backupsInfoResult.setError(BackupsInfoResult.Error.ERROR_LIST_BACKUPS_ACCOUNT_DISABLED);
        }
        catch (BackupAccountCheckException | AccountNotFoundException | UnauthorizedException e)
        {
            LOGGER.error("Account not found on the Storage Platform", e);
            backupsInfoResult.setError(BackupsInfoResult.Error.ERROR_LIST_BACKUPS_ACCOUNT_NOT_FOUND);
        }
        catch (IOException | StoragePlatformException e)
        {
            // Only connection-type failures set this flag, which makes every cached backup
            // UNCLASSIFIED instead of being judged against an online list that could not be
            // fetched.
            spUnreachable = true;
            LOGGER.error("Could not connect to the Storage Platform", e);
            backupsInfoResult.setError(BackupsInfoResult.Error.ERROR_LIST_BACKUPS_ACCOUNT_ERROR);
        }

        final List<ExtendedBackupInfo> backups = listBackups(accountCredentials, backupLocations, onlineBackups, additionalBackupLocationSources, spUnreachable);
        // Reversing natural date order puts the newest first; for example, dates 08:00, 11:00 and
        // 09:00 come out as 11:00, 09:00, 08:00.
        final Ordering<BackupInfo> backupInfoOrdering = Ordering.natural().onResultOf(BackupInfo::getDate).reverse();
        backupsInfoResult.setBackupInfoList(backupInfoOrdering.sortedCopy(backups));

        return backupsInfoResult;
    }

    /**
     * Public entry for a caller that already holds the online list: it adds no extra locations and
     * treats the platform as reachable, so cached backups are compared against the given list.
     */
    public List<ExtendedBackupInfo> listBackups(final AccountCredentials accountCredentials, final BackupLocationFactory backupLocations, final List<StoragePlatformBackupInfo> onlineBackups) throws IOException
    {
        return listBackups(accountCredentials, backupLocations, onlineBackups, Collections.emptyList(), false);
    }

    private List<ExtendedBackupInfo> listBackups(final AccountCredentials accountCredentials,
                                                 final BackupLocationFactory backupLocations,
                                                 final List<StoragePlatformBackupInfo> onlineBackups,
                                                 final List<BackupLocationSource> additionalBackupLocationSources,
                                                 final boolean spUnreachable) throws IOException
    {
        final List<ExtendedBackupInfo> backups = Lists.newArrayList();
        // Cached backups are the layouts under the history path that can be opened with the
        // account's encryption key, listed under the identifier CACHED.
        final List<LayoutInfo> cachedBackups = getBackups(accountCredentials, backupLocations.getBackupHistoryPath(), "CACHED");
        // Pending and unknown entries are added before the online ones, but the order of these
        // appends does not matter because the whole list is sorted at the end.
        backups.addAll(determinePendingBackups(cachedBackups, onlineBackups, spUnreachable));
        // Each online backup's path is the index directory derived from the account ID and that
        // backup's date.
        backups.addAll(transformOnlineBackups(onlineBackups, backupDate -> backupLocations.getIndexDirectoryPath(accountCredentials.getAccountId(), backupDate)));

        // Sorts layouts by the backup date stored in their layout, newest first, so that each
        // extra location is processed in that order.
        final Ordering<LayoutInfo> layoutInfoOrdering = Ordering.natural().onResultOf((LayoutInfo layoutInfo) -> layoutInfo.getLayout().getBackupDate()).reverse();

        for (final BackupLocationSource backupLocationSource : additionalBackupLocationSources)
        {
            // The type's string form is passed as the identifier for the layout listing, and the
            // same account key is used to open the layouts.
            final List<LayoutInfo> snapshots = getBackups(accountCredentials, backupLocationSource.getPath(), backupLocationSource.getType().toString());
            // Extra locations are processed in the order given; entries of every type are merged
            // into the same list.
            addBackups(backups, layoutInfoOrdering.sortedCopy(snapshots), backupLocationSource.getType(), accountCredentials.getAccountId());
        }

        final Ordering<BackupInfo> backupInfoOrdering = Ordering.natural().onResultOf(BackupInfo::getDate).reverse();
        // The final sort by date, newest first, interleaves the cached, online and extra-location
        // entries.
        return backupInfoOrdering.sortedCopy(backups);
    }

    /**
     * Labels cached backups against the online list and always reports them with a FULL payload.
     * It has three cases: platform unreachable, platform reachable but empty, and a non-empty
     * online list, where cached backups already present online are left out.
     */
    private List<ExtendedBackupInfo> determinePendingBackups(final List<LayoutInfo> cachedBackups, final List<StoragePlatformBackupInfo> onlineBackups, final boolean spUnreachable)
    {
        final List<ExtendedBackupInfo> list = Lists.newArrayList();

        // With the platform unreachable nothing can be compared, so every cached backup is listed
        // as UNCLASSIFIED.
        if (spUnreachable)
        {
            // all cached backups that we saw in this ListBackups call
            list.addAll(cachedBackups.stream()
                    .map(backup -> toBackupInfo(StoragePlatformBackupType.UNCLASSIFIED, backup, PayloadType.FULL))
                    .collect(Collectors.toList()));
        }
        else if (onlineBackups.isEmpty())
        {
            // all cached backups that we saw in this ListBackups call
            list.addAll(cachedBackups.stream()
                    .map(backup -> toBackupInfo(StoragePlatformBackupType.IMPORT_PENDING, backup, PayloadType.FULL))
                    .collect(Collectors.toList()));
        }
        else
        {
            // The first element is taken as the most recent, so this relies on the online list
            // being sorted newest first.
            final Instant mostRecentBackupOnSP =
                    onlineBackups.get(0).getBackupDate(strRes);

            for (final LayoutInfo backup : cachedBackups)
            {
                // Example: online dates 10:00 and 08:00. A cached backup at 10:00 is skipped as
                // already listed online, one at 11:00 becomes IMPORT_PENDING, and one at 09:00
                // becomes UNKNOWN. A date equal to the newest but absent from the list compares as
                // 0 and so also becomes UNKNOWN.
                if (!onlineBackups.stream().map(online -> online.getBackupDate(strRes)).collect(Collectors.toList()).contains(backup.getDate()))
                {
                    // does not exist on the SP, is it import pending or unknown?
                    if (backup.getLayout().getBackupDate()
                            .compareTo(mostRecentBackupOnSP) > 0)
                    {
                        // after the most recent backup, it's import pending
                        list.add(toBackupInfo(StoragePlatformBackupType.IMPORT_PENDING, backup, PayloadType.FULL));
                    }
                    else
                    {
                        // before the most recent backup, it's unknown
                        list.add(toBackupInfo(StoragePlatformBackupType.UNKNOWN, backup, PayloadType.FULL));
                    }
                }
            }
        }
        return list;
    }

    /**
     * Converts each platform entry into a FULL-payload backup entry whose path comes from the
     * given function applied to its date, and picks one type per entry by fixed precedence.
     */
    private List<ExtendedBackupInfo> transformOnlineBackups(final List<StoragePlatformBackupInfo> onlineBackups, final Function<BackupDate, Path> backupPathFunction)
    {
        final List<ExtendedBackupInfo> list = Lists.newArrayList();

        for (final StoragePlatformBackupInfo storagePlatformBackupInfo : onlineBackups)
        {
            final ExtendedBackupInfo backupInfo = new ExtendedBackupInfo();
            final Instant backupDate = storagePlatformBackupInfo.getBackupDate(strRes);
            backupInfo.setDate(backupDate);
            final Path backupPath = backupPathFunction.apply(BackupDate.fromInstant(backupDate));
            backupInfo.setPath(backupPath.toFile().getAbsolutePath());
            backupInfo.setPayloadType(com.jalvelio.dto.tasks.PayloadType.FULL);

            // Finalize-pending wins over every other flag, so such a backup is never shown as
            // online or roll-up.
            if (storagePlatformBackupInfo.isFinalizePending())
            {
                backupInfo.setType(BackupType.FINALISE_PENDING);
            }
            else if (storagePlatformBackupInfo.isOnline())
            {
                // Among online backups HSM beats roll-up, so an entry flagged as both is shown as
                // HSM.
                if (storagePlatformBackupInfo.isHsm())
                {
                    backupInfo.setType(BackupType.HSM);
                }
                else if (storagePlatformBackupInfo.isRollUp())
                {
                    backupInfo.setType(BackupType.ROLLUP);
                }
                else
                {
                    backupInfo.setType(BackupType.ONLINE);
                }
            }
            else if (storagePlatformBackupInfo.isRollUp())
            {
                    // A roll-up that is not online is shown as OFFLINE; an entry that is neither
                    // online, roll-up nor finalize-pending falls through to IMPORT_PENDING.
                    backupInfo.setType(BackupType.OFFLINE);
            }
            else
            {
                backupInfo.setType(BackupType.IMPORT_PENDING);
            }

            list.add(backupInfo);
        }
        return list;
    }

    /**
     * Appends one entry for each readable layout from an extra location. LOCAL layouts are kept
     * only when they have metadata and a date in the valid patch chain. Layouts of other types
     * without metadata get a backup mode estimated from their payloads.
     */
    void addBackups(final List<ExtendedBackupInfo> backupList, final List<LayoutInfo> backups, final StoragePlatformBackupType backupType, final UUID accountId)
    {
        // The valid dates are fetched once per call and then reused for every layout.
        final List<Instant> validDates = localCopyPatchChainValidator.getValidDates(accountId).stream().map(BackupDate::getDate).collect(Collectors.toList());
        for (final LayoutInfo backup : backups)
        {
            try
            {
                // An empty Optional here means no transfer model was found, which selects the
                // estimation branch below.
                final Optional<BackupMetadata> metadataOptional = backupMetadataService.readTransferModel(backup).map(BackupMetadata::new);

                if (metadataOptional.isPresent())
                {
                    BackupMetadata metadata = metadataOptional.get();

                    // A local copy with metadata is still dropped unless its date is in the valid
                    // patch chain.
                    if (shouldSkipLocalCopy(backupType, validDates, backup))
                    {
                        // local copy whose date is not in the valid patch chain is not listed
                        continue;
                    }

                    // The metadata's backup mode decides between FULL and PARTIAL payload, and the
                    // metadata is attached to the entry.
                    backupList.add(toBackupInfo(backupType, backup, metadata.getBackupMode(), metadata));
                }
                else if (backupType != StoragePlatformBackupType.LOCAL)
                {
                    // no metadata: estimate the backup mode from the payloads
                    backupList.add(toBackupInfo(backupType, backup, payloads.getEstimatedBackupMode(backup, strRes), null));
                }
            }
            catch (final IOException ex)
            {
                // The failing layout is logged and skipped, so one unreadable backup does not stop
                // the rest from being listed.
                LOGGER.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Only LOCAL backups can be skipped; for example, a local copy dated 09:00 is skipped when the
     * chain holds only 08:00 and 10:00, while a snapshot at 09:00 never is.
     */
    private boolean shouldSkipLocalCopy(final StoragePlatformBackupType backupType, final List<Instant> validDates, final LayoutInfo backup)
    {
        final Instant backupDate = backup.getLayout().getBackupDate();
        return backupType == StoragePlatformBackupType.LOCAL &&
                !validDates.contains(backupDate);
    }

    private List<LayoutInfo> getBackups(final AccountCredentials accountCredentials, final Path dataPath, final String identifier) throws IOException
    {
        // The account's encryption key string is turned into a key so that only layouts it can
        // open are returned.
        return layoutService.listAccessibleLayouts(dataPath, identifier, SecureKey.fromString(accountCredentials.getEncryptionKey()));
    }

    /**
     * Any backup mode other than FULL maps to a PARTIAL payload, so an unexpected mode is shown as
     * partial instead of failing.
     */
    private static ExtendedBackupInfo toBackupInfo(final StoragePlatformBackupType type, final LayoutInfo layoutInfo, final BackupMode backupMode,
                                                   final BackupMetadata backupMetadata)
    {
        return toBackupInfo(toBackupType(type),
                layoutInfo.getLayout().getBackupDate(),
                layoutInfo.getBackupPath().toFile().getAbsolutePath(),
                backupMode == BackupMode.FULL ? com.jalvelio.dto.tasks.PayloadType.FULL : com.jalvelio.dto.tasks.PayloadType.PARTIAL,
                backupMetadata);
    }

    /**
     * Used for cached backups, which carry no metadata, so the entry's metadata is set to null.
     */
    private static ExtendedBackupInfo toBackupInfo(final StoragePlatformBackupType type, final LayoutInfo layoutInfo,
                                                   final PayloadType payloadType)
    {
        return toBackupInfo(toBackupType(type),
                layoutInfo.getLayout().getBackupDate(),
                layoutInfo.getBackupPath().toFile().getAbsolutePath(),
                toPayloadType(payloadType),
                        null);
    }

    /**
     * Each required field is null-checked, throwing NullPointerException with the field's name;
     * only the metadata may be null.
     */
    private static ExtendedBackupInfo toBackupInfo(final BackupType backupType,
                                                   final Instant backupDate,
                                                   final String backupPath,
                                                   final com.jalvelio.dto.tasks.PayloadType payloadType,
                                                   final BackupMetadata backupMetadata)
    {
        ExtendedBackupInfo i = new ExtendedBackupInfo();
        i.setType(Preconditions.checkNotNull(backupType, "backupType"));
        i.setDate(Preconditions.checkNotNull(backupDate, "backupDate"));
        i.setPath(Preconditions.checkNotNull(backupPath, "backupPath"));
        i.setPayloadType(Preconditions.checkNotNull(payloadType, "payloadType"));
        i.setBackupMetadata(backupMetadata);
        return i;
    }

    private static BackupType toBackupType(final StoragePlatformBackupType storagePlatformBackupType)
    {
        // Maps each storage-platform type to the task type of the same name, one for one.
        switch (storagePlatformBackupType)
        {
            case IMPORT_PENDING:
                return BackupType.IMPORT_PENDING;
            case ONLINE:
                return BackupType.ONLINE;
            case ROLLUP:
                return BackupType.ROLLUP;
            case HSM:
                return BackupType.HSM;
            case OFFLINE:
                return BackupType.OFFLINE;
            case SNAPSHOT:
                return BackupType.SNAPSHOT;
            case LOCAL:
                return BackupType.LOCAL;
            case UNKNOWN:
                return BackupType.UNKNOWN;
            case UNCLASSIFIED:
                return BackupType.UNCLASSIFIED;
            case FINALISE_PENDING:
                return BackupType.FINALISE_PENDING;
            default:
                // Reached only by a constant not listed above, so adding an enum value without a
                // case here fails at listing time.
                throw new IllegalStateException("no dto mapping for backup type: " + storagePlatformBackupType);
        }
    }

    private static com.jalvelio.dto.tasks.PayloadType toPayloadType(final PayloadType payloadType)
    {
        // Only FULL and PARTIAL have task equivalents; any other payload type reaches the
        // exception below.
        switch (payloadType)
        {
            case FULL:
                return com.jalvelio.dto.tasks.PayloadType.FULL;
            case PARTIAL:
                return com.jalvelio.dto.tasks.PayloadType.PARTIAL;
            default:
                throw new IllegalStateException("no dto mapping for payload type: " + payloadType);
        }
    }
}
