/*
 * Counts issues by level in one pass and keeps the totals in final fields. Callers read the
 * warning count on its own, while errors and fatal issues are reported as one combined total.
 */
package com.jalvelio.common.issue;

public class IssueSummary {

    private final int warningCount, errorCount, fatalCount;


    public IssueSummary( int warningCount, int errorCount, int fatalCount ) {
        this.warningCount = warningCount;
        this.errorCount = errorCount;
        this.fatalCount = fatalCount;
    }


    public int getWarningCount() {
        return warningCount;
    }


    public int getErrorAndFatalCount() {
        return errorCount + fatalCount;
    }


    public static IssueSummary summarize( Iterable<Issue> issues ) {
        int warningCount = 0;
        int errorCount = 0;
        int fatalCount = 0;

        for ( Issue issue : issues ) {
            // Each of the three Level constants has its own case, so every issue is counted
            // exactly once. For example, [warning, fatal, error] gives a warning count of 1 and
            // getErrorAndFatalCount 2.
            switch ( issue.getLevel() ) {
                case warning:
                    warningCount += 1;
                    break;

                case error:
                    errorCount += 1;
                    break;

                case fatal:
                    fatalCount += 1;
                    break;
            }
        }

        return new IssueSummary( warningCount, errorCount, fatalCount );
    }
}
