package com.ur.flightrecorder;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

/**
 * Defines the operations needed when implementing a mechanism to store a report.
 * <p/>
 * Usage workflow:
 * <ol>
 * <li> open() to initiate the report creation
 * <li> addAttachments when the probes have final state and the files are not being modified
 * <li> close() when the whole report is created and ready to be stored.
 * </ol>
 */
public interface FlightRecorderReporter {

    /**
     * @return A PrintStream which is going to be used as header for this report
     */
    PrintStream getWriter();

    /**
     * Adds a list of files as attachments for the report.
     * @param files The list of files to be added
     */
    void addAttachments(List<FlightRecorderAttachment> files);

    /**
     * Initiates the report creation.
     * @param identifier The name/key for this report
     */
    void open(String identifier);

    /**
     * Finalizes the creation of this report
     */
    void close();

    /**
     * Provides the InputStream of the specified report key
     * @param reportKey The identifier of the report
     * @return            The InputStream associated to the specified report
     */
    InputStream getReport(String reportKey);
}
