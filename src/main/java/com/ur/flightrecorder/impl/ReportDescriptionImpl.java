/*
 * Holds a report's identifier, incident time, latest summary and completion flag. The reporting
 * task changes the summary and flag under a private lock while callers read them through the
 * interface. immutableCopy takes a snapshot under that same lock.
 */
package com.ur.flightrecorder.impl;

import com.ur.flightrecorder.ReportDescription;

import java.util.Date;

public final class ReportDescriptionImpl implements ReportDescription {
    private final Date incidentTime;
    private String summary;
    private String reportIdentifier;
    private boolean isCompleted;
    /**
     * A private lock guards the mutable fields, so the copy constructor and the setters cannot
     * interleave.
     */
    private final Object synchronizerForModification = new Object();

    ReportDescriptionImpl(Date incidentTime, String reportIdentifier) {
        this.incidentTime = incidentTime;
        this.reportIdentifier = reportIdentifier;
        // report is not completed yet
    }

    /**
     * Reads every field under the original's lock, so the copied summary and completion flag come
     * from the same moment.
     */
    private ReportDescriptionImpl(ReportDescriptionImpl original) {
        synchronized (original.synchronizerForModification) {
            incidentTime = original.incidentTime;
            reportIdentifier = original.reportIdentifier;
            summary = original.summary;
            isCompleted = original.isCompleted;
        }
    }

    void updateSummary(String summary) {
        synchronized (synchronizerForModification) {
            this.summary = summary;
        }
    }

    synchronized void setCompleted(boolean completed) {
        synchronized (synchronizerForModification) {
            this.isCompleted = completed;
        }
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public String getReportId() {
        return reportIdentifier;
    }

    @Override
    public Date getIncidentTime() {
        return incidentTime;
    }

    @Override
    public boolean isCompleted() {
        return isCompleted;
    }

    ReportDescription immutableCopy() {
        return new ReportDescriptionImpl(this);
    }

}
