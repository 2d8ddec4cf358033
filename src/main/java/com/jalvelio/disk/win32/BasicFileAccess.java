/*
 * Four access modes form a small state machine: attributes only or data, each with or without
 * system security. withData and withSystemSecurity only move upward, and a mode that already has
 * the capability returns itself. Applying both methods to ReadAttributes, in either order, ends at
 * ReadDataWithSystemSecurity.
 */
package com.jalvelio.disk.win32;

enum BasicFileAccess implements FileAccess {
    ReadAttributes{
        @Override
        public int getDesiredAccess() {
            return READ_ATTRIBUTES;
        }

        @Override
        public boolean isSystemSecurityDesired() {
            return false;
        }

        @Override
        public FileAccess withData() {
            return ReadData;
        }

        @Override
        public FileAccess withSystemSecurity() {
            return ReadAttributesWithSystemSecurity;
        }
    },
    ReadData{
        @Override
        public int getDesiredAccess() {
            return READ_DATA;
        }

        @Override
        public boolean isSystemSecurityDesired() {
            return false;
        }

        @Override
        public FileAccess withData() {
            return this;
        }

        @Override
        public FileAccess withSystemSecurity() {
            return ReadDataWithSystemSecurity;
        }
    },
    ReadAttributesWithSystemSecurity{
        @Override
        public int getDesiredAccess() {
            return READ_ATTRIBUTES_WITH_SACL;
        }

        @Override
        public boolean isSystemSecurityDesired() {
            return true;
        }

        @Override
        public FileAccess withData() {
            return ReadDataWithSystemSecurity;
        }

        @Override
        public FileAccess withSystemSecurity() {
            return this;
        }
    },
    /**
     * This is the top mode: both upgrade methods return this, so repeated upgrades change nothing.
     */
    ReadDataWithSystemSecurity{
        @Override
        public int getDesiredAccess() {
            return READ_DATA_WITH_SACL;
        }

        @Override
        public boolean isSystemSecurityDesired() {
            return true;
        }

        @Override
        public FileAccess withData() {
            return this;
        }

        @Override
        public FileAccess withSystemSecurity() {
            return this;
        }
    };

    /**
     * Base mask for attribute-only reads. The data masks OR in the low bit and the security masks
     * OR in 0x01000000, so each combined mask contains every bit of the masks below it.
     */
    private static int READ_ATTRIBUTES = 0x00120088;
    private static int READ_ATTRIBUTES_WITH_SACL = READ_ATTRIBUTES | 0x01000000;
    private static int READ_DATA = READ_ATTRIBUTES | 1;
    private static int READ_DATA_WITH_SACL = READ_DATA | 0x01000000;
}
