/*
 * Reports the outcome of a mutation command: the action it answered and a list of failures. Each
 * failure pairs the original MutationCommand.Entry with a message. A null list from the creator
 * becomes an immutable empty one, so a result with no failures has an empty error list rather than
 * null.
 */
package com.jalvelio.dto.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class MutationCommandResult {
  private final String action;
  private final List<Entry> errors;

  /**
   * Deserialization reads the error list from the JSON property named entries, not errors.
   */
  @JsonCreator
  public MutationCommandResult(@JsonProperty("action") String action,
                               @JsonProperty("entries") List<Entry> errors) {
    this.action = action;
    this.errors = errors == null ? Collections.emptyList() : errors;
  }

  public String getAction() {
    return action;
  }

  public List<Entry> getErrors() {
    return errors;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public static class Entry {
    private final MutationCommand.Entry entry;
    private final String message;

    @JsonCreator
    public Entry(@JsonProperty("entry") MutationCommand.Entry entry,
                 @JsonProperty("message") String message) {
      this.entry = entry;
      this.message = message;
    }

    public MutationCommand.Entry getEntry() {
      return entry;
    }

    public String getMessage() {
      return message;
    }
  }
}
