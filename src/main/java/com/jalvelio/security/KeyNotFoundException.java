/*
 * Checked exception with no message, thrown when no key-table entry decrypts under the old key.
 */
package com.jalvelio.security;

public class KeyNotFoundException extends Exception {
}
