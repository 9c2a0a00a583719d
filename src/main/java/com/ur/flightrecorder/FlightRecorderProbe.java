package com.ur.flightrecorder;

import java.io.PrintStream;
import java.util.List;

/**
 * Probes collect the state of the system and create the report
 */
public interface FlightRecorderProbe {

    /**
     * A pretty name for this probe.
     *
     * @return The name of the Probe
     */
    String getName();

    /**
     * Writes the current status of this component. This method is useful to provide data that we don't want to include
     * in an attachment.
     *
     * @param out Provides a PrintStream to write the headers
     */
    void write(PrintStream out);

    /**
     * Provides the files to attach to the report.
     *
     * @return A list of attachments which should be added
     */
    List<FlightRecorderAttachment> getFileAttachments();

    /**
     * This method is invoked on the Probe when the recorder is set to monitor
     */
    void start();

    /**
     * This method is invoked on the Probe when the recorder stops monitoring
     */
    void stop();
}
