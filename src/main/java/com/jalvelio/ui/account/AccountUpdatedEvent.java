package com.jalvelio.ui.account;

/**
 * Marker event with no payload.
 */
public class AccountUpdatedEvent 
{
    /** Account infos have been updated and should be shown */ 
}
