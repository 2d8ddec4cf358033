/*
 * Each route gets the Capita feature service lazily through an ObjectProvider and runs its work
 * inside withFeature, which answers 404 when no such bean exists, so the controller can start
 * without one. Most service calls answer with a map from step to Response, and the helpers turn
 * that map into an HTTP answer. payload picks one step's payload or answers 422, failed checks a
 * single step, and testServer maps the outcome to a fixed CapitaServerResponse value. Only
 * setModule and testServer look at every step.
 */
package com.jalvelio.service.web;

import com.jalvelio.capita.CapitaDuplicateServerNameException;
import com.jalvelio.capita.CapitaWhitespacePasswordException;
import com.jalvelio.capita.InvalidCapitaModelConfigurationException;
import com.jalvelio.capita.services.CapitaFeatureService;
import com.jalvelio.common.request.Response;
import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaDatabaseRequestServerModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaServerResponse;
import com.jalvelio.dto.capita.CapitaTask;
import com.jalvelio.dto.capita.CapitaTransferModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaVerifyServerModel;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The Capita modules (SIMS, FMS, Discover) for the UI's Capita tabs. The feature service exists only
 * where it can run (Windows); elsewhere every route answers 404. The service builds each module's
 * model with the account's licence, so an unlicensed account gets an unlicensed model.
 */
@RestController
public class CapitaController {

    private static final Logger LOGGER = LoggerFactory.getLogger(CapitaController.class);

    /**
     * An ObjectProvider rather than the bean itself, so a missing bean is noticed on each request
     * and not at start.
     */
    private final ObjectProvider<CapitaFeatureService> capitaFeature;

    @Autowired
    public CapitaController(ObjectProvider<CapitaFeatureService> capitaFeature) {
        this.capitaFeature = capitaFeature;
    }

    /**
     * Works like a Function but may throw IOException, which withFeature passes on to the caller.
     */
    private interface CapitaCall<T> {
        T call(CapitaFeatureService service) throws IOException;
    }

    private <T> ResponseEntity<T> withFeature(CapitaCall<ResponseEntity<T>> call) throws IOException {
        // getIfAvailable gives null when there is no bean, and the call is then skipped.
        CapitaFeatureService service = capitaFeature.getIfAvailable();
        return service == null ? ResponseEntity.notFound().build() : call.call(service);
    }

    @GetMapping("capita/modules/{module}")
    public ResponseEntity<CapitaTransferModel> getModule(@PathVariable("module") CapitaModule module) throws IOException {
        // The transfer model is the payload of the TRANSFER_MODEL step, cast to its type; a
        // missing step answers 422.
        return withFeature(service -> payload(service.getTransferModel(module), CapitaTask.TRANSFER_MODEL,
                CapitaTransferModel.class::cast));
    }

    /**
     * Answers each step's outcome; 200 only when every step succeeded, which is what the UI counts
     * as saved.
     */
    @PostMapping("capita/modules/{module}")
    public ResponseEntity<Map<CapitaTask, Response>> setModule(@PathVariable("module") CapitaModule module,
            @RequestBody CapitaUserModuleModel model) throws IOException {
        return withFeature(service -> {
            Map<CapitaTask, Response> tasks = service.setModule(module, model);
            // allMatch is true on an empty map, so a service that returns no steps counts as
            // saved.
            boolean saved = tasks.values().stream().allMatch(Response::isSuccessful);
            // The 422 answer still carries the map, so the client can see which steps failed.
            return ResponseEntity.status(saved ? HttpStatus.OK : HttpStatus.UNPROCESSABLE_ENTITY).body(tasks);
        });
    }

    @DeleteMapping("capita")
    public ResponseEntity<Void> remove() throws IOException {
        return withFeature(service -> {
            // Answers 204 once removeModel returns; an IOException from it propagates.
            service.removeModel();
            return ResponseEntity.noContent().build();
        });
    }

    @PostMapping("capita/server/test")
    public ResponseEntity<CapitaServerResponse> testServer(@RequestBody CapitaVerifyServerModel server)
            throws IOException {
        // The status is always 200 when the feature exists; the outcome is carried in the body,
        // not in the status.
        return withFeature(service -> ResponseEntity.ok(testServer(service, server)));
    }

