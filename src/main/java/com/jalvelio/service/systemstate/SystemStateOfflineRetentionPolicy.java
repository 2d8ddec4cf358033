/*
 * Decides whether an offline writer or component is dropped from the backup (true) or kept
 * (false).
 */
package com.jalvelio.service.systemstate;

public interface SystemStateOfflineRetentionPolicy {

    /**
     * STICKY answers false for every path, so each offline entity is kept or reported.
     */
    public static final SystemStateOfflineRetentionPolicy STICKY = new SystemStateOfflineRetentionPolicy() {

        @Override
        public boolean remove(WriterPath writerPath) {
            return false;
        }

        @Override
        public boolean remove(ComponentPath componentPath) {
            return false;
        }

    };

    boolean remove(WriterPath writerPath);

    boolean remove(ComponentPath componentPath);

}
