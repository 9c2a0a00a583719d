package com.ur.domain.event;

/**
 * Stand-in for the host program's type (not part of the bundle): told when the host shuts down.
 */
public interface ShutdownListener {
    void cleanUp();
}
