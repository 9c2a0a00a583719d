/*
 * Builds a list of attachments, adding a file attachment only if the file exists when collect is
 * called, so missing files are skipped without notice. String names are resolved against the
 * user.home directory. The File overloads differ only in which FlightRecorderFileAttachment
 * factory they call, which sets the entry name and the size limit. Attachments passed in directly
 * or through collectAll are added without any check. asList returns the internal list itself, so
 * later collect calls show up in it.
 */
package com.ur.flightrecorder.impl;

import com.ur.flightrecorder.FlightRecorderAttachment;
import com.ur.flightrecorder.FlightRecorderFileAttachment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AttachmentCollector {

    private final String home;
    private final List<FlightRecorderAttachment> attachments;

    public AttachmentCollector() {
        // user.home is read once, when the collector is constructed.
        home = System.getProperty("user.home");
        attachments = new ArrayList<FlightRecorderAttachment>();
    }

    public void collect(String name) {
        collect(new File(home + File.separator + name));
    }

    public void collect(String name, int maxSize) {
        File file = new File(home + File.separator + name);
        collect(file, maxSize);
    }

    public void collect(File file) {
        if (file.exists()) {
            collect(FlightRecorderFileAttachment.createFileAttachment(file));
        }
    }

    public void collect(File file, File dir) {
        if (file.exists()) {
            collect(FlightRecorderFileAttachment.createFileInDirectoryAttachment(file, dir));
        }
    }

    public void collect(File file, File dir, String targetName) {
        if (file.exists()) {
            collect(FlightRecorderFileAttachment.createFileInDirectoryAttachment(file, dir, targetName));
        }
    }

    public void collect(File file, int maxSize) {
        if (file.exists()) {
            collect(FlightRecorderFileAttachment.createLimitedFileAttachment(file, maxSize));
        }
    }

    public void collect(FlightRecorderAttachment attachment) {
        attachments.add(attachment);
    }

    public void collectAll(List<FlightRecorderAttachment> list) {
        attachments.addAll(list);
    }

    public List<FlightRecorderAttachment> asList() {
        return attachments;
    }
}
