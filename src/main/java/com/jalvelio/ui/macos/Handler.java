/*
 * Declares an empty public class with no fields or methods.
 */
package com.jalvelio.ui.macos;

public class Handler {
}
