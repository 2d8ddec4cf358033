/*
 * Checked IOException that carries an unchecked InvalidPathException as its cause.
 */
package com.jalvelio.disk;

import java.io.IOException;
import java.nio.file.InvalidPathException;

public class InvalidPathIOException extends IOException {

    public InvalidPathIOException(InvalidPathException ex) {
        super(ex);
    }

}
