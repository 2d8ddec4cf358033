/*
 * Holds a mutation request read from JSON: an action string plus a list of entries, each with a
 * type and a path of string segments. Null input collections are replaced with empty ones, so
 * callers can iterate without null checks. NON_EMPTY inclusion leaves empty lists and arrays out
 * of serialized output.
 */
package com.jalvelio.dto.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class MutationCommand {
  private final String action;
  private final List<Entry> entries;

  @JsonCreator
  public MutationCommand(@JsonProperty("action") String action,
                         @JsonProperty("entries") List<Entry> entries) {
    this.action = action;
    this.entries = entries == null ? Collections.emptyList() : entries;
  }

  public String getAction() {
    return action;
  }

  public List<Entry> getEntries() {
    return entries;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public static class Entry {
    private final String type;
    /**
     * The annotation suppresses SpotBugs reports about storing and returning an outside array;
     * getPath hands back this same array without copying it.
     */
    @SuppressFBWarnings(value = {"EI_EXPOSE_REP", "EI_EXPOSE_REP2"})
    private final String[] path;

    @JsonCreator
    public Entry(@JsonProperty("type") String type,
                 @JsonProperty("path") String[] path) {
      this.type = type;
      this.path = path == null ? new String[0] : path;
    }

    public String getType() {
      return type;
    }

    public String[] getPath() {
      return path;
    }
  }
}
