/*
 * Two-valued status marking an SQL database as online or offline.
 */
package com.jalvelio.dto;

public enum SqlDatabaseStatus {
    ONLINE, OFFLINE
}
