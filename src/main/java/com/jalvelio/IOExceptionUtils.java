/*
 * Turns an IOException into a short reason string for messages shown to the user.
 */
package com.jalvelio;

import com.jalvelio.common.StringResource;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;

public class IOExceptionUtils {

    private IOExceptionUtils() {
    }

    /**
     * Access denial is tested first because AccessDeniedException is a FileSystemException
     * subclass; other file system errors give their own reason, which may be null, and anything
     * else gives its message.
     */
    public static String getReason(StringResource strRes, IOException ex) {
        if(ex instanceof AccessDeniedException) {
            return strRes.format("access.denied");
        }

        if(ex instanceof FileSystemException) {
            return ((FileSystemException) ex).getReason();
        }

        return ex.getMessage();
    }
}
