/*
 * Fixed outcome codes written into the AnalysisType field of every analysis.
 */
package com.jalvelio.cloud;

public enum AnalysisType
{
    SUCCESS(1),
    FAILED(2),
    CANCELLED(3);

    private final int code;

    AnalysisType(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
