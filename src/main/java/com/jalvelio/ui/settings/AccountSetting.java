/*
 * Keeps a cached copy of the backup account fetched from the REST service's "account" resource.
 * The cache is refreshed at bean initialization, on a 60000 ms fixed rate, and whenever an
 * AccountUpdatedEvent arrives on the event bus. A fetch that returns an account different from the
 * cached one posts an AccountDtoChangedEvent before the cache is replaced. A 404 clears the cache,
 * while any other REST failure keeps the previous value, so readers see the last known account.
 */
package com.jalvelio.ui.settings;

import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.account.AccountDtoChangedEvent;
import com.jalvelio.ui.account.AccountUpdatedEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.PostConstruct;

import java.net.ConnectException;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;

@Component
public class AccountSetting
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AccountSetting.class);
    private final AsyncRequestService requestService;
    private final RestService restService;
    private final EventBus eventBus;

    /**
     * Empty until the first successful fetch, and again after a 404. isConnected simply reports
     * whether a value is present.
     */
    private Optional<AccountDto> accountDto = Optional.empty();

    @Autowired
    public AccountSetting(AsyncRequestService requestService, EventBus eventBus, RestService restService)
    {
        this.requestService = requestService;
        this.restService = restService;
        this.eventBus = eventBus;
        // Registering in the constructor lets the bus deliver AccountUpdatedEvent to the private
        // @Subscribe method below.
        this.eventBus.register(this);
    }

    @PostConstruct
    @Scheduled(fixedRateString = "60000")
    private void loadAccount()
    {
        // The returned Optional replaces the cache wholesale; on a non-404 failure getInfo hands
        // back the current field, so this assignment leaves it unchanged.
        accountDto = getInfo();
    }

    private Optional<AccountDto> getInfo()
    {
        try
        {
            return Optional.of(getAccountOverREST());
        }
        catch (RestClientException ex)
        {
            // Only a client-side HTTP error can carry the 404 that means no account exists yet;
            // every other failure falls through to logging.
            if (ex instanceof HttpClientErrorException httpEx)
            {
                if (httpEx.getStatusCode().isSameCodeAs(HttpStatus.NOT_FOUND))
                {
                    LOGGER.debug("Backup account not yet created");
                    return Optional.empty();
                }
            }
            // A connection refusal is expected while the service is down, so it is logged at debug
            // rather than error.
            if (unableToConnect(ex))
            {
                LOGGER.debug("Unable to connect while trying to load account", ex);
            }
            else
            {
                LOGGER.error("Could not load account", ex);
            }
        }
        // Reached only for failures other than 404, so the last known account survives and
        // isConnected keeps its previous answer.
        return accountDto;
    }

    private boolean unableToConnect(RestClientException ex)
    {
        // Both conditions must hold: a ResourceAccessException caused by, for example, a timeout
        // rather than a ConnectException is logged as an error.
        return ex instanceof ResourceAccessException && ex.getCause() instanceof ConnectException;
    }

    private AccountDto getAccountOverREST()
    {
        AccountDto account = restService.getForObject("account", AccountDto.class);

        // The comparison runs against the cache before loadAccount overwrites it. For example,
        // with the cache empty and account A fetched, null is compared with A, so the event fires;
        // fetching an equal A again posts nothing.
        if (!Objects.equals(account, accountDto.orElse(null)))
        {
            eventBus.post(new AccountDtoChangedEvent(account));
        }

        return account;
    }

    @Subscribe
    private void accountUpdated(AccountUpdatedEvent updatedEvent)
    {
        // Hands loadAccount to requestService.doCommand together with a callback that logs the
        // reload at debug and one that logs a throwable as an error.
        requestService.doCommand(this::loadAccount, () -> LOGGER.debug("Account data reloaded"), t -> LOGGER.error("Could not update account data", t));
    }

    public Optional<AccountDto> getAccount()
    {
        return accountDto;
    }

    public boolean isConnected()
    {
        return accountDto.isPresent();
    }
}
