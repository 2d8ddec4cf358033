package com.jalvelio.ui.vss;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * What happens to the backed-up data of an application item (database, virtual machine) that is
 * offline or gone at backup time: it is retained or removed. A mode set by a profile cannot be
 * changed in the UI; DISABLED stands for a mode that is not known yet and cannot be changed.
 */
public final class VssUiOfflineMode {

    public enum Option {
        RETAIN,
        REMOVE
    }

    /**
     * Not enabled, so isChangeable is false and no popup item shows as selected; RETAIN is only
     * there because option may not be null.
     */
    public static final VssUiOfflineMode DISABLED = new VssUiOfflineMode(false, false, Option.RETAIN);

    private final boolean enabled;
    private final boolean profiled;
    private final Option option;

    public VssUiOfflineMode(boolean profiled, Option option) {
        this(true, profiled, option);
    }

    private VssUiOfflineMode(boolean enabled, boolean profiled, Option option) {
        this.enabled = enabled;
        this.profiled = profiled;
        // Option is never null, also after withOption; null throws NullPointerException.
        this.option = Preconditions.checkNotNull(option, "option");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isProfiled() {
        return profiled;
    }

    public Option getOption() {
        return option;
    }

    /**
     * @return true when the UI may change the option: the mode is known and not set by a profile.
     */
    public boolean isChangeable() {
        return enabled && !profiled;
    }

    /**
     * Keeps enabled and profiled, so a copy of DISABLED or of a profiled mode stays unchangeable.
     */
    public VssUiOfflineMode withOption(Option newOption) {
        return new VssUiOfflineMode(enabled, profiled, newOption);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VssUiOfflineMode)) {
            return false;
        }
        VssUiOfflineMode that = (VssUiOfflineMode) o;
        return enabled == that.enabled && profiled == that.profiled && option == that.option;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, profiled, option);
    }

    @Override
    public String toString() {
        return "VssUiOfflineMode{enabled=" + enabled + ", profiled=" + profiled + ", option=" + option + '}';
    }
}
