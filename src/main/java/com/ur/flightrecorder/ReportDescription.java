package com.ur.flightrecorder;

import java.util.Date;

/**
 * Collects information about the report at this point in time
 */
public interface ReportDescription {
    /**
     * @return The reasons for this report
     */
    String getSummary();

    /**
     * The unique ID which identifies this report. This is the key which Reporters are going to expect to find
     * the content of the report.
     * @return The unique identifier
     */
    String getReportId();

    /**
     * When this report was created
     * @return The report creation time
     */
    Date getIncidentTime();

    /**
     * Provides status about the completion of this report
     * @return true when this report doesn't have more probes to be invoked
     */
    boolean isCompleted();
}
