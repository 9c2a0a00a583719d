/*
 * Probe that records real-time controller data in a background ControllerMonitoringThread between
 * start and stop. For a report, it attaches the buffered window as realtimedata.csv, with one CSV
 * line per package. start stops any running thread first, so each probe has at most one monitor.
 * Reading the window also empties it, so data attached to one report does not appear in the next.
 */
package com.ur.flightrecorder.impl;

import com.ur.domain.Settings;
import com.ur.flightrecorder.FlightRecorderAttachment;
import com.ur.flightrecorder.FlightRecorderProbe;
import com.ur.util.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class ControllerMonitoringProbe implements FlightRecorderProbe {

    /**
     * Read from Settings once, when the class loads, and used as the number of packages the window
     * holds.
     */
    private static final int WINDOW_SIZE = Settings.flightRecorderWindowSizeInSeconds();
    private static final String CONTROLLER_DATA_FILE_NAME = "realtimedata.csv";

    private ControllerMonitoringThread monitor = null;

    @Inject public ControllerMonitoringProbe() {
    }

    @Override
    public String getName() {
        return "Controller Probe";
    }

    @Override
    public void write(PrintStream out) {

        // The window size is printed only while monitoring is running.
        if (monitor != null) {
            out.println("Window Size: " + WINDOW_SIZE);
        }
    }

    @Override
    public List<FlightRecorderAttachment> getFileAttachments() {
        try {
            // The whole CSV is built in memory before the attachment is created. An IOException is
            // logged and produces no attachment instead of failing the report.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeControllerDataToStream(out);
            FlightRecorderAttachment attachment
                    = new FlightRecorderByteArrayAttachment(CONTROLLER_DATA_FILE_NAME, out.toByteArray());
            return Collections.singletonList(attachment);
        } catch (IOException e) {
            Log.error("Unexpected exception caught while creating controller data file", e);
            return Collections.emptyList();
        }
    }

    private void writeControllerDataToStream(OutputStream os) throws IOException {
        PrintStream out = null;
        try {
            out = new PrintStream(os);
            for (byte[] each : monitor.getWindow()) {
                out.println(ControllerMonitoringPackage.toCSV(each));
            }
        } finally {
            // Closing the PrintStream also closes the ByteArrayOutputStream, which keeps its
            // content for toByteArray afterwards.
            if (out != null) {
                out.close();
            }
        }
    }

    @Override
    public void start() {
        stop();

        monitor = new ControllerMonitoringThread(WINDOW_SIZE);
        monitor.start();
    }

    @Override
    public void stop() {
        if (monitor != null) {
            monitor.stopGracefully();
            monitor = null;
        }
    }
}
