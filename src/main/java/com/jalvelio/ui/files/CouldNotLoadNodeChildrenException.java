/*
 * Unchecked exception carrying no message, cause or extra state.
 */
package com.jalvelio.ui.files;

class CouldNotLoadNodeChildrenException extends RuntimeException {
}
