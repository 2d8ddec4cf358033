package com.jalvelio.scan;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.extra.ExtraMap;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public interface Stub {
    Thumbprint getThumbprint();

    /**
     * Does whatever necessary to make the extra data ready for backup.
     *
     * The returned extra might be the same as the input (if the extra
     * does not need to be modified), but will typically be a new {@link ExtraMap}
     * (beware not to modify the input's underlying data, for example by storing a
     * direct reference to {@link ExtraMap#getBytes()}).
     *
     * @param extra the {@link ExtraMap} to prepare for backup.
     * @return the extra ready for backup.
     */
    ExtraMap prepareForBackup(ExtraMap extra);

    void verifyAccount(UUID accountId) throws StubAccountMismatchException;
    void verifyNotModified() throws StubModifiedException;

    /**
     * Account is checked before modification, so an account mismatch is reported even if the stub
     * was also modified.
     */
    default void verify(UUID accountId) throws StubAccountMismatchException, StubModifiedException {
        verifyAccount(accountId);
        verifyNotModified();
    }

    /**
     * Checks the account first, then records the base thumbprint only when its size is non-zero,
     * and checks for modification last; a zero-size thumbprint leaves the reference unchanged.
     */
    default void verifyAndCaptureBaseThumbprint(UUID accountId, AtomicReference<Thumbprint> thumbprintRef) throws StubAccountMismatchException, StubModifiedException {
        verifyAccount(accountId);
        Thumbprint thumbprint = getThumbprint();
        // A size of zero leaves any earlier value in the reference untouched.
        if (thumbprint.getSize() != 0) {
            thumbprintRef.set(thumbprint);
        }
        verifyNotModified();
    }
}
