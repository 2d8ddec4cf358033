/*
 * Checked exception without a message, declared by VolumeInformation getters.
 */
package com.jalvelio.disk.win32;

class VolumeNotReadyException extends Exception {
}