    private static CapitaServerResponse testServer(CapitaFeatureService service, CapitaVerifyServerModel server) {
        Map<CapitaTask, Response> tasks;
        // Three known exceptions each map to their own response value and are logged by message
        // only; any other runtime exception leaves the method.
        try {
            tasks = service.checkServerConnection(server);
        } catch (CapitaDuplicateServerNameException e) {
            LOGGER.warn("capita server test: {}", e.getMessage());
            return CapitaServerResponse.DUPLICATE_SERVER;
        } catch (CapitaWhitespacePasswordException e) {
            LOGGER.warn("capita server test: {}", e.getMessage());
            return CapitaServerResponse.WHITESPACE_PASSWORD;
        } catch (InvalidCapitaModelConfigurationException e) {
            LOGGER.warn("capita server test: {}", e.getMessage());
            return CapitaServerResponse.UNPROCESSABLE_ENTITY;
        }
        // The checks run in a fixed order: the dump path comes first, so a run where both the dump
        // path check and the connection failed reports INVALID_DUMP_PATH.
        if (failed(tasks, CapitaTask.DUMP_LOCATION_VALIDATION)) {
            return CapitaServerResponse.INVALID_DUMP_PATH;
        }
        // No connection step means no credentials could be had for the server.
        if (failed(tasks, CapitaTask.AUTHENTICATION) || !tasks.containsKey(CapitaTask.SQL_CONNECTION)
                || failed(tasks, CapitaTask.SQL_CONNECTION)) {
            return CapitaServerResponse.CONNECTION_ERROR;
        }
        // Reached only when the dump path, authentication and SQL connection steps did not fail
        // (the dump path and authentication steps may be absent). Example: SQL_CONNECTION
        // succeeded but one other step failed, so the answer is ERROR.
        return tasks.values().stream().allMatch(Response::isSuccessful) ? CapitaServerResponse.OK
                : CapitaServerResponse.ERROR;
    }

    /**
     * The server's databases, with the custom ones the user added; a server that lists none answers
     * only those.
     */
    @PostMapping("capita/server/databases")
    public ResponseEntity<Collection<CapitaBaseDatabaseModel>> getDatabases(@RequestBody CapitaVerifyServerModel server)
            throws IOException {
        // The request is built outside withFeature from four fields of the body, so it is built
        // even when the service is missing.
        CapitaDatabaseRequestServerModel request = new CapitaDatabaseRequestServerModel(server.getId(),
                server.getCapitaModule(), server.getServer(), server.getAuthenticationModel());
        // The DATABASE_RETRIEVAL payload is cast to a collection and then, unchecked, to the model
        // type; its elements are not checked here.
        return withFeature(service -> payload(service.getDatabases(request), CapitaTask.DATABASE_RETRIEVAL,
                databases -> castDatabases((Collection<?>) databases)));
    }

    @SuppressWarnings("unchecked")
    private static Collection<CapitaBaseDatabaseModel> castDatabases(Collection<?> databases) {
        return (Collection<CapitaBaseDatabaseModel>) databases;
    }

    private static boolean failed(Map<CapitaTask, Response> tasks, CapitaTask task) {
        // A step missing from the map counts as not failed, so callers check its presence
        // separately, as testServer does for SQL_CONNECTION.
        return Optional.ofNullable(tasks.get(task)).map(response -> !response.isSuccessful()).orElse(false);
    }

    /**
     * The payload of the step, or 422 with the failed steps logged when the step is missing because
     * an earlier one failed.
     */
    private static <T> ResponseEntity<T> payload(Map<CapitaTask, Response> tasks, CapitaTask task,
            Function<Object, T> cast) {
        Response response = tasks.get(task);
        // A null response means the step is absent from the map; the whole map is logged to show
        // which steps did run.
        if (response == null) {
            LOGGER.warn("capita {} not reached: {}", task, tasks);
            return ResponseEntity.unprocessableEntity().build();
        }
        // getPayload returns a plain Object, and the cast function gives it the route's type.
        return ResponseEntity.ok(cast.apply(response.getPayload()));
    }
}
