package com.jalvelio.shared.progress;

/**
 * One measurement for {@link ProgressTracker}: the position a process had reached at a point in
 * time (milliseconds since the epoch).
 */
class ProgressRecording {

	/**
	 * Both fields are final: the tracker never changes a recording, it only replaces it in its
	 * buffer.
	 */
	private final long time;
	private final long position;

	ProgressRecording(long time, long position) {
		this.time = time;
		this.position = position;
	}

	long getTime() {
		return time;
	}

	long getPosition() {
		return position;
	}

	@Override
	public String toString() {
		return "ProgressRecording{time=" + time + ", position=" + position + "}";
	}
}
