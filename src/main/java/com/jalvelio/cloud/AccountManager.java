/*
 * Wraps account-server calls for one account: creating it, deleting it, changing its password or
 * encryption key, and checking a password or key. Each method builds a Jetty request through the
 * shared AccountServerClient and sends it with a no-op telemetry session. It then maps the HTTP
 * status: expected success codes return, a few known codes become a return value or
 * AccountNotFoundException, and every other status is turned into an exception by
 * ErrorManager.resolve and thrown.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.util.UrlEncoded;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

public class AccountManager {

    private final static Logger LOGGER = LoggerFactory.getLogger(AccountManager.class);

    private final AccountServerClient accountServerClient;
    private final ErrorManager errorManager;
    private final StringResource strRes;

    /**
     * Only strRes is null-checked here; the client and error manager are stored as given and are
     * used by every call.
     */
    AccountManager(AccountServerClient accountServerClient,
                   ErrorManager errorManager,
                   StringResource strRes) {
        checkNotNull(strRes, "strRes");
        this.accountServerClient = accountServerClient;
        this.errorManager = errorManager;
        this.strRes = strRes;
    }

    /**
     * Sends the account as JSON in a POST to /account and accepts only 201 Created. The returned
     * credentials pair the server's account ID and storage server with the caller's own
     * encryptionKey, which is not read back from the response.
     */
    public AccountCredentialsEx create(String groupName, String groupKey, String accountName, String password, String encryptionKey, Map<String, String> properties) throws StoragePlatformException, IOException {
        checkNotNull(groupName, "groupName");
        checkNotNull(groupName, "groupKey");
        checkNotNull(accountName, "accountName");
        checkNotNull(password, "password");
        checkNotNull(encryptionKey, "encryptionKey");
        checkNotNull(properties, "properties");

        // selectProxyMessage picks one of the three keys, and the chosen text is formatted with
        // the host as {0} and the proxy as {1}.
        String creatingKey = strRes.getString(accountServerClient.selectProxyMessage(
                "creating.account.on.accountserver.0.bypassing.proxy",
                "creating.account.on.accountserver.0.1",
                "creating.account.on.accountserver.0"));
        LOGGER.info(MessageFormat.format(creatingKey, accountServerClient.getHost(), accountServerClient.getProxy()));

        CreateAccountRequest entity = new CreateAccountRequest();
        entity.setGroupName(groupName);
        entity.setGroupKey(groupKey);
        entity.setAccountName(accountName);
        entity.setPassword(password);
        entity.setEncryptionKey(encryptionKey);
        // putAll copies the entries into the request's own map, so later changes to the caller's
        // map don't reach this request.
        entity.getProperties().putAll(properties);


        Request request = accountServerClient.POST("/account");
        request.headers(h -> h.put(HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString()));
        request.body(accountServerClient.formatJsonEntity(entity));

        ContentResponse response = accountServerClient.send(errorManager, request, TelemetrySession.NO_OP);
        int status = response.getStatus();
        if (status == HttpStatus.Code.CREATED.getCode()) {
            AccountHandle handle = accountServerClient.parseJsonEntity(response, AccountHandle.class);
            return new AccountCredentialsEx(handle.getId(), encryptionKey, handle.getStorageServer());
        }
        String failureKey = strRes.getString(accountServerClient.selectProxyMessage(
                "could.not.create.account.on.accountserver.0.bypassing.proxy",
                "could.not.create.account.on.accountserver.0.1",
                "could.not.create.account.on.accountserver.0"));
        LOGGER.error(MessageFormat.format(failureKey, accountServerClient.getHost(), accountServerClient.getProxy()));
        // resolve returns the exception built from the status and response instead of throwing it,
        // so this throw is what ends the method.
        throw errorManager.resolve(status, response);
    }

    /**
     * Deletes the account the credentials authenticate: 200 returns, 404 becomes
     * AccountNotFoundException naming credentials.getAccountId(), and anything else is resolved by
     * ErrorManager.
     */
    public void delete(AccountCredentials credentials) throws StoragePlatformException, IOException {
        Request request = accountServerClient.DELETE("/client/account", credentials);

        ContentResponse response = accountServerClient.send(errorManager, request, TelemetrySession.NO_OP);
        int status = response.getStatus();
        if(status == HttpStatus.Code.OK.getCode()) {
            return;
        } else if(status == HttpStatus.Code.NOT_FOUND.getCode()) {
            throw new AccountNotFoundException(strRes, credentials.getAccountId());
        }

        throw errorManager.resolve(status, response);
    }

    /**
     * Both passwords travel URL-encoded in the query string of a PUT. Only 200 counts as success,
     * so even 204 No Content would be handed to ErrorManager.
     */
    public void setPassword(AccountCredentials credentials, String oldPassword, String newPassword) throws IOException, StoragePlatformException {
        String path = "/client/account/password"
                + "?OldPassword=" + UrlEncoded.encodeString(oldPassword)
                + "&NewPassword=" + UrlEncoded.encodeString(newPassword);
        Request request = accountServerClient.PUT(path, credentials);
        request.headers(h -> h.put(HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString()));

        ContentResponse response = accountServerClient.send(errorManager, request, TelemetrySession.NO_OP);
        int status = response.getStatus();
        if(status == HttpStatus.Code.OK.getCode()) {
            return;
        }

        throw errorManager.resolve(status, response);
    }

    /**
     * The new key is URL-encoded into the key query parameter; as in setPassword, any status but
     * 200 is thrown as a resolved error.
     */
    public void setEncryptionKey(AccountCredentials credentials, String newEncryptionKey) throws IOException, StoragePlatformException {
        String path = "/client/account/key?key=" + UrlEncoded.encodeString(newEncryptionKey);
        Request request = accountServerClient.PUT(path, credentials);
        request.headers(h -> h.put(HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString()));

        ContentResponse response = accountServerClient.send(errorManager, request, TelemetrySession.NO_OP);
        int status = response.getStatus();
        if(status == HttpStatus.Code.OK.getCode()) {
            return;
        }

        throw errorManager.resolve(status, response);
    }

    /**
     * Answers whether password is the account's password: 200 or 204 means yes and 400 means no.
     * Any other status, such as 401 or 500, is thrown rather than read as a wrong password.
     */
    public boolean testAccountPassword(final String password, final AccountCredentials credentials) throws IOException, StoragePlatformException {
        String path = "/client/account/password?password=" + UrlEncoded.encodeString(password);

        Request request = accountServerClient.GET(path, credentials);
        request.headers(h -> h.put(HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString()));

        ContentResponse response = accountServerClient.send(errorManager, request, TelemetrySession.NO_OP);
        int status = response.getStatus();
        if(status == HttpStatus.Code.OK.getCode() || status == HttpStatus.Code.NO_CONTENT.getCode()) {
            return true;
        } else if(status == HttpStatus.Code.BAD_REQUEST.getCode()) {
            return false;
        } else {
            throw errorManager.resolve(status, response);
        }
    }

    /**
     * Checks the credentials by reading /client/account: 200 or 204 returns true, while 400 or 401
     * returns false, so a rejected key yields false instead of an exception.
     */
    public boolean testEncryptionKey(final AccountCredentials credentials) throws IOException, StoragePlatformException {
        String path = "/client/account";

        Request request = accountServerClient.GET(path, credentials);
        request.headers(h -> h.put(HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString()));

        ContentResponse response = accountServerClient.send(errorManager, request, TelemetrySession.NO_OP);
        int status = response.getStatus();
        if(status == HttpStatus.Code.OK.getCode() || status == HttpStatus.Code.NO_CONTENT.getCode()) {
            return true;
        } else if(status == HttpStatus.Code.BAD_REQUEST.getCode() || status == HttpStatus.Code.UNAUTHORIZED.getCode()) {
            return false;
        } else {
            throw errorManager.resolve(status, response);
        }
    }

}
