/*
 * Jackson request object for a speed test against a host. Optional login fields and a duration
 * travel under capitalized JSON names, and the duration falls back to a default when it is absent.
 */
package com.jalvelio.dto.speed;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * NON_NULL drops absent host, port or credentials from the output; duration is never null after
 * construction, so it is always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpeedTestRequest {

    /**
     * The capitalized names are used both for reading and for writing, so lowercase keys in
     * incoming JSON are not matched.
     */
    @JsonProperty("HostName")
    private final String hostName;

    @JsonProperty("Port")
    private final Integer port;

    @JsonProperty("UserName")
    private final String userName;

    @JsonProperty("Password")
    private final String password;

    @JsonProperty("Duration")
    private final Integer duration;

    @JsonCreator
    public SpeedTestRequest(
        @JsonProperty("HostName") String hostName,
        @JsonProperty("Port") Integer port,
        @JsonProperty("UserName") String userName,
        @JsonProperty("Password") String password,
        @JsonProperty("Duration") Integer duration
    ) {
        this.hostName = hostName;
        this.port = port;
        this.userName = userName;
        this.password = password;
        // A missing duration defaults to 20, so a request without a Duration key reads back 20
        // from getDuration.
        this.duration = duration == null ? 20 : duration;
    }

    public String getHostName() {
        return hostName;
    }

    public Integer getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * True only when both user name and password are present. A user name without a password
     * counts as no credentials, and empty strings still count as present.
     */
    public boolean hasCredentials() {
        return userName != null && password != null;
    }

    public Integer getDuration() {
        return duration;
    }
}
