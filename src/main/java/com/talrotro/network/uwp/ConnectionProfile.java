package com.talrotro.network.uwp;

/**
 * A data class that encapsulates the network info of a Windows host machine.
 */
public class ConnectionProfile {

    /**
     * Fields are set once in the constructor and never changed; null is not rejected for the name
     * or either enum.
     */
    private final String name;
    private final NetworkConnectivityLevel networkConnectivityLevel;
    private final com.talrotro.network.uwp.CostType costType;
    private final boolean roaming;
    private final boolean approachingDataLimit;
    private final boolean overDataLimit;

    /**
     * Package-private, so outside this package profiles only come from UwpNetworkService, which
     * passes the six native strings in this order.
     */
    ConnectionProfile(final String name,
                      final NetworkConnectivityLevel networkConnectivityLevel,
                      final com.talrotro.network.uwp.CostType costType,
                      final boolean roaming,
                      final boolean approachingDataLimit,
                      final boolean overDataLimit) {
        this.name = name;
        this.networkConnectivityLevel = networkConnectivityLevel;
        this.costType = costType;
        this.roaming = roaming;
        this.approachingDataLimit = approachingDataLimit;
        this.overDataLimit = overDataLimit;
    }

    /**
     * the name of the connection.
     */
    public String getName() {
        return name;
    }

    /**
     * the {@link NetworkConnectivityLevel} of the connection.
     */
    public NetworkConnectivityLevel getNetworkConnectivityLevel() {
        return networkConnectivityLevel;
    }

    /**
     * the {@link CostType} of the connection.
     */
    public com.talrotro.network.uwp.CostType getCostType() {
        return costType;
    }

    /**
     * true if the current connection is suspected to be roaming.
     */
    public boolean isRoaming() {
        return roaming;
    }

    /**
     * true if the current connection is approaching its data limit.
     */
    public boolean isApproachingDataLimit() {
        return approachingDataLimit;
    }

    /**
     * true if the current connection has exceeded its data usage limit.
     */
    public boolean isOverDataLimit() {
        return overDataLimit;
    }

    /**
     * Quotes the name so an empty or blank name still shows up in logs.
     */
    @Override
    public String toString() {
        return "ConnectionProfile{" +
                "name='" + name + '\'' +
                ", networkConnectivityLevel=" + networkConnectivityLevel +
                ", costType=" + costType +
                ", roaming=" + roaming +
                ", approachingDataLimit=" + approachingDataLimit +
                ", overDataLimit=" + overDataLimit +
                '}';
    }
}
