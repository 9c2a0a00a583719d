package com.ur.domain;

/**
 * Stand-in for the host program's settings (not part of the bundle): read from system properties.
 */
public final class Settings {
    private Settings() {
    }

    /**
     * @return the number of real-time controller packages the flight recorder keeps, from the system
     * property flightRecorderWindowSizeInSeconds (10 when unset)
     */
    public static int flightRecorderWindowSizeInSeconds() {
        return Integer.getInteger("flightRecorderWindowSizeInSeconds", 10);
    }
}
