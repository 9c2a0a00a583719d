package com.ur.flightrecorder;

/**
 * Produces report descriptions for incidents. Every overload returns a ReportDescription whose
 * report ID is the key a FlightRecorderReporter uses to find the report content.
 */
public interface FlightRecorder {
    /**
     * Provides the description of an incident worth reporting.
     *
     * @return The description of the report
     */
    ReportDescription reportIncident();

    /**
     * Provides the description of an incident worth reporting.
     * @param delay How long should we wait before collecting the data
     * @return The description of the report
     */
    ReportDescription reportIncident(final int delay);

    /**
     * Provides the description of an incident worth reporting.
     * @param e The exception that caused this incident
     * @param delay How long should we wait before collecting the data
     * @return The description of the report
     */
    ReportDescription reportIncident(final Throwable e, final int delay);
}
