/*
 * Every method does nothing: connect and disconnect return 0, login and revert have empty bodies,
 * and getProcessOwnerName returns null.
 */
package com.jalvelio.network;

import com.jalvelio.common.NetworkService;

public class LinuxNetworkService implements NetworkService {

    public int connectToNetwork(String networkPath, String username, String password) { return 0; }

    public int disconnectFromNetwork(String networkPath) { return 0; }

    public void login() { }

    public void revert() { }

    public String getProcessOwnerName() { return null; }

}
