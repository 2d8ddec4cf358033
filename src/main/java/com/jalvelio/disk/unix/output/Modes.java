/*
 * Default owner read-write mode (octal 0600) for device and fifo nodes.
 */
package com.jalvelio.disk.unix.output;

class Modes {
    static final int RW_______ = 0600;
    
    private Modes() {}
}
