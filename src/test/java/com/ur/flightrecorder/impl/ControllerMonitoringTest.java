/*
 * Feeds byte streams through a ControllerMonitoringSocket whose provider's open and close do
 * nothing and whose getDataInputStream returns the given stream. The tests check how
 * receivePackage assembles a length-prefixed package and which IOException message it gives for
 * bad input. A last test checks that CircularByteArray keeps its newest entries, oldest first.
 * PACKAGE is the shared sample package.
 */
package com.ur.flightrecorder.impl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The rules the real-time data rests on: reading length-prefixed packages and keeping the last
 * ones in order.
 */
public class ControllerMonitoringTest {
    /**
     * ByteBuffer writes big-endian, as DataInputStream reads. The buffer holds an int 20 (4 length
     * bytes plus two 8-byte doubles), then 1.5 and -2.0, filling all 20 bytes exactly.
     */
    private static final byte[] PACKAGE = ByteBuffer.allocate(20).putInt(20).putDouble(1.5).putDouble(-2.0).array();

    @Test
    public void packageArrivingInPiecesIsPutTogether() throws IOException {
        InputStream pieces = new FilterInputStream(new ByteArrayInputStream(PACKAGE)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps every read at 3 bytes, so the 20-byte package arrives in 7 reads (six of 3,
                // one of 2) and receivePackage must keep reading until the package is whole.
                return super.read(b, off, Math.min(len, 3));
            }
        };
        assertEquals("1.5,-2.0", ControllerMonitoringPackage.toCSV(socketOver(pieces).receivePackage()));
    }

    @Test
    public void lengthOver1500IsRefused() {
        // Only the 4-byte length is sent, and the expected message is the length error, not a lost
        // connection. So 1501 must be refused from the length alone, before any body bytes are
        // read.
        assertReceiveFails(ByteBuffer.allocate(4).putInt(1501).array(), "Unsupported message's length: 1501");
    }

    @Test
    public void streamEndingInsideAPackageIsALostConnection() {
        // The first 12 of the 20 bytes hold the length and the first double only, so the stream
        // ends 8 bytes short of the declared length.
        assertReceiveFails(Arrays.copyOf(PACKAGE, 12), "Connection lost, no data received");
    }

    @Test
    public void windowKeepsTheLastEntriesOldestFirst() {
        CircularByteArray window = new CircularByteArray(3);
        window.add(new byte[] {1});
        assertEquals(Arrays.asList(1), firstBytes(window));
        for (byte b = 2; b <= 5; b++) {
            window.add(new byte[] {b});
        }
        // With capacity 3, adding 2 to 5 after 1 evicts 1 and then 2, leaving 3, 4 and 5, oldest
        // first.
        assertEquals(Arrays.asList(3, 4, 5), firstBytes(window));
    }

    private static void assertReceiveFails(byte[] stream, String message) {
        try {
            socketOver(new ByteArrayInputStream(stream)).receivePackage();
            fail("no exception");
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static ControllerMonitoringSocket socketOver(InputStream in) throws IOException {
        // Made once and returned on every getDataInputStream call, so successive reads continue on
        // the same stream.
        final DataInputStream data = new DataInputStream(in);
        return new ControllerMonitoringSocket(new ControllerMonitoringInputStreamProvider() {
            @Override
            public void open() {
            }

            @Override
            public void close() {
            }

            @Override
            public DataInputStream getDataInputStream() {
                return data;
            }
        });
    }

    private static List<Integer> firstBytes(CircularByteArray window) {
        List<Integer> result = new ArrayList<>();
        for (byte[] each : window.asList()) {
            result.add((int) each[0]);
        }
        return result;
    }
}
