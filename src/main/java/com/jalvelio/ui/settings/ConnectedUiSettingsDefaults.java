/*
 * Loads the server's default settings once, at bean initialization, into an immutable map and
 * answers typed lookups from it. Any failure during that load aborts startup with a
 * StartupFailedException whose message key depends on the HTTP status.
 */
package com.jalvelio.ui.settings;

import com.jalvelio.shared.startup.StartupFailedException;
import com.jalvelio.ui.RestService;
import com.google.common.collect.ImmutableMap;

import jakarta.annotation.PostConstruct;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;

@Component
public class ConnectedUiSettingsDefaults implements UiSettingsDefaults
{

    private final RestService restService;
    /**
     * Null until populateDefaults has run, then fixed for the bean's lifetime.
     */
    private Map<String, String> defaults;

    @Autowired
    public ConnectedUiSettingsDefaults(RestService restService)
    {
        this.restService = restService;
    }

    @PostConstruct
    private void populateDefaults()
    {
        try
        {
            var values = restService.getForObject("settings/default", Map.class);
            // ImmutableMap.copyOf throws NullPointerException on a null key or value in the
            // response, and that exception is not among the ones caught here.
            defaults = ImmutableMap.copyOf(values);
        }
        catch (HttpClientErrorException ex)
        {
            var statusCode = ex.getStatusCode();
            if(statusCode.isSameCodeAs(HttpStatus.PRECONDITION_FAILED))
            {
                throw new StartupFailedException("ui.version.mismatch.please.restart",
                        "The remote Backup Client has been updated to a newer version.\n" +
                                "Please connect again.", ex);
            }
            else if (statusCode.isSameCodeAs(HttpStatus.UNAUTHORIZED))
            {
                throw new StartupFailedException("ui.remote.tunnel.invalid.credentials", "Invalid credentials for remote session", ex);
            }
            throw new StartupFailedException("ui.backup.service.not.running", "Backup service not running", ex);
        }
        catch (RestClientException ex)
        {
            throw new StartupFailedException("ui.backup.service.not.running", "Backup service not running", ex);
        }
    }

    @Override
    public boolean getBoolean(String key)
    {
        // A missing key reads as the empty string and so as false, since parseBoolean yields true
        // only for "true" in any letter case.
        return Boolean.parseBoolean(getString(key));
    }

    @Override
    public int getInteger(String key)
    {
        // A missing key gives the empty string, which Integer.parseInt rejects with
        // NumberFormatException.
        return Integer.parseInt(getString(key));
    }

    @Override
    public String getString(String key)
    {
        return defaults.getOrDefault(key, "");
    }
}
