package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

/**
 * Defines the address on which the client REST service will be started.
 * <p>
 * The cloud server configuration still allows for a setting to override this value. This is done so that a client could
 * supposedly lock down connectivity to the service, but when communicating with the cloud you can customize the IP
 * address on which the service is contactable. For instance, if the client's rest service is bound to localhost, then
 * the cloud configuration could set the IP address to the local network segment to enable back office computers to
 * communicate with it as well, but not make it accessible to all computers on that network segment.
 */
@Component
public class ServiceAddressSetting extends StringSetting {

    public static final String KEY = "service.address";
    /**
     * Loopback default keeps the REST service reachable only from the same machine.
     */
    public static final String DEFAULT = "127.0.0.1";

    public ServiceAddressSetting() {
        super(KEY, DEFAULT);
    }

}
