/*
 * Unchecked exception with no message, thrown when no web server address is stored.
 */
package com.jalvelio.ui;

class LocalRestEndPointNotFoundException extends RuntimeException {
}
