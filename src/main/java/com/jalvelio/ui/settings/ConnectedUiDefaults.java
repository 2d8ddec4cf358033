/*
 * Fetches the account defaults from the REST service's "defaults" resource on every call, with no
 * caching. Any REST client failure is rethrown as the unchecked CouldNotLoadDefaultsException, so
 * callers handle a single exception type that keeps the original failure as its cause.
 */
package com.jalvelio.ui.settings;

import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.ui.RestService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;

@Component
public class ConnectedUiDefaults
{

    private final RestService restService;

    @Autowired
    public ConnectedUiDefaults(RestService restService)
    {
        this.restService = restService;
    }

    public DefaultsDto getDefaults()
    {
        try
        {
            return restService.getForObject("defaults", DefaultsDto.class);
        } catch (RestClientException ex)
        {
            throw new CouldNotLoadDefaultsException(ex);
        }
    }

}
