/*
 * Locates, starts and probes the data store agent process. startDataStoreAgent deletes the old
 * address file and launches the program with the config, data and log folders. It then polls every
 * 100 ms until isDataStoreRunning sees an agent answer, the process exits, or 30 seconds pass.
 * isDataStoreRunning and getDataStoreAgentClient build a fresh client from the address file on
 * each call. The started Process is kept so that stop, run when the bean is destroyed, can end it;
 * start and stop synchronise on the instance.
 */
package com.jalvelio.service.insight.index;

import com.jalvelio.cloud.ConnectionService;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PreDestroy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Starts the data store agent, the helper program installed in the run folder of its
 * configuration, and finds it again through the address it writes to the config folder. The data
 * store is enabled where that program is installed; an agent started here stops with the service.
 */
@Service
public class DataStoreAgentServiceImpl implements DataStoreAgentService, DataStoreAgentManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(DataStoreAgentServiceImpl.class);
  /**
   * Name of the agent's executable in the run folder; it also names the output reader thread.
   */
  static final String PROGRAM = "datastoreagent";
  private static final long START_TIMEOUT_MILLIS = 30000;

  private final DataStoreIndexConfigurationFactory configurationFactory;
  private final DataStoreIndexServerAddressPersistence addressPersistence;
  private final DataStoreIndexServerAddressLocation addressLocation;
  private final ConnectionService connectionService;
  private final ObjectMapper objectMapper;
  /**
   * Last agent started by this service. It is null until then and is not cleared when the agent
   * exits.
   */
  private Process process;

  @Autowired
  public DataStoreAgentServiceImpl(DataStoreIndexConfigurationFactory configurationFactory,
      DataStoreIndexServerAddressPersistence addressPersistence,
      DataStoreIndexServerAddressLocation addressLocation,
      ConnectionService connectionService, ObjectMapper objectMapper) {
    this.configurationFactory = configurationFactory;
    this.addressPersistence = addressPersistence;
    this.addressLocation = addressLocation;
    this.connectionService = connectionService;
    this.objectMapper = objectMapper;
  }

  @Override
  public boolean isEnabled() {
    return Files.isExecutable(program(configurationFactory.get()));
  }

  @Override
  public synchronized void startDataStoreAgent(Consumer<String> callMeIfBindingFailed) throws IOException {
    // An agent that already answers is reused, wherever it was started, and process is left as it
    // was.
    if (isDataStoreRunning()) {
      return;
    }
    DataStoreIndexConfiguration configuration = configurationFactory.get();
    // createDirectories does nothing for folders that already exist.
    Files.createDirectories(configuration.getIndexDirectory());
    Files.createDirectories(configuration.getLogDirectory());
    // An address left by an agent that has gone must not be taken for the new one's.
    Files.deleteIfExists(addressLocation.getPath());
    ProcessBuilder builder = new ProcessBuilder(program(configuration).toString(),
        "--config", configuration.getConfigDirectory().toString(),
        "--data", configuration.getDataDirectory().toString(),
        "--logs", configuration.getLogDirectory().toString())
        .directory(configuration.getRunDirectory().toFile())
        .redirectErrorStream(true);
    // The agent runs on the JRE folder that the configuration names.
    builder.environment().put("JAVA_HOME", configuration.getJreDirectory().toString());
    LOGGER.info("Starting the data store agent {}", builder.command());
    process = builder.start();
    // The list gathers the agent's start-up lines for the failure callback. Setting the reference
    // to null makes the reader thread stop gathering, though it keeps logging every line.
    AtomicReference<List<String>> startOutput =
        new AtomicReference<>(Collections.synchronizedList(new ArrayList<>()));
    Thread reader = readOutput(process, startOutput);
    long deadline = System.currentTimeMillis() + START_TIMEOUT_MILLIS;
    while (!isDataStoreRunning()) {
      if (!process.isAlive()) {
        // The agent says on its output why it could not start (its address is taken).
        try {
          // Joining lets the reader drain all output of the ended process, so every line is
          // collected before the list is taken.
          reader.join();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        // getAndSet takes the list and stops further collection in one step. Each collected line
        // is then handed to the callback in order.
        startOutput.getAndSet(null).forEach(callMeIfBindingFailed);
        throw new IOException("The data store agent ended with exit code " + process.exitValue());
      }
      if (System.currentTimeMillis() > deadline) {
        // A process that neither answers nor exits by the deadline is asked to end, so it is not
        // left running.
        process.destroy();
        throw new IOException("The data store agent did not answer within " + START_TIMEOUT_MILLIS + " ms");
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // The interrupt flag is restored for the caller. Collection stops because nothing will
        // read the lines.
        Thread.currentThread().interrupt();
        startOutput.set(null);
        throw new IOException("Interrupted while the data store agent starts", e);
      }
    }
    // Once the agent answers, its output is only logged from here on.
    startOutput.set(null);
  }

  private static Thread readOutput(Process process, AtomicReference<List<String>> lines) {
    Thread reader = new Thread(() -> {
      try (BufferedReader output = new BufferedReader(
          new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = output.readLine()) != null) {
          LOGGER.info("Data store agent: {}", line);
          List<String> collecting = lines.get();
          if (collecting != null) {
            collecting.add(line);
          }
        }
      } catch (IOException e) {
        LOGGER.debug("The data store agent's output could not be read", e);
      }
    }, PROGRAM + "-output");
    // A daemon thread never keeps the JVM from exiting. The loop ends by itself when the agent's
    // output closes.
    reader.setDaemon(true);
    reader.start();
    return reader;
  }

  /**
   * Running when the address file names an agent that answers.
   */
  @Override
  public boolean isDataStoreRunning() {
    return getDataStoreAgentClient().map(client -> {
      try {
        // Any status other than 200, a timeout after 5 seconds or a refused connection counts as
        // not running, so an address file left by a dead agent reads as no agent.
        return client.GET("/search/versions").timeout(5, TimeUnit.SECONDS).send().getStatus() == HttpStatus.OK_200;
      } catch (Exception e) {
        LOGGER.debug("No data store agent at {}", client.getBaseUri(), e);
        return false;
      }
    }).orElse(false);
  }

  @Override
  public Optional<DataStoreAgentClient> getDataStoreAgentClient() {
    try {
      // An empty address gives an empty client. A read error is logged and treated the same way.
      return addressPersistence.read().map(address -> new DataStoreAgentClient(
          new DataStoreAgentEndPointImpl(address.getHost(), address.getPort()), connectionService, objectMapper));
    } catch (IOException e) {
      LOGGER.warn("The data store agent's address could not be read", e);
      return Optional.empty();
    }
  }

  @PreDestroy
  synchronized void stop() {
    // Only an agent started here and still alive is ended; one found already running is left
    // alone.
    if (process != null && process.isAlive()) {
      LOGGER.info("Stopping the data store agent");
      process.destroy();
    }
  }

  private static Path program(DataStoreIndexConfiguration configuration) {
    return configuration.getRunDirectory().resolve(PROGRAM);
  }
}
