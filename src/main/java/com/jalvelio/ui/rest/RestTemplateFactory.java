/*
 * Builds Spring RestTemplate instances for the UI's calls to a REST endpoint. For a remote
 * endpoint, create wires in a Jetty HTTP client with its own TLS material, user agent and
 * two-minute timeouts, while other endpoints keep the template's default request factory. Every
 * template then gets the shared message converter setup, the interceptors chosen by
 * getInterceptors and a URI handler that encodes only variable values. In remote UI mode,
 * getInterceptors first loads headers from the SESSION_HEADERS environment variable into the given
 * AuthTemplateInterceptor and adds a basic authorization header, so that interceptor is changed on
 * each such call.
 */
package com.jalvelio.ui.rest;

import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.shared.utils.Attix5HostnameVerifier;
import com.jalvelio.shared.utils.KeyStoreUtils;
import com.jalvelio.shared.utils.RestUtils;
import com.jalvelio.ui.RemoteUI;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Splitter;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import nl.altindag.ssl.SSLFactory;
import nl.altindag.ssl.jetty.util.JettySslUtils;
import nl.altindag.ssl.util.HostnameVerifierUtils;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.transport.HttpClientTransportDynamic;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.ClientConnectionFactory;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.JettyClientHttpRequestFactory;
import org.springframework.lang.NonNull;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

