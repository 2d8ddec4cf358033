package com.jalvelio.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jetty.client.Request;

/**
 * Client used to access primary storage servers.
 */
public class StorageServerClient extends StoragePlatformClient {

    public StorageServerClient(
            ClientUserAgent userAgent,
            StoragePlatformEndPoint storagePlatformEndPoint,
            ConnectionService connectionService,
            ObjectMapper jsonMapper) {
        super(userAgent, storagePlatformEndPoint, connectionService, jsonMapper);
    }

    /**
     * Encodes account properties to a JSON object for a PATCH. A present value is written as is;
     * an empty one is written as {@code null}, which clears the property on the server. The
     * order of the map is kept.
     *
     * @param properties the properties by name
     * @return a new Request.Content of type application/json
     * @throws IOException if a value cannot be encoded
     */
    public Request.Content formatEntity(Map<String, Optional<Object>> properties)
            throws IOException {
        Map<String, Object> values = new LinkedHashMap<>();
        properties.forEach((name, value) -> values.put(name, value.orElse(null)));
        return formatJsonEntity(values);
    }

}
