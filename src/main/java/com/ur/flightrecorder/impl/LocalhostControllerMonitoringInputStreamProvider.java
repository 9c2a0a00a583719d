/*
 * Opens a TCP connection to localhost port 30003 and exposes its input as a DataInputStream. open
 * must be called first; until then getDataInputStream returns null. close closes the socket only
 * if one was opened.
 */
package com.ur.flightrecorder.impl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class LocalhostControllerMonitoringInputStreamProvider implements ControllerMonitoringInputStreamProvider {
    private static final int SOCKET_PORT = 30003;
    private static final String SOCKET_HOST = "localhost";
    private static final int SOCKET_TIMEOUT_MS = 1000;

    private Socket socket;
    private InputStream in;
    private DataInputStream dataInputStream;

    @Override
    public void open() throws IOException {
        socket = new Socket(SOCKET_HOST, SOCKET_PORT);
        // Reads block for at most 1000 ms and then throw SocketTimeoutException instead of
        // hanging.
        socket.setSoTimeout(SOCKET_TIMEOUT_MS);
        in = socket.getInputStream();
        dataInputStream = new DataInputStream(in);

    }

    @Override
    public DataInputStream getDataInputStream() throws IOException {
        return dataInputStream;
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
