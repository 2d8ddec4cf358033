package com.jalvelio.dto.instantdata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * DTO model for launching the Instant Data Exe
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class InstantDataLaunchModel {

    //--- fields

    private final String exe;
    private final List<String> params;

    //--- constructors

    /**
     * Constructor.
     * @param exe the exe
     * @param params the params
     */
    @JsonCreator
    public InstantDataLaunchModel(
            @JsonProperty(value = "exe", required = true) String exe,
            @JsonProperty("params") List<String> params
    ) {
        this.exe = exe;
        // A missing or null "params" becomes an empty list, so getParams never returns null. With
        // NON_EMPTY, an empty list is left out of the JSON again on the way out.
        this.params = params == null ? Collections.emptyList() : params;
    }

    public String getExe() {
        return exe;
    }

    public List<String> getParams() {
        return params;
    }
}
