/*
 * Stores a WebServerAddress as JSON in the file given by the location and reads it back. The path
 * is fetched again on every call, so a location that changes is honoured. A missing file on read
 * is reported as an empty Optional rather than an error.
 */
package com.jalvelio.shared.web;

import com.jalvelio.common.file.FileService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

public class WebServerAddressPersistence {

    private final ObjectMapper objectMapper;
    private final FileService fileService;
    private final WebServerAddressLocation location;

    public WebServerAddressPersistence(ObjectMapper objectMapper, FileService fileService, WebServerAddressLocation location) {
        this.objectMapper = objectMapper;
        this.fileService = fileService;
        this.location = location;
    }

    public void write(WebServerAddress address) throws IOException {
        final var path = location.getPath();
        try {
            final var jsonBytes = objectMapper.writeValueAsBytes(address);
            // CREATE with TRUNCATE_EXISTING makes each write replace the previous content in full.
            fileService.write(path, jsonBytes, new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING});
        } catch (Exception ex) {
            // Any failure, from serializing or writing, is rethrown as an IOException that names
            // the path.
            throw new IOException("Error writing " + path, ex);
        }
    }

    public Optional<WebServerAddress> read() throws IOException {
        final var path = location.getPath();
        try {
            final var jsonBytes = fileService.readAllBytes(path);
            return Optional.of(objectMapper.readerFor(WebServerAddress.class).readValue(jsonBytes));
        } catch (FileNotFoundException | NoSuchFileException ex) {
            return Optional.empty();
        }
    }
}
