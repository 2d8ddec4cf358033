package com.jalvelio.shared.progress;

/**
 * Tracks progress values and provides a speed value.
 * 
 * This is an internal class and must only be used in such a way that
 * callers can ensure calls to <code>getSpeed()</code> and <code>record()</code>
 * are made on only one thread logically. Otherwise behaviour is not predictable.
 */
public class ProgressTracker {
	// number of milliseconds after which we consider the recording to be up to date only if the position hasn't changed
	private static final long FLAT_LINE_PERIOD = 2500;

	/**
	 * Circular buffer of <code>ProgressRecording</code> measurements.
	 */
	private final ProgressRecording[] recordings;
	/**
	 * Number of valid entries, from 0 to recordings.length.
	 */
	private int size;

	/**
	 * The index within <code>recordings</code> of first item.
	 */
	private int tailIndex = 0;

	/**
	 * Constructs an object with default parameters.
	 */
	public ProgressTracker() {
		// Holds 60 recordings. Once full it keeps about one per second, so it covers roughly the
		// last minute.
		recordings = new ProgressRecording[60];
		size = 0;
	}

	/**
	 * Resets the internal values to indicate there is no data.
	 */
	private void clear() {
		// The stored entries are left in place; with size 0 they are no longer read.
		tailIndex = 0;
		size = 0;
	}

	/**
	 * Returns a progress recording at the given index.
	 * 
	 * The node at index 0 is the newest item added.
	 *  
	 * @param index
	 * 		the index to retrieve the value for.
	 *
	 * @return The recording at the index.
	 */
	private ProgressRecording getRecordingRelativeToHead(int index) {
		if (index >= size)
			throw new IndexOutOfBoundsException("get");

		// Example with 60 slots, tailIndex 5 and size 60: index 0 maps to slot 4, the newest.
		return recordings[(tailIndex + size - 1 - index) % recordings.length];
	}

	/**
	 * Returns a progress recording at the given index.
	 * 
	 * The node at index 0 is the oldest item added.
	 *  
	 * @param index
	 * 		the index to retrieve the value for.
	 *
	 * @return The recording at the index.
	 */
	private ProgressRecording getRecordingRelativeToTail(int index) {
		if (index >= size)
			throw new IndexOutOfBoundsException("get");

		return recordings[(tailIndex + index) % recordings.length];
	}

	/**
	 * Returns the tail progress recording.
	 * 
	 * The tail is first item in this collection.
	 * 
	 */
	private ProgressRecording getTail() {
		return getRecordingRelativeToTail(0);
	}

	/**
	 * Returns the head progress recording.
	 * 
	 * The head is the last item added to this collection.
	 * 
	 */
	private ProgressRecording getHead() {
		return getRecordingRelativeToHead(0);
	}

	/**
	 * Returns the previous most recent item added.
	 */
	private ProgressRecording getPreviousHead() {
		return getRecordingRelativeToHead(1);
	}

	/**
	 * Sets the head progressrecording.
	 */
	private void setHead(ProgressRecording value) {
		// Overwrites the newest slot instead of adding, so the entry count stays the same.
		recordings[(tailIndex + size - 1) % recordings.length] = value;
	}

	/**
	 * Return true if the collection is full.
	 */
	private boolean isFull() {
		return size == recordings.length;
	}

	private void add(ProgressRecording item) {
		if (!isFull()) {
			// Writing at size is right only while tailIndex is 0, which holds until the buffer
			// first fills.
			recordings[size] = item;
			++size;
		}
		else {
			// Moving the tail forward frees the oldest slot, which becomes the new head.
			tailIndex = (tailIndex + 1) % recordings.length;
			setHead(item);
		}
	}

	/**
	 * Adds a measurement of how far the process has progressed. 
	 *
	 * @param progress
	 * 		a value that must always increase as the process progresses and is positively based.
	 */
	public synchronized void record(long progress) {
		final long currTime = System.currentTimeMillis();
		final ProgressRecording recording = new ProgressRecording(currTime, progress);

		if (!isValid(recording))
			return;

		// The 60 slots fill at whatever rate record is called; the 1-second spacing starts only
		// once they are full.
		if (!isFull()) {
			// fill circular buffer
			add(recording);
		}
		else {
			// record every second
			if (currTime - getPreviousHead().getTime() < 1000)
				setHead(recording);
			else
				add(recording);
		}
	}

	private boolean isValid(ProgressRecording value) {
		if (size == 0)
			return true;

		// ensure chronological order
		final ProgressRecording head = getHead();
		// Needs a strictly later time and a position that does not go back; other recordings are
		// dropped without error.
		return head.getTime() < value.getTime() && head.getPosition() <= value.getPosition();
	}

	/**
	 * Returns true if the position has not changed for at least <code>FLAT_LINE_PERIOD</code> milliseconds.
	 */
	private boolean isFlatLined() {
		// Scans from newest to oldest. Any change in position ends the scan, so only a constant
		// run of 2500 ms or more counts.
		final ProgressRecording head = getHead();
		for (int i = 1; i < size; i++) {
			ProgressRecording recording = getRecordingRelativeToHead(i);
			if (head.getPosition() != recording.getPosition())
				return false;
			if (head.getTime() - recording.getTime() >= FLAT_LINE_PERIOD)
				return true;
		}

		return false;
	}

	/**
	 * @param elapsed
	 * 		time elapsed between the oldest and the newest record
	 * 
	 * @return true if the algorithm can estimate speed at this point.
	 */
	private boolean isStable(long elapsed) {
		// Needs at least 1 s between the oldest and newest recordings.
		if (elapsed < 1000) // too early
			return false;

		// A span over 150000 ms (2500 x 60) is treated as too unreliable.
		if (elapsed > FLAT_LINE_PERIOD * recordings.length) // too unstable
			return false;

		return true;
	}

	/**
	 * Returns an approximation of the speed of the process based on how
	 * fast the progress values have changed.
	 * 
	 * @return an approximation of the speed. It will be in whatever units <code>record</code> is added in.
	 *         The returned value will be <code>NaN</code> if not enough data to estimate is available.
	 *         For example if {@link #record(long)} is called only once. Or more than two time the same value is added.
	 */
	public synchronized double getSpeed() {
		// Needs at least 4 recordings.
		if (size <= 3) { //use more than 3 values
			return Double.NaN;
		}
		
		if (isFlatLined()) {
			// A stalled position drops the history so the speed estimate starts fresh when
			// progress resumes.
			clear();
			return Double.NaN;
		}

		final ProgressRecording newest = getHead();
		final ProgressRecording oldest = getTail();
		final long milliseconds = newest.getTime() - oldest.getTime();  // elapsed time

		if (!isStable(milliseconds))
			return Double.NaN;

		final long difference = newest.getPosition() - oldest.getPosition();
		final double seconds = milliseconds / 1000.0;
		// Example: 5,000,000 units over 2500 ms gives 2,000,000 units per second.
		final double speed = difference / seconds;

		return speed;
	}
}
