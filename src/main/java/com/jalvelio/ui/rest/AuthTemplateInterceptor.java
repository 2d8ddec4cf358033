/*
 * Spring RestTemplate interceptor that copies stored headers into every request and handles
 * authentication replies. Requests run under one static lock. A 401 carrying the expected Server
 * value prompts through AuthCredentialsProvider, and the request is retried once onPasswordEntered
 * has built a Basic Authorization header and notified waiters. Other 401s, a cancelled prompt, and
 * 403 or 412 replies from that server stop further requests and end the process. Headers and flags
 * are static, so all instances share them.
 */
package com.jalvelio.ui.rest;

import com.jalvelio.common.StringResource;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;

@Component
public class AuthTemplateInterceptor implements ClientHttpRequestInterceptor, AuthCredentialsCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthTemplateInterceptor.class);

    /**
     * Copied into every outgoing request; holds the Authorization header once a password has been
     * entered.
     */
    private static final Map<String, List<String>> headers = new HashMap<>();
    /**
     * Requests execute one at a time while holding it. A waiting retry releases it, so the
     * credentials callback can enter.
     */
    private final static Object lock = new Object();

    private final AuthCredentialsProvider authCredentialsProvider;
    private final StringResource strRes;

    /**
     * Tells the prompt whether the last password failed. It becomes true after each prompt and is
     * reset by any non-401 response.
     */
    private boolean previousPasswordInvalid = false;
    /**
     * Cleared before each prompt and set only by onPasswordEntered; retries wait on it.
     */
    private static boolean passwordEntered = false;
    /**
     * Once false, every later call fails immediately with an IOException.
     */
    private static boolean moreRequestsAllowed = true;

    @Autowired
    public AuthTemplateInterceptor(AuthCredentialsProvider authCredentialsProvider,
                                   StringResource strRes) {
        this.authCredentialsProvider = authCredentialsProvider;
        this.strRes = strRes;
        this.authCredentialsProvider.registerAuthCallback(this);
    }

    Map<String, List<String>> getHeaders() {
        return headers;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {

        if (!moreRequestsAllowed) {
            throw new IOException(strRes.format("authtemplate.interceptor.no.more.requests.allowed"));
        }

        AtomicBoolean initialRequest = new AtomicBoolean(true);
        ClientHttpResponse response;
        do {
            synchronized (lock) {
                // The first pass sends at once, and each retry after a 401 blocks until a password
                // arrives. An interrupt during the wait surfaces as an IOException.
                if (!initialRequest.get()) {
                    //Only block if the initial request has been executed
                    try {
                        while (!passwordEntered) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                HttpHeaders requestHeaders = request.getHeaders();
                // putAll replaces request headers of the same name, so the newest Authorization
                // value is the one sent.
                requestHeaders.putAll(headers);
                initialRequest.set(false);
                response = execution.execute(request, body);
                if (response.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    HttpHeaders headers = response.getHeaders();
                    List<String> serverHeader = headers.get("Server");
                    if (serverHeader != null && !serverHeader.isEmpty()) {
                        // With the expected server value the response is closed and a new prompt
                        // raised; the loop condition then retries.
                        if (serverHeader.contains("BACKUPPRO")) {
                            //If the running engine is BACKUPPro then we might still want to prompt one more time for password
                            response.close();
                            requestCredentials();
                        } else {
                            //Non-BACKUPPro engines are not expected to send this response
                            moreRequestsAllowed = false;
                            // Any other server's 401 disables further requests, shows an error
                            // dialog on the event thread and exits from there; the loop ends with
                            // the closed response.
                            response.close();
                            SwingUtilities.invokeLater(() -> {
                                JOptionPane.showMessageDialog(null,
                                        strRes.format("ui.remote.tunnel.timeout.please.reconnect"),
                                        strRes.format("ui.error"),
                                        JOptionPane.ERROR_MESSAGE);
                                Runtime.getRuntime().exit(-1);
                            });
                            break; //Non-BACKUPPro engine is not expected to respond with 401
                        }
                    } else {
                        //No server header, non-BACKUPPro engine
                        break;
                    }
                } else {
                    previousPasswordInvalid = false;
                }
            }
        } while (response.getStatusCode() == HttpStatus.UNAUTHORIZED);
        // If no exception has been raised and response has not been consumed:
        if (moreRequestsAllowed) {
            // A 403 from that server logs and exits at once on the calling thread, while a 412
            // shows a dialog on the event thread before exiting.
            List<String> serverHeader = response.getHeaders().get("Server");
            if (serverHeader != null && serverHeader.contains("BACKUPPRO")) {
                if (response.getStatusCode() == HttpStatus.FORBIDDEN) {
                    moreRequestsAllowed = false;
                    response.close();
                    LOGGER.error(strRes.format("remote.tunnel.not.authorised"));
                    Runtime.getRuntime().exit(-1);
                } else if (response.getStatusCode() == HttpStatus.PRECONDITION_FAILED) {
                    moreRequestsAllowed = false;
                    response.close();
                    SwingUtilities.invokeLater(() -> {
                        JOptionPane.showMessageDialog(null,
                                strRes.format("ui.version.mismatch.please.restart"),
                                strRes.format("ui.error"),
                                JOptionPane.ERROR_MESSAGE);
                        Runtime.getRuntime().exit(-1);
                    });
                }
            }
        }
        return response;
    }

    /**
     * Clearing passwordEntered before prompting makes the retry wait for a new password instead of
     * reusing the previous signal.
     */
    private void requestCredentials() {
        passwordEntered = false;
        authCredentialsProvider.promptForCredentials(previousPasswordInvalid);
        previousPasswordInvalid = true;
    }

    /**
     * Read on every password entry; an unset variable throws, and no header is built.
     */
    static String getAccountUID() {
        String guid = System.getenv("ACCOUNT_GUID");
        if (null == guid) {
            throw new RuntimeException("ACCOUNT_GUID environment variable not set");
        }
        return guid;
    }

    /**
     * Base64-encodes "user:password" with the default charset, leaving the password out when it is
     * null, e.g. user "u" and password "p" give "Basic dTpw".
     */
    void buildBasicAuthorizationHeader(String user, String password) {
        StringBuilder authValue = new StringBuilder();
        authValue.append(user).append(":");
        if (password != null) {
            authValue.append(password);
        }
        getHeaders().put(HttpHeaders.AUTHORIZATION, Collections.singletonList("Basic "
                + Base64.getEncoder().encodeToString(authValue.toString().getBytes(Charset.defaultCharset()))));
    }

    @Override
    public void onPasswordEntered(char[] password) {
        // Under the lock: closes the prompt, stores the header, sets the flag and wakes all
        // waiting requests so they retry with it.
        synchronized (lock) {
            authCredentialsProvider.close();
            buildBasicAuthorizationHeader(getAccountUID(), new String(password));
            passwordEntered = true;
            lock.notifyAll();
        }
    }

    @Override
    public void onCancel() {
        // Cancelling is final: the prompt closes, the failure is logged and the process exits.
        synchronized (lock) {
            authCredentialsProvider.close();
            LOGGER.error(strRes.format("remote.tunnel.not.authorised"));
            Runtime.getRuntime().exit(-1);
        }
    }
}
