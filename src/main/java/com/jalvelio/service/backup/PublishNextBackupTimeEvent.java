package com.jalvelio.service.backup;

/**
 * Signals that the next backup time should be published to the online storage platform.
 *
 */
public class PublishNextBackupTimeEvent {
}
