/*
 * checkAndSet accepts the first time it is given, then any time at least minimumDelayMS after the
 * last accepted one, and records it. Rejected times do not move the window.
 */
package com.ur.flightrecorder.impl;

import java.util.Date;

public class MinimumDelay {
    private final long minimumDelayMS;
    private Date last = null;

    public MinimumDelay(long minimumDelayMS) {
        this.minimumDelayMS = minimumDelayMS;
    }

    public synchronized boolean checkAndSet(Date time) {
        boolean result = last == null || last.getTime() + minimumDelayMS <= time.getTime();
        if (result) {
            last = time;
        }
        return result;
    }
}
