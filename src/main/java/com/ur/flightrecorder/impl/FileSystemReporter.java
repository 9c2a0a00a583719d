/*
 * Reporter that collects a report's summary text in memory and its attachments in a set, then
 * writes both into a zip file through ZipReportWriter when close is called. open must be called
 * before the other instance methods, because it creates the buffer, the set and the writer, and
 * each open starts a fresh report. getReport opens the file at the path ZipReportWriter derives
 * from the key and returns null if that file cannot be opened.
 */
package com.ur.flightrecorder.impl;

import com.ur.flightrecorder.FlightRecorderAttachment;
import com.ur.flightrecorder.FlightRecorderReporter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileSystemReporter implements FlightRecorderReporter {

    private ZipReportWriter zipReportWriter;
    private ByteArrayOutputStream summaryStream;
    private PrintStream summaryPrintStream;
    private Set<FlightRecorderAttachment> attachments;

    @Override
    public PrintStream getWriter() {
        return summaryPrintStream;
    }

    @Override
    public void addAttachments(List<FlightRecorderAttachment> files) {
        attachments.addAll(files);
    }

    @Override
    public void open(String reportId) {
        zipReportWriter = new ZipReportWriter(reportId);
        summaryStream = new ByteArrayOutputStream();
        summaryPrintStream = new PrintStream(summaryStream);
        // A HashSet drops a second add of the same attachment object, so a file offered twice is
        // written once.
        attachments = new HashSet<>();
    }

    @Override
    public void close() {
        // The zip is written only here, after probes have finished writing the summary and adding
        // attachments.
        zipReportWriter.open();
        zipReportWriter.writeSummary(summaryStream.toByteArray());
        zipReportWriter.writeFiles(attachments);
        zipReportWriter.close();
    }

    @Override
    public InputStream getReport(String reportKey) {
        InputStream reportFileStream = null;
        try {
            reportFileStream = new FileInputStream(new ZipReportWriter(reportKey).getReportPath());
        } catch (FileNotFoundException e) {
            // a missing report yields null
        }
        return reportFileStream;
    }
}
