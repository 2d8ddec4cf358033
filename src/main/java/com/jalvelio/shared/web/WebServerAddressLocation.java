/*
 * Supplies the path of the file where a web server's address is stored, with the usual file name
 * kept as a constant.
 */
package com.jalvelio.shared.web;

import java.nio.file.Path;

public interface WebServerAddressLocation {
    String WEB_SERVER_ADDRESS_FILE = "webserver.json";

    Path getPath();
}
