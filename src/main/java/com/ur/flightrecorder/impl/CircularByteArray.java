/*
 * Keeps the most recent windowSize byte arrays in a ring, and add overwrites the oldest slot.
 */
package com.ur.flightrecorder.impl;

import java.util.ArrayList;
import java.util.List;

class CircularByteArray {

    private byte[][] buffer;

    private int position = 0;

    public CircularByteArray(int windowSize) {
        buffer = new byte[windowSize][];
    }

    public void add(byte[] data) {
        buffer[position] = data;
        position = (position + 1) % buffer.length;
    }

    public List<byte[]> asList() {
        List<byte[]> result = new ArrayList<>();
        // asList starts at the next write slot and skips empty slots, so entries come back oldest
        // first. With windowSize 3, after adding A, B, C and D, position is 1 and the result is B,
        // C, D.
        for (int i = position, cnt = 0; cnt < buffer.length; cnt++, i = (i + 1) % buffer.length) {
            if (null != buffer[i]) {
                result.add(buffer[i]);
            }
        }
        return result;
    }
}
