package com.ur.flightrecorder;

import java.io.IOException;
import java.io.InputStream;

/**
 * A named piece of content added to a report. The name may include a directory prefix that places
 * the entry inside the archive.
 */
public interface FlightRecorderAttachment {

    /**
     * Provides InputStream for the current content of the attachment.
     *
     * @return The InputStream for current content
     */
    InputStream openStream() throws IOException;

    /**
     * @return name of the attachment together with its location in the archive file
     */
    String getName();
}
