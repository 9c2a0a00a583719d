/*
 * Turns one received package into a comma-separated line. The first four bytes give the package
 * length, and each eight-byte big-endian double after them, up to that length, is printed in
 * Double's string form.
 */
package com.ur.flightrecorder.impl;

import java.nio.ByteBuffer;

public final class ControllerMonitoringPackage {
    public static String toCSV(final byte[] columns) {

        StringBuilder sb = new StringBuilder();
        boolean first = true;

        int messageLength = ByteBuffer.wrap(columns, 0, 4).getInt();
        // The second bound stops the loop before reading past the array's end.
        for (int i = 4; i < messageLength && i + 7 < columns.length; i += 8) {
            if (!first) {
                sb.append(",");
            }
            double next = ByteBuffer.wrap(columns, i, 8).getDouble();
            sb.append(next);
            first = false;
        }

        return sb.toString();
    }
}
