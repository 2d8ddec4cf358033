/*
 * Contract for connecting to and disconnecting from a network path, both returning int codes, plus
 * login, revert and a process owner lookup.
 */
package com.jalvelio.common;

public interface NetworkService {

    int connectToNetwork(String networkPath, String username, String password);

    int disconnectFromNetwork(String networkPath);

    void revert();

    void login();

    String getProcessOwnerName();
}
