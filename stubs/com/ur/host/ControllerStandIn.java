package com.ur.host;

import com.ur.util.logging.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the robot controller's real-time data port (a device stand-in, not part of the
 * bundle): listens on localhost:30003 and streams the rows of a CSV file to each client, one package
 * about every 100 ms, cycling through the rows until the client goes away. A package is a big-endian
 * int holding its total length (4 + 8 per value), then each value as a big-endian double.
 * <p/>
 * Argument: the CSV file, one row of numbers per line.
 */
public class ControllerStandIn extends Thread {
    private static final int PORT = 30003;
    private static final long PACKAGE_PERIOD_MS = 100;

    private final List<double[]> rows = new ArrayList<>();
    private final ServerSocket server;

    public ControllerStandIn(File csv) throws IOException {
        super("Controller stand-in");
        for (String line : Files.readAllLines(csv.toPath())) {
            if (!line.trim().isEmpty()) {
                String[] cells = line.split(",");
                double[] row = new double[cells.length];
                for (int i = 0; i < cells.length; i++) {
                    row[i] = Double.parseDouble(cells[i].trim());
                }
                rows.add(row);
            }
        }
        server = new ServerSocket(PORT, 50, InetAddress.getByName("localhost"));
    }

    /**
     * Accepts clients until close is called.
     */
    @Override
    public void run() {
        try {
            while (true) {
                Socket client = server.accept();
                Thread sender = new Thread(() -> stream(client), "Controller stand-in client");
                sender.setDaemon(true);
                sender.start();
            }
        } catch (IOException e) {
            Log.info("Controller stand-in closed: " + e.getMessage());
        }
    }

    private void stream(Socket client) {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()))) {
            for (int i = 0; ; i = (i + 1) % rows.size()) {
                double[] row = rows.get(i);
                out.writeInt(4 + 8 * row.length);
                for (double value : row) {
                    out.writeDouble(value);
                }
                out.flush();
                Thread.sleep(PACKAGE_PERIOD_MS);
            }
        } catch (IOException | InterruptedException e) {
            Log.info("Controller stand-in client gone: " + e.getMessage());
        }
    }

    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        ControllerStandIn standIn = new ControllerStandIn(new File(args[0]));
        Log.info("Controller stand-in listening on localhost:" + PORT);
        standIn.run();
    }
}
