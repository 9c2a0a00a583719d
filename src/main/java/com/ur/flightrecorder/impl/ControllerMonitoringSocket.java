/*
 * Reads length-prefixed packages from a stream supplied by a
 * ControllerMonitoringInputStreamProvider. The provider is opened when the socket is constructed
 * and closed by close. Each package starts with a four-byte big-endian length that counts those
 * four bytes too. receivePackage returns the whole package, including the length field, which
 * ControllerMonitoringPackage.toCSV reads back.
 */
package com.ur.flightrecorder.impl;

import com.ur.util.logging.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ControllerMonitoringSocket {

    private ControllerMonitoringInputStreamProvider provider;

    public ControllerMonitoringSocket(final ControllerMonitoringInputStreamProvider provider) throws IOException {
        this.provider = provider;
        this.provider.open();
    }

    /**
     * A close failure is only logged, so callers in finally blocks and stop paths never see an
     * exception.
     */
    public void close() {
        try {
            provider.close();
        } catch (IOException e) {
            Log.warning("Failed to close socket", e);
        }
    }

    public byte[] receivePackage() throws IOException {
        // the length prefix is kept at the start of the returned buffer
        int messageLength = provider.getDataInputStream().readInt();
        // Lengths above 1500 are rejected before the buffer is allocated.
        if (messageLength > 1500) {
            throw new IOException("Unsupported message's length: "+messageLength);
        }
        byte[] messageBuffer = new byte[messageLength];
        ByteBuffer.wrap(messageBuffer, 0, 4).putInt(messageLength);
        int totalBytesRead = 4;
        // A read can return fewer bytes than requested, so the loop keeps reading until the
        // package is complete and logs each partial read. If the stream ends mid-package, an
        // IOException is raised.
        while (totalBytesRead < messageLength) {
            int bytesRead = provider.getDataInputStream().read(messageBuffer, totalBytesRead,
                    messageLength - totalBytesRead);
            if (bytesRead == -1) {
                throw new IOException("Connection lost, no data received");
            }

            totalBytesRead += bytesRead;
            if (totalBytesRead != messageLength) {
                Log.info("Incomplete message. Waiting for more data. " +
                        "Message's length: " + messageLength +
                        ", received bytes: " + totalBytesRead);
            }
        }
        return messageBuffer;
    }
}
