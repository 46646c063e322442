package com.altarel.IMP.eventtracker.realtimes;

/**
 * Counts of one people-detection (CoVi) session over the library: items looked at, where they
 * were, and what came of them. timeValue is the session's length in milliseconds.
 */
public class RealTimesSession {
    public int blurryCount;
    public int cloudCount;
    public int failedCount;
    public int facesCount;
    public int dupesCount;
    public int localCount;
    public int retriesCount;
    public long timeValue;
    public int totalCount;
}
