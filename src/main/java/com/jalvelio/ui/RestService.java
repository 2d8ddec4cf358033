package com.jalvelio.ui;

import com.jalvelio.ui.rest.RestEndPoint;

import java.net.URI;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The UI's client for the backup service's REST API. Callers name routes relative to the service
 * base URI ("tasks/{taskID}/status"); each call resolves the route against the current base URI of
 * the endpoint, so an address change picked up by the endpoint applies to the next request. URI
 * template variables are expanded by the RestTemplate, positionally or by name.
 */
@Service
public class RestService {

    private final RestTemplate restTemplate;

    private final RestEndPoint restEndPoint;

    @Autowired
    public RestService(RestTemplate restTemplate, RestEndPoint restEndPoint) {
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
    }

    /**
     * @return the base URI of the service API, without a trailing slash
     */
    public String getBaseUri() {
        // Read on every call and not cached, so each request sees the endpoint's current address.
        return restEndPoint.getBaseUri();
    }

    /**
     * @return true when the service is reached over https, i.e. it does not run on this machine
     */
    public boolean isRemote() {
        return restEndPoint.isRemote();
    }

    /**
     * Resolves a route relative to the base URI. A leading slash on the route is not doubled.
     */
    public String buildUrl(String path) {
        String baseUri = getBaseUri();
        // A null or empty route yields the base URI itself, with no slash appended.
        if (path == null || path.isEmpty()) {
            return baseUri;
        }
        // Only one trailing slash is removed, e.g. base "x/api/" with route "tasks" gives
        // "x/api/tasks".
        if (baseUri.endsWith("/")) {
            baseUri = baseUri.substring(0, baseUri.length() - 1);
        }
        // "/tasks" and "tasks" give the same URL. A route starting with two slashes keeps one of
        // them, e.g. "x/api//tasks".
        return path.startsWith("/") ? baseUri + path : baseUri + "/" + path;
    }

    public <T> T getForObject(String path, Class<T> responseType, Object... uriVariables) throws RestClientException {
        // The String form is a URI template, so the RestTemplate expands the braces and encodes
        // the result; callers pass raw values.
        return restTemplate.getForObject(buildUrl(path), responseType, uriVariables);
    }

    public <T> T getForObject(String path, Class<T> responseType, Map<String, ?> uriVariables) throws RestClientException {
        return restTemplate.getForObject(buildUrl(path), responseType, uriVariables);
    }

    /**
     * Requests an already complete URI, for callers that build and encode it themselves.
     */
    public <T> T getForObject(URI uri, Class<T> responseType) throws RestClientException {
        // The URI is used as it is: no base URI is prepended and no template expansion or encoding
        // happens.
        return restTemplate.getForObject(uri, responseType);
    }

    public <T> ResponseEntity<T> getForEntity(String path, Class<T> responseType, Object... uriVariables) throws RestClientException {
        return restTemplate.getForEntity(buildUrl(path), responseType, uriVariables);
    }

    public <T> ResponseEntity<T> getForEntity(String path, Class<T> responseType, Map<String, ?> uriVariables) throws RestClientException {
        return restTemplate.getForEntity(buildUrl(path), responseType, uriVariables);
    }

    public <T> T postForObject(String path, Object request, Class<T> responseType, Object... uriVariables) throws RestClientException {
        return restTemplate.postForObject(buildUrl(path), request, responseType, uriVariables);
    }

    public <T> T postForObject(String path, Object request, Class<T> responseType, Map<String, ?> uriVariables) throws RestClientException {
        return restTemplate.postForObject(buildUrl(path), request, responseType, uriVariables);
    }

    public <T> ResponseEntity<T> postForEntity(String path, Object request, Class<T> responseType, Object... uriVariables) throws RestClientException {
        return restTemplate.postForEntity(buildUrl(path), request, responseType, uriVariables);
    }

    public <T> ResponseEntity<T> postForEntity(String path, Object request, Class<T> responseType, Map<String, ?> uriVariables) throws RestClientException {
        return restTemplate.postForEntity(buildUrl(path), request, responseType, uriVariables);
    }

    public void put(String path, Object request, Object... uriVariables) throws RestClientException {
        restTemplate.put(buildUrl(path), request, uriVariables);
    }

    public void put(String path, Object request, Map<String, ?> uriVariables) throws RestClientException {
        restTemplate.put(buildUrl(path), request, uriVariables);
    }

    public void delete(String path, Object... uriVariables) throws RestClientException {
        restTemplate.delete(buildUrl(path), uriVariables);
    }

    public void delete(String path, Map<String, ?> uriVariables) throws RestClientException {
        restTemplate.delete(buildUrl(path), uriVariables);
    }

    public <T> ResponseEntity<T> exchange(String path, HttpMethod method, HttpEntity<?> requestEntity, Class<T> responseType,
                                          Object... uriVariables) throws RestClientException {
        // The only form that lets the caller choose the HTTP method and set headers; requestEntity
        // may be null for a request without a body.
        return restTemplate.exchange(buildUrl(path), method, requestEntity, responseType, uriVariables);
    }

    public <T> ResponseEntity<T> exchange(String path, HttpMethod method, HttpEntity<?> requestEntity, Class<T> responseType,
                                          Map<String, ?> uriVariables) throws RestClientException {
        return restTemplate.exchange(buildUrl(path), method, requestEntity, responseType, uriVariables);
    }
}
