/*
 * Holds one reported issue as a level, a key and a list of string arguments, with value equality
 * over all three. The argument list has no setter; getArgs creates it on first call, so callers
 * and binding code fill the returned list.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Issue {
	@SuppressWarnings("unused")
	private List<String> args;

	@JsonProperty(required = true)
	private Level level;

	@JsonProperty(required = true)
	private String key;

	public List<String> getArgs() {
		if ( args == null ) {
			args = new ArrayList<>();
		}
		return args;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel( Level value ) {
		this.level = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey( String value ) {
		this.key = value;
	}

	@Override
	public boolean equals( Object o ) {
		if ( this == o ) return true;
		if ( o == null || getClass() != o.getClass() ) return false;

		Issue issue = (Issue)o;

		// Going through getArgs turns a null list on either side into an empty one first, so an
		// unset list equals an empty one; level is compared by reference and key with equals, so
		// this object's key must be set.
		if ( !getArgs().equals( issue.getArgs() ) ) return false;
		if ( getLevel() != issue.getLevel() ) return false;
		return getKey().equals( issue.getKey() );

	}

	@Override
	public int hashCode() {
		// Starts from the list hash, which is 1 for an empty list, then folds in level and key
		// with the factor 31.
		int result = getArgs().hashCode();
		result = 31*result + getLevel().hashCode();
		result = 31*result + getKey().hashCode();
		return result;
	}
}
