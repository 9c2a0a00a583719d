/*
 * Probe that reports no live state, only files. It collects three configuration files from the
 * .urcontrol directory under the user's home, the controller's current log plus one rotated log,
 * and two GUI logs from the home directory. The configuration files and controller logs are placed
 * under a urcontrol entry directory in the archive, and the controller logs are renamed with a
 * numbered suffix. A file is added only if it exists. start and stop do nothing.
 */
package com.ur.flightrecorder.impl;

import com.ur.flightrecorder.FlightRecorderAttachment;
import com.ur.flightrecorder.FlightRecorderProbe;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class ControllerFilesProbe implements FlightRecorderProbe {

    @Inject
    public ControllerFilesProbe() {
    }

    private String getDotUrcontrolDirectory() {
        return System.getProperty("user.home") + "/.urcontrol";
    }
    private String getControllerLogDirectory() {
        // A process running as root reads controller logs from a fixed path under /tmp. Any other
        // user reads them from under the .urcontrol directory.
        if (System.getProperty("user.name").equals("root")) {
            return "/tmp/log/urcontrol/";
        } else {
            return getDotUrcontrolDirectory() + "/daemon/log/urcontrolLog/";
        }
    }

    private File getTarget() {
        // Only this File's name is used, as the directory prefix for archive entries. The file is
        // never read from disk.
        return new File("urcontrol");
    }

    private File getFile(String directory, String name) {
        return new File(directory + File.separator + name);
    }

    private File getDotFile(String name) {
        return getFile(getDotUrcontrolDirectory(), name);
    }

    @Override
    public String getName() {
        return "Controller Files Probe";
    }

    @Override
    public void write(PrintStream out) {
        out.println("Collecting controller and log files");
    }

    @Override
    public List<FlightRecorderAttachment> getFileAttachments() {

        AttachmentCollector collector = new AttachmentCollector();

        collector.collect(getDotFile("urcontrol.conf"), getTarget());
        collector.collect(getDotFile("safety.conf"), getTarget());
        collector.collect(getDotFile("calibration.conf"), getTarget());

        addControllerLogFiles(collector, getControllerLogDirectory());

        collector.collect("ur-gui.log");
        collector.collect("ur-gui.bak");

        return collector.asList();
    }

    private void addControllerLogFiles(AttachmentCollector collector, String controllerLogDirectory) {

        int logFileNumber = 0;
        String baseTargetFileName = "URControl.log.";

        // The current log takes number 0 whether or not it exists, so the rotated log is always
        // named URControl.log.1.
        collector.collect(
                getFile(controllerLogDirectory, "current"),
                getTarget(),
                baseTargetFileName + logFileNumber++);

        File[] listing = new File(controllerLogDirectory).listFiles();
        // listFiles returns null if the directory is missing or cannot be listed, in which case
        // only the current log is attempted.
        if (null == listing) {
            return;
        }

        List<File> files = Arrays.asList(listing);
        // Sorting by path and then reversing puts the lexically greatest name first, so the loop
        // picks the greatest name that starts with '@'.
        Collections.sort(files);
        Collections.reverse(files);

        // only the newest rotated log file is collected
        for (File each : files) {
            String eachName = each.getName();
            if (eachName.startsWith("@")) {
                collector.collect(each, getTarget(), baseTargetFileName + logFileNumber++);
                break;
            }
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
