/*
 * Interface with no members, so any class may implement it.
 */
package com.jalvelio.cloud;

public interface Analysis {
}
