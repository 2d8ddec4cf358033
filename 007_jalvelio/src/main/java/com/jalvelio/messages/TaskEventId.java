package com.jalvelio.messages;

/**
 * The event a task message reports, with the numeric event id it is logged under (event log
 * entries are told apart by this id). Ids are grouped by task kind.
 */
public enum TaskEventId {
    EVENT_BACKUP_SKIPPED(110),

    EVENT_ARCHIVING_STARTED_MANUAL(300),
    EVENT_ARCHIVING_STARTED_SCHEDULED(301),
    EVENT_ARCHIVING_COMPLETED(302),
    EVENT_ARCHIVING_WARNINGS(303),
    EVENT_ARCHIVING_ERRORS(304),
    EVENT_ARCHIVING_WARNINGS_AND_ERRORS(305),
    EVENT_ARCHIVING_CANCELLED(306),
    EVENT_ARCHIVING_FAILED(307),

    EVENT_ANALYSIS_STARTED_MANUAL(400),
    EVENT_ANALYSIS_STARTED_AUT0(401),
    EVENT_ANALYSIS_COMPLETED(402),
    EVENT_ANALYSIS_WARNINGS(403),
    EVENT_ANALYSIS_ERRORS(404),
    EVENT_ANALYSIS_WARNINGS_AND_ERRORS(405),
    EVENT_ANALYSIS_CANCELLED(406),
    EVENT_ANALYSIS_FAILED(407);

    private final int id;

    TaskEventId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
