package com.ur.flightrecorder.impl;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Supplies the raw controller data stream. It must be opened before getDataInputStream is used,
 * and closed afterwards.
 */
public interface ControllerMonitoringInputStreamProvider {

    /**
     * Open dump stream
     *
     * @throws java.io.IOException throws if the stream isn't available yet.
     */
    void open() throws IOException;

    /**
     * Close the dump stream
     *
     * @throws java.io.IOException possible stream close error
     */
    void close() throws IOException;

    DataInputStream getDataInputStream() throws IOException;
}
