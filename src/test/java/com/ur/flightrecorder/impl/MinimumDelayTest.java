package com.ur.flightrecorder.impl;

import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rate limit's window: a rejected time does not move it, and its end is accepted.
 */
public class MinimumDelayTest {
    @Test
    public void windowEndsExactlyAfterTheDelaySinceTheLastAcceptedTime() {
        MinimumDelay delay = new MinimumDelay(30000);
        assertTrue(delay.checkAndSet(new Date(0)));
        // 29999 is rejected and does not move the window. The window still ends at 0 + 30000, and
        // that instant is accepted.
        assertFalse(delay.checkAndSet(new Date(29999)));
        assertTrue(delay.checkAndSet(new Date(30000)));
    }
}
