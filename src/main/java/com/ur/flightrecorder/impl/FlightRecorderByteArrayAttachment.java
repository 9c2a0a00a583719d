/*
 * Attachment whose content is a byte array held in memory. Each openStream returns a new stream
 * from the start of the same array, so the content can be read more than once.
 */
package com.ur.flightrecorder.impl;

import com.ur.flightrecorder.FlightRecorderAttachment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FlightRecorderByteArrayAttachment implements FlightRecorderAttachment {

    private final String name;
    private final byte[] bytes;

    public FlightRecorderByteArrayAttachment(final String name, final byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }

    @Override
    public InputStream openStream() throws IOException {
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public String getName() {
        return name;
    }
}
