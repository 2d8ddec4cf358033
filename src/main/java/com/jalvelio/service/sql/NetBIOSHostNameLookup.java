/*
 * Interface with a single method that returns a host name as a string.
 */
package com.jalvelio.service.sql;

public interface NetBIOSHostNameLookup {

    String getHostName();

}
