/*
 * Wraps a non-null payload in one of two outcomes; each nested subclass fixes isSuccessful and
 * routes accept to its own Visitor overload, and Jackson writes the payload and the successful
 * flag.
 */
package com.jalvelio.common.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Outcome of one step of a request: a {@link Success} or a {@link Failure}, each carrying a
 * payload for the caller (a message, or the data the step produced).
 */
public abstract class Response {

    /**
     * Double dispatch over the two outcomes.
     */
    public interface Visitor {
        void visit(Success success);

        void visit(Failure failure);
    }

    private final Object payload;

    /**
     * Being private, only the nested Success and Failure can extend this class; a null payload
     * throws NullPointerException.
     */
    private Response(Object payload) {
        this.payload = Preconditions.checkNotNull(payload, "payload");
    }

    @JsonProperty("payload")
    public Object getPayload() {
        return payload;
    }

    @JsonProperty("successful")
    public abstract boolean isSuccessful();

    public abstract void accept(Visitor visitor);

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes keeps a Success and a Failure with equal payloads unequal.
        if (o == null || getClass() != o.getClass()) return false;
        return payload.equals(((Response) o).payload);
    }

    @Override
    public int hashCode() {
        // The class is hashed with the payload to stay consistent with equals.
        return Objects.hash(getClass(), payload);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + payload + "}";
    }

    public static final class Success extends Response {

        public Success(Object payload) {
            super(payload);
        }

        @Override
        public boolean isSuccessful() {
            return true;
        }

        @Override
        public void accept(Visitor visitor) {
            // Here this has the static type Success, so overload resolution picks visit(Success);
            // Failure does the same for visit(Failure).
            visitor.visit(this);
        }
    }

    public static final class Failure extends Response {

        public Failure(Object payload) {
            super(payload);
        }

        @Override
        public boolean isSuccessful() {
            return false;
        }

        @Override
        public void accept(Visitor visitor) {
            visitor.visit(this);
        }
    }
}
