package com.jalvelio.shared.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.format.CoarseElapsedTimeFormatter;

import java.text.MessageFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides a message for progress speed.
 */
public class SpeedMessage implements ProgressMessageSource {
	/**
	 * Above this time left (172800 s), no estimate is shown.
	 */
	private static final int MAX_SECONDS = 172800; // 48 hours

	private final StringResource strRes;
	private final CoarseElapsedTimeFormatter timeFormatter;
	private final ProgressSource progress;
	private final String progressAtKey; // key for message with no time left
	private final String progressAtLeftKey; // key for message with time left
	/**
	 * Each message object keeps its own speed history, fed only through getMessage.
	 */
	private final ProgressTracker tracker = new ProgressTracker();

	private SpeedMessage(StringResource strRes, CoarseElapsedTimeFormatter timeFormatter, ProgressSource progress, String progressAtKey, String progressAtLeftKey) {
		this.strRes = strRes;
		this.timeFormatter = timeFormatter;
		this.progress = progress;
		this.progressAtKey = progressAtKey;
		this.progressAtLeftKey = progressAtLeftKey;
	}

	/**
	 * Instantiator of speed progress message objects.
	 */
	@Component
	public static class Factory {
		private final StringResource strRes;
		private final CoarseElapsedTimeFormatter timeFormatter;

		@Autowired
		Factory(StringResource strRes, CoarseElapsedTimeFormatter timeFormatter) {
			this.strRes = strRes;
			this.timeFormatter = timeFormatter;
		}

		/**
		 * Returns a new speed message object for processing.
		 * 
		 * @param progress The progress updated with the position the process is at the current time an the total expected value
		 */
		public SpeedMessage processed(ProgressSource progress) {
			return new SpeedMessage(strRes, timeFormatter, progress, "progress.processed.at", "progress.processed.at.left");
		}

		/**
		 * Returns a new speed message object for receiving.
		 * 
		 * @param progress The progress updated with the position the process is at the current time an the total expected value
		 */
		public SpeedMessage received(ProgressSource progress) {
			return new SpeedMessage(strRes, timeFormatter, progress, "progress.received.at", "progress.received.at.left");
		}
	}

	@Override
	public String getMessage() {
		final long position = progress.getPosition();
		final long total = progress.getTotal();

		// Every call to getMessage records a sample, so how often it is called sets the sampling
		// rate.
		tracker.record(position);
		final double speed = tracker.getSpeed();
		final String positionTxt = BytesToSize.format(position);
		final String totalTxt = BytesToSize.format(total);

		// A speed of 0 gives an infinite time left, which also fails this test; a negative time
		// left passes it.
		if (Double.isNaN(speed) || (total - position) / speed > MAX_SECONDS) {// Don't show time left when speed is unknown (NaN) or when time to end is greater than 48 hours
			return strRes.format(progressAtKey, positionTxt, totalTxt);
		}
		else {
			final String speedTxt = BytesToSize.format((long) speed);
			// Rounded up to whole seconds. Example: 10,000,000 left at 3,000,000 per second gives
			// 3.33, shown as 4 seconds.
			CoarseElapsedTimeFormatter.TimeFormat t = timeFormatter.format((int) Math.ceil((total - position) / speed));
			String timeLeftTxt = MessageFormat.format("{0} {1}", t.getCount(), strRes.getString(t.getUnit().getShortName()));
			return strRes.format(progressAtLeftKey, positionTxt, totalTxt, speedTxt, timeLeftTxt);
		}
	}
}