public class RestTemplateFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestTemplateFactory.class);

    /**
     * Any exception raised while building, including key store loading failures, is rethrown as
     * RestTemplateCreationException with the same message and the original as its cause, so
     * callers only need to catch one type.
     */
    public RestTemplate create(RestEndPoint restEndPoint,
                               ObjectMapper objectMapper,
                               AuthTemplateInterceptor restTemplateInterceptor,
                               ApplicationInfo applicationInfo) {
        try {
            RestTemplate template = new RestTemplate();

            if (restEndPoint.isRemote()) {
                // remote endpoints get their own TLS client, user agent header and timeouts
                var longTimeoutInMS = (int) TimeUnit.MINUTES.toMillis(2);

                // Trust comes from the JDK defaults, the operating system store and the
                // application key store, and the same key store supplies the client identity. Only
                // TLS 1.3 and 1.2 are offered.
                var sslFactory = SSLFactory.builder()
                        .withDefaultTrustMaterial()
                        .withSystemTrustMaterial()
                        .withIdentityMaterial(KeyStoreUtils.keyStorePath(), KeyStoreUtils.decodeKey())
                        .withTrustMaterial(KeyStoreUtils.keyStorePath(), KeyStoreUtils.decodeKey())
                        .withHostnameVerifier(Attix5HostnameVerifier.create(HostnameVerifierUtils.createDefault()))
                        .withProtocols("TLSv1.3", "TLSv1.2")
                        .build();
                SslContextFactory.Client sslContextFactory = JettySslUtils.forClient(sslFactory);
                sslContextFactory.setEndpointIdentificationAlgorithm(null);

                final ClientConnector clientConnector = new ClientConnector();
                clientConnector.setSslContextFactory(sslContextFactory);
                // The empty protocol list leaves the choice of HTTP protocol to the transport's
                // default.
                final HttpClientTransportDynamic transport = new HttpClientTransportDynamic(clientConnector, new ClientConnectionFactory.Info[0]);
                final HttpClient httpClient = new HttpClient(transport);
                httpClient.setUserAgentField(new HttpField(HttpHeader.USER_AGENT, applicationInfo.getLongClientVersion()));

                var requestFactory = new JettyClientHttpRequestFactory(httpClient);
                // 2 minutes converts to 120000 ms, which is used for both the connect and the read
                // timeout.
                requestFactory.setConnectTimeout(longTimeoutInMS);
                requestFactory.setReadTimeout(longTimeoutInMS);
                template.setRequestFactory(requestFactory);
            }
            // This step runs for local and remote templates alike and works on the template's own
            // converter list.
            RestUtils.configureMessageConverters(objectMapper, template.getMessageConverters());
            template.setInterceptors(getInterceptors(restTemplateInterceptor));

            // Encode URI variable values only
            DefaultUriBuilderFactory factory = new DefaultUriBuilderFactory();
            // For example, the template /items/{name} with the value a/b expands to /items/a%2Fb,
            // while characters written into the template itself are left as they are.
            factory.setEncodingMode(DefaultUriBuilderFactory.EncodingMode.VALUES_ONLY);
            template.setUriTemplateHandler(factory);
            return template;
        } catch (Exception e) {
            throw new RestTemplateCreationException(e.getMessage(), e);
        }
    }

    /**
     * The auth interceptor runs before the logging one, so the time that is logged does not
     * include the auth step. With neither remote UI nor trace logging, the list is empty.
     */
    private List<ClientHttpRequestInterceptor> getInterceptors(AuthTemplateInterceptor restTemplateInterceptor) {
        var interceptors = new ArrayList<ClientHttpRequestInterceptor>();

        if (RemoteUI.isRemoteUI()) {
            extractCommandLineHeaders(restTemplateInterceptor);
            interceptors.add(restTemplateInterceptor);
        }

        if (LOGGER.isTraceEnabled()) {
            interceptors.add(new LoggingInterceptor());
        }

        return interceptors;
    }

    /**
     * Logs at trace level after a request completes: method, URI, up to 64 printable body
     * characters, status code and elapsed time. If execution throws, nothing is logged.
     */
    private static class LoggingInterceptor implements ClientHttpRequestInterceptor {
        @NonNull
        @Override
        public ClientHttpResponse intercept(@NonNull HttpRequest request,
                                            @NonNull byte[] body,
                                            @NonNull ClientHttpRequestExecution execution) throws IOException {
            Instant start = Instant.now();
            ClientHttpResponse result = execution.execute(request, body);
            Duration elapsed = Duration.between(start, Instant.now());
            StringBuilder msg = new StringBuilder();
            msg.append(request.getMethod()).append(' ').append(request.getURI());
            if (body.length > 0) {
                msg.append(" '");
                int added = 0;
                // Only bytes of value 32 or more are kept, and since Java bytes are signed this
                // also drops every byte of a multibyte UTF-8 character. The loop may therefore
                // scan past 64 bytes. A body of {"a":1} followed by a newline logs '{"a":1}'.
                for (int i = 0; i < body.length && added < 64; ++i) {
                    if (body[i] >= 32) {
                        msg.append((char) body[i]);
                        ++added;
                    }
                }
                msg.append("'");
            }
            // Duration.toString gives, for example, PT0.153S, and substring(2) drops the PT prefix
            // to log 0.153S.
            msg.append(" returned ").append(result.getStatusCode().value()).append(" in ").append(elapsed.toString().substring(2));
            LOGGER.trace(msg.toString());
            return result;
        }
    }

    /**
     * Here we extract UI session headers passed in the environment and add them to the header interceptor.
     *
     * @param restTemplateInterceptor - interceptor to add session headers to.
     */
    private void extractCommandLineHeaders(AuthTemplateInterceptor restTemplateInterceptor) {
        //defines expected format of session headers to be passed to us, headers should be URL encoded like this:
        // HeaderA:HeaderValue;HeaderB:SomeOtherValue
        var encodedHeaders = System.getenv("SESSION_HEADERS");
        // If the variable is unset or empty, header parsing is skipped, but the authorization
        // header below is still built.
        if (encodedHeaders != null && !encodedHeaders.isEmpty()) {
            encodedHeaders = URLDecoder.decode(encodedHeaders, StandardCharsets.UTF_8);
            List<String> headers = Splitter.on(';').splitToList(encodedHeaders);
            Map<String, List<String>> valuesByHeaderName = new HashMap<>();
            for (String header : headers) {
                int delimiterPosition = header.indexOf(':');
                // Only parts with a non-empty name and value are kept. A:1 gives name A and value
                // 1, while A:, :1 and parts without a colon are skipped. A:b:c keeps b:c as the
                // value, since only the first colon splits. A repeated name keeps its last value.
                if (delimiterPosition > 0 && delimiterPosition < header.length() - 1) {
                    String headerName = header.substring(0, delimiterPosition);
                    String headerValue = header.substring(delimiterPosition + 1);
                    valuesByHeaderName.put(headerName, Collections.singletonList(headerValue));
                }
            }
            restTemplateInterceptor.getHeaders().putAll(valuesByHeaderName);
        }

        //Adding ourselves an Authorization Key

        restTemplateInterceptor.buildBasicAuthorizationHeader(AuthTemplateInterceptor.getAccountUID(), null);
    }

}
