/*
 * Connection output for sending a request: byte writes plus string helpers. HttpRequestWriter ends
 * the request line and each header line with writeln, and uses writeln() alone for the blank line.
 */
package com.jalvelio.cloud.backuppayload.oio.httpclient.impl;

import java.io.IOException;

interface HttpOutputStream {

    void write(int b) throws IOException;
    void write(byte[] b) throws IOException;
    void write(byte[] b, int off, int len) throws IOException;
    void flush() throws IOException;
    void close() throws IOException;

    void write(String s) throws IOException;
    void writeln(String s) throws IOException;
    void writeln() throws IOException;

}
