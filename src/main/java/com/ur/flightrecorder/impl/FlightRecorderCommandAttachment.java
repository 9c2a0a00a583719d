/*
 * Attachment whose content is the standard output of a command that runs when the stream is
 * opened, so each openStream starts a new process. The command string is passed to Runtime.exec
 * unchanged, and Runtime.exec splits it on whitespace.
 */
package com.ur.flightrecorder.impl;

import com.ur.flightrecorder.FlightRecorderAttachment;

import java.io.IOException;
import java.io.InputStream;

public class FlightRecorderCommandAttachment implements FlightRecorderAttachment {

    private final String name;
    private final String command;

    public FlightRecorderCommandAttachment(final String name, final String command) {
        this.name = name;
        this.command = command;
    }

    @Override
    public InputStream openStream() throws IOException {
        Process p = Runtime.getRuntime().exec(command);
        return p.getInputStream();
    }

    @Override
    public String getName() {
        return name;
    }
}
