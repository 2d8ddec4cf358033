/*
 * Enforces a minimum gap of resolutionInMillis between successive task starts by sleeping the
 * calling thread. The last start time is a mutable field shared by every call on one instance, and
 * each successful check overwrites it.
 */
package com.jalvelio.service.tasks;

import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.common.time.TimeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepingTaskTimeResolutionControl implements TaskTimeResolutionControl {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskTimeResolutionControl.class);
    private final TimeService timeService;
    private final ThreadControl threadControl;
    private final long resolutionInMillis;
    /**
     * Starts at zero, so the first call waits only if the time service's current reading is itself
     * below the resolution.
     */
    private long previousTaskStartTimeInMillis;

    public SleepingTaskTimeResolutionControl(TimeService timeService, 
                                             ThreadControl threadControl, 
                                             long resolutionInMillis) {
        this.timeService = timeService;
        this.threadControl = threadControl;
        this.resolutionInMillis = resolutionInMillis;
    }

    @Override
    public void ensureTaskResolutionIsMet() {
        boolean delayed = false;
        // keep waiting until the resolution interval has passed, even if the sleep gets interrupted
        while (true) {
            // Example: resolution 1000, previous start 5000, now 5300. The duration is 300, which
            // is below 1000, so the thread sleeps 700 and then the loop checks again.
            long taskDurationInMillis = timeService.getCurrentTimeInMillis() - previousTaskStartTimeInMillis;
            if (taskDurationInMillis >= resolutionInMillis) {
                // Records a fresh time reading rather than the one just compared, so the next gap
                // is measured from the actual return.
                previousTaskStartTimeInMillis = timeService.getCurrentTimeInMillis();
                return;
            }

            try {
                if (!delayed) {
                    LOGGER.debug("start of task delayed");
                    delayed = true;
                }
                threadControl.sleep(resolutionInMillis - taskDurationInMillis);
            } catch (InterruptedException ex) {
                LOGGER.debug("start of task delay interrupted", ex);
            }
        }
    }
}
