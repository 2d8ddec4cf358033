/*
 * Times named backup activities: track starts timing and returns a Tracker whose call ends it,
 * while DISABLED's trackers and close do nothing.
 */
package com.jalvelio.backup.statistics;

public interface BackupPerformance extends AutoCloseable {

    BackupPerformance DISABLED = new BackupPerformance() {
        Tracker DISABLED = () -> {};

        @Override
        public Tracker track(String activityName) {
            return DISABLED;
        }

        @Override
        public void close() {

        }
    };

    Tracker track(String activityName);

    @Override
    void close();

}
