/*
 * Checks how FlightRecorderFileAttachment names its attachments and which tail a limited
 * attachment streams. It also checks that AttachmentCollector keeps only files that exist. The
 * helper content reads an attachment's stream byte by byte and decodes it as UTF-8, so
 * expectations can be written as text.
 */
package com.ur.flightrecorder.impl;

import com.ur.flightrecorder.FlightRecorderAttachment;
import com.ur.flightrecorder.FlightRecorderFileAttachment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * Attachments that other code makes with the FlightRecorderFileAttachment factories and the
 * AttachmentCollector.
 */
public class AttachmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void attachmentIsNamedByFileDirectoryOrTarget() {
        File file = new File("/var/x.conf");
        File dir = new File("/home/urcontrol");
        // Naming does not need the files to exist. The name is the file name alone, or the
        // directory's last part plus the file name, so /home/urcontrol and x.conf give
        // urcontrol/x.conf. A third argument replaces the file name, giving urcontrol/log.0.
        assertEquals("x.conf", FlightRecorderFileAttachment.createFileAttachment(file).getName());
        assertEquals("urcontrol/x.conf", FlightRecorderFileAttachment.createFileInDirectoryAttachment(file, dir).getName());
        assertEquals("urcontrol/log.0",
                FlightRecorderFileAttachment.createFileInDirectoryAttachment(file, dir, "log.0").getName());
    }

    @Test
    public void limitedAttachmentStreamsTheTailFromALineStart() throws IOException {
        File file = tmp.newFile("log");
        Files.write(file.toPath(), "aaaa\nbbbb\ncccc\n".getBytes("UTF-8"));
        // The file is 15 bytes. With limit 7, the last 7 bytes are "b\ncccc\n", and the expected
        // text skips the partial line to the next line start, leaving "cccc\n". With limit 15 the
        // tail starts at byte 0, which is already a line start, so the whole file comes back.
        assertEquals("cccc\n", content(FlightRecorderFileAttachment.createLimitedFileAttachment(file, 7)));
        assertEquals("aaaa\nbbbb\ncccc\n", content(FlightRecorderFileAttachment.createLimitedFileAttachment(file, 15)));
    }

    @Test
    public void collectorSkipsFilesThatDoNotExist() throws IOException {
        // The test expects names given as strings to be looked up under user.home, so user.home is
        // pointed at the temporary folder, where only ur-gui.log is created. The property stays
        // set for later tests in the same JVM.
        System.setProperty("user.home", tmp.getRoot().getPath());
        tmp.newFile("ur-gui.log");
        AttachmentCollector collector = new AttachmentCollector();
        collector.collect("ur-gui.log");
        collector.collect("ur-gui.bak");
        collector.collect(new File(tmp.getRoot(), "missing"), 10);
        // Of the three collect calls, only the existing ur-gui.log is expected to yield an
        // attachment; the missing name and the missing file with limit 10 add nothing.
        assertEquals(1, collector.asList().size());
        assertEquals("ur-gui.log", collector.asList().get(0).getName());
    }

    private static String content(FlightRecorderAttachment attachment) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = attachment.openStream()) {
            for (int b; (b = in.read()) != -1; ) {
                out.write(b);
            }
        }
        return out.toString("UTF-8");
    }
}
