/*
 * Names the error codes the platform returns, each constant carrying its numeric code; Unknown and
 * Unauthorized use negative values.
 */
package com.jalvelio.cloud;

public enum StoragePlatformError {
    Unknown(-1),
    Unauthorized(-5),
    AccountAlreadyExists(1),
    GroupLicenceLimitReached(2),
    TooManyAccounts(3),
    AccountNotFound(4),
    WrongPassword(5),
    GroupNotFound(9),
    IncorrectGroupKey(10),
    StorageServerNotAvailable(12),
    IncorrectAccountKey(13),
    AccountDisabled(14),
    NoSpaceInGroup(19),
    LicenceExpired(10),
    NoSpaceOnServer(28),
    PluginLicenceLimitReached(31),
    SlaveAccountServer(33),
    NoOnlineStorageServers(35),
    InvalidParameter(38),
    NewerGenerationMismatch(39),
    OlderGenerationMismatch(40),
    BackupNotAllowedNotHomeServer(41);

    private final int code;

    private StoragePlatformError(int code) {
        this.code = code;
    }

    /**
     * Returns the number exactly as listed above; the enum offers no lookup from a number back to
     * its constant.
     */
    public int getCode() {
        return code;
    }

}
