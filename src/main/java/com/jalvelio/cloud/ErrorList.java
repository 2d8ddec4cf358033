package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The body of a storage platform error response: one or more errors, each with a platform code
 * (see {@link StoragePlatformError}) and a message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorList {

    /**
     * The JSON key is "Errors" with a capital E; unknown keys are ignored.
     */
    @JsonProperty("Errors")
    private List<Error> errors = new ArrayList<>();

    public ErrorList() {
    }

    /**
     * The argument is copied, so later changes to the caller's list do not show here.
     */
    public ErrorList(List<Error> errors) {
        this.errors = new ArrayList<>(errors);
    }

    /**
     * @return the errors in the order the server sent them; never null.
     */
    public List<Error> getErrors() {
        // The field can be null when the JSON holds "Errors": null, hence the guard; the returned
        // view is read-only.
        return errors == null ? Collections.emptyList() : Collections.unmodifiableList(errors);
    }

    @Override
    public String toString() {
        return "ErrorList" + getErrors();
    }

    /**
     * One error of the list.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Error {

        @JsonProperty(value = "Code", required = true)
        private int code;

        @JsonProperty("Message")
        private String message;

        public Error() {
        }

        public Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            // Example: code 5 with message "x" gives "[5] x".
            return "[" + code + "] " + message;
        }
    }
}
