/*
 * Keeps a program's fixed TelemetryConfiguration and role together with context values that
 * setters change at run time. The mutable fields are volatile, so a value set on one thread is
 * seen when applyTo runs on another. isEnabled joins the local switch with the configuration's own
 * tracking flag. applyTo copies the current values onto a client's context, skipping any that are
 * unset.
 */
package com.talrotro.telemetry;

import com.google.common.base.Preconditions;
import com.microsoft.applicationinsights.TelemetryClient;
import com.microsoft.applicationinsights.TelemetryConfiguration;
import com.microsoft.applicationinsights.telemetry.TelemetryContext;

import java.util.Optional;

/**
 * The Application Insights configuration of one program (service or UI) and the context values
 * every telemetry client of that program carries: role, role instance, version, account and
 * platform. {@link TelemetryClientPool#reconfigureClients} copies them onto live clients.
 */
public class TelemetryClientConfiguration {

    /**
     * The cloud role each program reports as.
     */
    public enum RoleName {
        /**
         * applyTo writes the string from getRoleName as the cloud role of every client.
         */
        BACKUP_SERVICE("backup-service"),
        BACKUP_UI("backup-ui");

        private final String roleName;

        RoleName(String roleName) {
            this.roleName = roleName;
        }

        public String getRoleName() {
            return roleName;
        }
    }

    /**
     * The key under which applyTo stores the platform id as a custom context property, not as a
     * built-in context field.
     */
    static final String PLATFORM_ID_PROPERTY = "PlatformId";

    private final TelemetryConfiguration telemetryConfiguration;
    private final RoleName roleName;

    /**
     * Starts enabled; tracking stops only through setEnabled(false) or tracking being disabled in
     * the underlying configuration.
     */
    private volatile boolean enabled = true;
    private volatile String version;
    private volatile String roleInstance;
    private volatile String operatingSystem;
    private volatile String operatingSystemVersion;
    /**
     * Both Optional fields start empty rather than null, and their setters map null to empty, so
     * applyTo can call ifPresent with no null check.
     */
    private volatile Optional<String> accountId = Optional.empty();
    private volatile Optional<String> platformId = Optional.empty();

    public TelemetryClientConfiguration(TelemetryConfiguration telemetryConfiguration, RoleName roleName) {
        this.telemetryConfiguration = Preconditions.checkNotNull(telemetryConfiguration, "telemetryConfiguration");
        this.roleName = Preconditions.checkNotNull(roleName, "roleName");
    }

    public TelemetryConfiguration getTelemetryConfiguration() {
        return telemetryConfiguration;
    }

    public RoleName getRoleName() {
        return roleName;
    }

    /**
     * @return false when no item may be tracked, whatever the underlying configuration says.
     */
    public boolean isEnabled() {
        // For example, enabled true while the configuration has tracking disabled gives false.
        return enabled && !telemetryConfiguration.isTrackingDisabled();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Optional<String> getVersion() {
        return Optional.ofNullable(version);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Optional<String> getRoleInstance() {
        return Optional.ofNullable(roleInstance);
    }

    public void setRoleInstance(String roleInstance) {
        this.roleInstance = roleInstance;
    }

    /**
     * Set as a pair, but applyTo copies each on its own, so a null version leaves the client's
     * existing operating system version as it is.
     */
    public void setOperatingSystem(String operatingSystem, String operatingSystemVersion) {
        this.operatingSystem = operatingSystem;
        this.operatingSystemVersion = operatingSystemVersion;
    }

    public Optional<String> getAccountId() {
        return accountId;
    }

    public void setAccountId(Optional<String> accountId) {
        this.accountId = accountId == null ? Optional.empty() : accountId;
    }

    public Optional<String> getPlatformId() {
        return platformId;
    }

    public void setPlatformId(Optional<String> platformId) {
        this.platformId = platformId == null ? Optional.empty() : platformId;
    }

    /**
     * Copies the context values onto the client; values not known yet are left as they are.
     */
    void applyTo(TelemetryClient client) {
        TelemetryContext context = client.getContext();
        context.getCloud().setRole(roleName.getRoleName());
        getRoleInstance().ifPresent(context.getCloud()::setRoleInstance);
        getVersion().ifPresent(context.getComponent()::setVersion);
        if (operatingSystem != null) {
            context.getDevice().setOperatingSystem(operatingSystem);
        }
        if (operatingSystemVersion != null) {
            context.getDevice().setOperatingSystemVersion(operatingSystemVersion);
        }
        accountId.ifPresent(context.getUser()::setAccountId);
        // Setting accountId or platformId back to empty does not remove a value already copied
        // onto a client by an earlier call.
        platformId.ifPresent(id -> context.getProperties().put(PLATFORM_ID_PROPERTY, id));
    }
}
