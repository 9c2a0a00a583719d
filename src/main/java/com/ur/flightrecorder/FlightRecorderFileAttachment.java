/*
 * Wraps a file on disk as a report attachment whose entry name is the file's own name or a chosen
 * target name, optionally prefixed by a directory's name and the path separator. The static
 * factories choose between the two private constructors. All of them except
 * createLimitedFileAttachment pass Integer.MAX_VALUE as the size limit, so those attachments are
 * trimmed only if the file is longer than Integer.MAX_VALUE bytes.
 */
package com.ur.flightrecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FlightRecorderFileAttachment implements FlightRecorderAttachment {

    private final File file;
    private final String name;
    private final int maxSize;

    private FlightRecorderFileAttachment(File file, File dir, int maxSize) {
        this.file = file;
        // Only the name of dir is used, so a dir of /a/b with file x.log gives the entry name
        // b/x.log.
        this.name = dir == null ? file.getName() : dir.getName() + File.separator + file.getName();
        this.maxSize = maxSize;
    }

    private FlightRecorderFileAttachment(File file, File dir, String targetName, int maxSize) {
        this.file = file;
        this.name = dir == null ? targetName : dir.getName() + File.separator + targetName;
        this.maxSize = maxSize;
    }

    @Override
    public InputStream openStream() throws IOException {
        InputStream stream = new FileInputStream(file);

        // If the file is longer than maxSize, the stream skips to the last maxSize bytes and then
        // discards bytes up to and including the next newline, so it starts on a whole line. For
        // example, a 1000-byte file with maxSize 300 skips to byte 700 and then drops bytes
        // through the first newline after it. The result can be shorter than maxSize, and it is
        // empty if no newline follows.
        if (file.length() > maxSize) {
            // skip to begin at line boundary
            stream.skip(file.length() - maxSize);

            int c;
            while ((c = stream.read()) != '\n' && c != -1) {
            }
        }

        return stream;
    }

    @Override
    public String getName() {
        return name;
    }

    public static FlightRecorderFileAttachment createFileAttachment(File file) {
        return new FlightRecorderFileAttachment(file, null, Integer.MAX_VALUE);
    }

    public static FlightRecorderFileAttachment createFileInDirectoryAttachment(File file, File dir) {
        return new FlightRecorderFileAttachment(file, dir, Integer.MAX_VALUE);
    }

    public static FlightRecorderFileAttachment createFileInDirectoryAttachment(File file, File dir, String targetName) {
        return new FlightRecorderFileAttachment(file, dir, targetName, Integer.MAX_VALUE);
    }

    public static FlightRecorderFileAttachment createLimitedFileAttachment(File file, int maxSize) {
        return new FlightRecorderFileAttachment(file, null, maxSize);
    }
}
