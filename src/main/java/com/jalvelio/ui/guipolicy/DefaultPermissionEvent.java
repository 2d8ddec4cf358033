/*
 * Immutable record of one permission check: the permission, its nominal and actual outcomes, and a
 * stack trace that can be supplied lazily. Equality, hashing and toString all include the stack
 * trace, so each of them forces it to be produced.
 */
package com.jalvelio.ui.guipolicy;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.security.Permission;

class DefaultPermissionEvent<PERMISSION extends Permission> implements PermissionEvent<PERMISSION> {
    private final PERMISSION permission;
    private final boolean nominallyAllowed;
    private final boolean actuallyAllowed;
    private final Supplier<StackTrace> stackTraceSupplier;

    DefaultPermissionEvent(PERMISSION permission, boolean nominallyAllowed, boolean actuallyAllowed, Supplier<StackTrace> stackTraceSupplier) {
        Preconditions.checkNotNull(permission);
        Preconditions.checkNotNull(stackTraceSupplier);
        this.permission = permission;
        this.nominallyAllowed = nominallyAllowed;
        this.actuallyAllowed = actuallyAllowed;
        // Memoizing means the supplier runs at most once, on the first get, and later calls reuse
        // that trace. This matters because equals, hashCode and toString each call get.
        this.stackTraceSupplier = Suppliers.memoize(stackTraceSupplier);
    }

    /**
     * Eager variant: wraps an already captured trace in a constant supplier.
     */
    DefaultPermissionEvent(PERMISSION permission, boolean nominallyAllowed, boolean actuallyAllowed, StackTrace stackTrace) {
        this(permission, nominallyAllowed, actuallyAllowed, () -> stackTrace);
    }

    @Override
    public PERMISSION getPermission() {
        return permission;
    }

    @Override
    public boolean isNominallyAllowed() {
        return nominallyAllowed;
    }

    @Override
    public boolean isActuallyAllowed() {
        return actuallyAllowed;
    }

    @Override
    public StackTrace getStackTrace() {
        return stackTraceSupplier.get();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DefaultPermissionEvent<?> that = (DefaultPermissionEvent<?>) o;

        if (nominallyAllowed != that.nominallyAllowed) return false;
        if (actuallyAllowed != that.actuallyAllowed) return false;
        if (!permission.equals(that.permission)) return false;
        // Resolves both suppliers, so comparing two lazy events materialises both traces.
        return stackTraceSupplier.get().equals(that.stackTraceSupplier.get());
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier fold. For a permission hash p with both flags true and trace hash
        // t, the result is ((p*31+1)*31+1)*31+t.
        int result = permission.hashCode();
        result = 31 * result + (nominallyAllowed ? 1 : 0);
        result = 31 * result + (actuallyAllowed ? 1 : 0);
        result = 31 * result + stackTraceSupplier.get().hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "DefaultPermissionEvent{" +
                "permission=" + permission +
                ", nominallyAllowed=" + nominallyAllowed +
                ", actuallyAllowed=" + actuallyAllowed +
                ", stackTrace=" + stackTraceSupplier.get() +
                '}';
    }
}
