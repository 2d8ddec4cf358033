/*
 * Two snapshot kinds, INTERNAL and EXTERNAL, used by the transfer models.
 */
package com.jalvelio.dto.volsnaps.jfs2;

public enum Jfs2SnapshotType {
	INTERNAL, EXTERNAL
}
