/*
 * Background thread that holds a connection to the controller's monitoring stream and stores each
 * received package in a ring buffer of the last windowSize packages. After any failure it
 * reconnects one second later, and it keeps doing so until stopGracefully is called. getWindow is
 * called from another thread. It swaps in a fresh buffer and returns the old buffer's contents.
 * stopGracefully sets the stop flag, interrupts a pending sleep, and closes the connection in use.
 */
package com.ur.flightrecorder.impl;

import com.ur.util.logging.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ControllerMonitoringThread extends Thread {

    private static final long RECONNECT_DELAY_MS = 1000;

    private CircularByteArray window;
    private int windowSize;
    /**
     * Holds the connection most recently opened, so that stopGracefully, running on another
     * thread, can close it.
     */
    private final AtomicReference<ControllerMonitoringSocket> socket;
    private volatile boolean stopping = false;

    ControllerMonitoringThread(int windowSize) {
        super("Controller Monitoring");
        this.windowSize = windowSize;
        this.socket = new AtomicReference<ControllerMonitoringSocket>();
        window = new CircularByteArray(windowSize);
    }

    public List<byte[]> getWindow() {
        CircularByteArray oldWindow = window;
        // Replacing the buffer both empties the window for the next report and hands back the
        // packages gathered so far.
        window = new CircularByteArray(windowSize);
        return oldWindow.asList();
    }

    /**
     * Stop monitoring and close the current connection.
     */
    void stopGracefully() {
        stopping = true;
        interrupt();
        ControllerMonitoringSocket connection = socket.get();
        if (connection != null) {
            connection.close();
        }
    }

    @Override
    public void run() {
        reconnectLoop();
    }

    private void reconnectLoop() {
        while (!stopping) {
            ControllerMonitoringSocket connection = null;
            try {
                Log.info("Establishing flight recorder connection.");
                connection = new ControllerMonitoringSocket(new LocalhostControllerMonitoringInputStreamProvider());
                socket.set(connection);
                receiveDataLoop(connection);

            } catch (SocketTimeoutException e) {
                Log.info("Flight recorder timed out while waiting for real time controller data: " + e.getMessage());
            } catch (IOException e) {
                Log.info("Flight recorder not connected: " + e.getMessage());
            } catch (Exception e) {
                Log.error("Unexpected exception caught in flight recorder", e);
            } finally {
                // The connection is closed on every exit from the receive loop, whether normal or
                // failing.
                if (connection != null) {
                    connection.close();
                }
            }
            try {
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (InterruptedException e) {
                // An interrupt from stopGracefully ends the sleep early, and the loop condition
                // then sees stopping and exits.
                continue;
            }
        }
    }

    private void receiveDataLoop(ControllerMonitoringSocket connection) throws IOException {
        while (!stopping) {
            byte[] data = connection.receivePackage();
            window.add(data);
        }
    }
}
