package com.jalvelio.service.web;

import com.jalvelio.service.locations.InvalidPathException;

import java.io.IOException;
import java.util.function.Supplier;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * The routes of a model that names a folder (local copy, snapshot export and import), under the
 * subclass's path: GET reads it, PUT checks and stores it, POST validate only checks it and answers
 * 204. A folder that cannot be used is refused with 400 (see RouteErrorAdvice).
 */
public abstract class FolderModelController<M> {

    /**
     * A validator of its own, so a refusal can be thrown as the checked InvalidPathException.
     */
    interface Validator<M> {
        void validate(M model) throws InvalidPathException;
    }

    interface Store<M> {
        void store(M model) throws IOException;
    }

    private final Supplier<M> reader;
    private final Validator<M> validator;
    private final Store<M> store;

    /**
     * Package-private, so only controllers in this package can provide the reader, validator and
     * store.
     */
    FolderModelController(Supplier<M> reader, Validator<M> validator, Store<M> store) {
        this.reader = reader;
        this.validator = validator;
        this.store = store;
    }

    @GetMapping
    public M getModel() {
        return reader.get();
    }

    @PutMapping
    public void putModel(@RequestBody M model) throws InvalidPathException, IOException {
        // Validation comes before the store, so a refused folder is never written.
        validator.validate(model);
        store.store(model);
    }

    @PostMapping("validate")
    public ResponseEntity<String> validate(@RequestBody M model) throws InvalidPathException {
        validator.validate(model);
        // 204 with no body; a refusal leaves as InvalidPathException instead.
        return ResponseEntity.noContent().build();
    }
}
