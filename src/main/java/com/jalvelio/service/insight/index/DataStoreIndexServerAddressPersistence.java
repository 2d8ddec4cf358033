/*
 * Loads the agent server address from the JSON file at the path given by
 * DataStoreIndexServerAddressLocation. It reads all bytes through FileService and binds them to
 * WebServerAddress with Jackson. It only reads, and a missing file gives an empty Optional.
 */
package com.jalvelio.service.insight.index;

import com.jalvelio.common.file.FileService;
import com.jalvelio.shared.web.WebServerAddress;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataStoreIndexServerAddressPersistence {

  private final ObjectMapper objectMapper;
  private final FileService fileService;
  private final DataStoreIndexServerAddressLocation location;

  @Autowired
  public DataStoreIndexServerAddressPersistence(
      ObjectMapper objectMapper,
      FileService fileService,
      DataStoreIndexServerAddressLocation location) {
    this.objectMapper = objectMapper;
    this.fileService = fileService;
    this.location = location;
  }

  public Optional<WebServerAddress> read() throws IOException {
    Path path = location.getPath();
    try {
      byte[] jsonBytes = fileService.readAllBytes(path);
      return Optional.of(objectMapper.readerFor(WebServerAddress.class).readValue(jsonBytes));
    } catch (FileNotFoundException | NoSuchFileException ex) {
      return Optional.empty();
    }
  }
}
