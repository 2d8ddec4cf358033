/*
 * Implements UiSettings over HTTP. Each getter issues a GET to /settings/{name} under the
 * endpoint's base URI and falls back to the injected defaults when the body is null. Each setter
 * PUTs the value, or DELETEs the key when the value is null. Nothing is cached, so every call is a
 * round trip. Profile data comes through a private inner class that also PUTs whole maps to
 * /settings; beginTransaction reads all settings and the profile and hands them, with that inner
 * object, the defaults and the read-only key store, to a transaction wrapper.
 */
package com.jalvelio.ui.settings;

import com.jalvelio.ui.rest.RestEndPoint;
import com.talrotro.telemetry.TelemetryOperations;

import java.util.Map;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
public class ConnectedUiSettings implements UiSettings
{
    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;
    private final UiSettingsDefaults defaults;
    private final ReadOnlySettingsKeystore readOnlySettingsKeystore;

    @Autowired
    public ConnectedUiSettings(RestTemplate restTemplate, RestEndPoint restEndPoint, UiSettingsDefaults defaults, ReadOnlySettingsKeystore readOnlySettingsKeystore)
    {
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
        this.defaults = defaults;
        this.readOnlySettingsKeystore = readOnlySettingsKeystore;
    }

    /**
     * The key fills the {name} template variable, so RestTemplate expands and encodes it. Only a
     * null body selects the default; HTTP errors propagate as RestClientException.
     */
    private <T> T lookup(String key, Class<T> responseType, Supplier<T> defaultValue)
    {
        T value = restTemplate.getForObject(restEndPoint.getBaseUri() + "/settings/{name}", responseType, key);
        return value == null ? defaultValue.get() : value;
    }

    @Override
    public boolean getBoolean(String key)
    {
        return lookup(key, Boolean.class, () -> defaults.getBoolean(key));
    }

    @Override
    public int getInteger(String key)
    {
        return lookup(key, Integer.class, () -> defaults.getInteger(key));
    }

    @Override
    public String getString(String key)
    {
        return lookup(key, String.class, () -> defaults.getString(key));
    }

    @Override
    public <T extends Enum<T>> T getEnum(String key, Class<T> klass)
    {
        // Enums are stored as their constant name. A stored or default name that matches no
        // constant of klass, or a null one, makes Enum.valueOf throw.
        String stringValue = lookup(key, String.class, () -> defaults.getString(key));
        return Enum.valueOf(klass, stringValue);
    }

    @Override
    public boolean isProfiled(String key)
    {
        try
        {
            // Fetches the whole profile map on each call. A REST failure is read as "not profiled"
            // rather than thrown, unlike the getters.
            return new UiSettingsInternalImpl().getProfile().containsKey(key);
        } catch (RestClientException ex)
        {
            return false;
        }
    }

    @Override
    public Map<String, String> getAll()
    {
        return restTemplate.getForObject(restEndPoint.getBaseUri() + "/settings", Map.class);
    }

    /**
     * A null value deletes the stored key instead of writing null, so clearing a setting goes
     * through DELETE and a non-null value through PUT.
     */
    private <T> void update(String key, T value)
    {
        if (value == null)
        {
            restTemplate.delete(restEndPoint.getBaseUri() + "/settings/{name}", key);
        } else
        {
            restTemplate.put(restEndPoint.getBaseUri() + "/settings/{name}", value, key);
        }
    }

    @Override
    public void setBoolean(String key, Boolean value)
    {
        update(key, value);
    }

    @Override
    public void setInteger(String key, Integer value)
    {
        update(key, value);
    }

    @Override
    public void setString(String key, String value)
    {
        update(key, value);
    }

    @Override
    public void setEnum(String key, Enum<?> value)
    {
        // Sends the constant's name(), the same form that getEnum parses back.
        update(key, null == value ? null : value.name());
    }

    public UiSettingsTransaction beginTransaction(TelemetryOperations telemetry)
    {
        UiSettingsInternalImpl settings = new UiSettingsInternalImpl();
        // All settings and the profile come from two separate GETs made in this order.
        Map<String, String> all = getAll();
        Map<String, String> profile = settings.getProfile();
        UiSettingsTransactionInternal transaction = new UiSettingsTransactionInternal(all, profile, readOnlySettingsKeystore, settings, defaults, telemetry);
        return new UiSettingsTransaction(transaction);
    }

    /**
     * Inner, not static, so it uses the enclosing instance's restTemplate and restEndPoint. Each
     * instance holds no state, so creating one per call costs nothing beyond the request.
     */
    private class UiSettingsInternalImpl implements UiSettingsInternal
    {

        @Override
        public Map<String, String> getProfile()
        {
            return restTemplate.getForObject(restEndPoint.getBaseUri() + "/settings/profile", Map.class);
        }

        @Override
        public void patch(Map<String, String> values)
        {
            // PUTs the whole map to /settings in one request, unlike update, which sends a single
            // key.
            restTemplate.put(restEndPoint.getBaseUri() + "/settings", values);
        }
    }
}
