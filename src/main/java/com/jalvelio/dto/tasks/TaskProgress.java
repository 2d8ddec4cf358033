/*
 * A progress measure with minimum, maximum, current position and a message, all required by
 * Jackson, used as a plain mutable bean with value equality.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TaskProgress {
	@JsonProperty(required = true)
	private long minimum;
	@JsonProperty(required = true)
	private long maximum;
	@JsonProperty(required = true)
	private long position;
	/**
	 * Starts as an empty string, so equals and hashCode work on a fresh instance; setting it to
	 * null makes them throw NullPointerException.
	 */
	@JsonProperty(required = true)
	private String message = "";
	
	public long getMinimum() {
		return minimum;
	}
	public void setMinimum(long value) {
		this.minimum = value;
	}
	public long getMaximum() {
		return maximum;
	}
	public void setMaximum(long value) {
		this.maximum = value;
	}
	public long getPosition() {
		return position;
	}
	public void setPosition(long value) {
		this.position = value;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String value) {
		this.message = value;
	}
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		
		TaskProgress that = (TaskProgress) o;
		
		if (minimum != that.minimum) {
			return false;
		}
		if (maximum != that.maximum) {
			return false;
		}
		if (position != that.position) {
			return false;
		}
		return message.equals(that.message);
	}
	@Override
	public int hashCode() {
		// Each long is folded to an int by XORing its halves, then combined with the 31
		// multiplier. Values below 2^32, such as 0, 100 or 40, pass through the fold unchanged
		// before mixing.
		int result = (int) (minimum ^ (minimum >>> 32));
		result = 31 * result + (int) (maximum ^ (maximum >>> 32));
		result = 31 * result + (int) (position ^ (position >>> 32));
		result = 31 * result + message.hashCode();
		return result;
	}
}
