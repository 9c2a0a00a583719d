/*
 * Builds incident reports from a set of probes and hands each report to every reporter. The
 * constructor starts each injected probe and registers a shutdown listener that stops them. Each
 * reportIncident call passes through a MinimumDelay gate. When the gate allows it, a
 * CreateIncidentReportTask is scheduled on the executor after delayMS. For each reporter in turn,
 * the task writes an IncidentProbe section and then one section per probe, copying the text into a
 * shared summary buffer. The caller gets a ReportDescriptionImpl that the task updates as it goes,
 * or null when the gate rejected the call.
 */
package com.ur.flightrecorder.impl;

import com.ur.domain.event.ShutdownListener;
import com.ur.flightrecorder.FlightRecorder;
import com.ur.flightrecorder.FlightRecorderAttachment;
import com.ur.flightrecorder.FlightRecorderProbe;
import com.ur.flightrecorder.FlightRecorderReporter;
import com.ur.flightrecorder.ReportDescription;
import com.ur.util.event.EventManager;
import com.ur.util.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FlightRecorderImpl implements FlightRecorder {
    /**
     * 30000 ms means at least 30 seconds between accepted reports; only the injected constructor
     * uses it.
     */
    private static final int MINIMUM_REPORTING_DELAY_MS = 30000;

    /**
     * One gate shared by every reportIncident overload, so the limit applies per recorder
     * instance.
     */
    private final MinimumDelay minimumDelay;

    private final ScheduledExecutorService executor;
    private final Collection<FlightRecorderProbe> probes;
    private final Collection<FlightRecorderReporter> reporters;

    @Inject
    public FlightRecorderImpl(EventManager eventManager, Set<FlightRecorderProbe> probes, Set<FlightRecorderReporter> reporters) {
        this(Executors.newSingleThreadScheduledExecutor(), eventManager, probes, reporters, MINIMUM_REPORTING_DELAY_MS);
    }

    /**
     * Probes are started during construction, so building this object already has side effects on
     * every probe in the set.
     */
    public FlightRecorderImpl(ScheduledExecutorService executor, EventManager eventManager, Set<FlightRecorderProbe> probes, Set<FlightRecorderReporter> reporters, long minimumDelayMS) {
        this.executor = executor;
        this.probes = probes;
        this.reporters = reporters;

        this.minimumDelay = new MinimumDelay(minimumDelayMS);

        Log.info("generated flight recorder");

        for (FlightRecorderProbe probe : probes) {
            probe.start();
        }

        // A strong listener, so the shutdown hook that stops the probes stays registered for the
        // recorder's lifetime.
        eventManager.addStrongListener(ShutdownListener.class, new ShutdownListener() {
            public void cleanUp() {
                for (FlightRecorderProbe probe : probes) {
                    probe.stop();
                }
            }
        });
    }

    @Override
    public ReportDescription reportIncident() {
        // A null exception means the incident section shows only the two times and no stack trace.
        return reportIncident(null, 0);
    }

    @Override
    public ReportDescription reportIncident(int delayMS) {
        return reportIncident(null, delayMS);
    }

    @Override
    public ReportDescription reportIncident(Throwable exception, int delayMS) {
        return scheduleIncidentReport(exception, delayMS);
    }

    /**
     * Example with the 30000 ms default: a call at t=0 is accepted, a call at t=29999 returns null
     * and logs a warning, and a call at t=30000 is accepted. The check uses incidentTime, not the
     * time the report runs.
     */
    private ReportDescription scheduleIncidentReport(Throwable exception, int delayMS) {
        Date incidentTime = new Date();
        ReportDescriptionImpl reportDescription = null;

        if (minimumDelay.checkAndSet(incidentTime)) {
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
            // The zero-padded, second-resolution pattern makes later identifiers sort after
            // earlier ones, which name-sorted pruning of report files depends on.
            String reportIdentifier = dateFormat.format(new Date());
            reportDescription = new ReportDescriptionImpl(incidentTime, reportIdentifier);
            Runnable task = new CreateIncidentReportTask(exception, reportDescription);
            // Returns right away; the report is written later on the executor thread, and
            // isCompleted stays false until the task finishes.
            executor.schedule(task, delayMS, TimeUnit.MILLISECONDS);
        } else {
            Log.warning("Incident reporting skipped (too frequent incidents).");
        }

        return reportDescription;
    }

    /**
     * One task per accepted report; its fields hold per-report state that all reporters share.
     */
    private final class CreateIncidentReportTask implements Runnable {
        private final Throwable exception;
        private final ReportDescriptionImpl reportDescription;
        /**
         * Never reset between reporters, so the summary grows on each reporter pass because
         * writeProbe appends to it every time.
         */
        private final ByteArrayOutputStream reportProgressSummary;
        /**
         * Caches each probe's attachments after the first reporter asks for them, so later
         * reporters get the same list.
         */
        private final Map<FlightRecorderProbe, List<FlightRecorderAttachment>> attachments = new HashMap<>();

        private CreateIncidentReportTask(Throwable exception, ReportDescriptionImpl reportDescription) {
            this.exception = exception;
            this.reportDescription = reportDescription;
            this.reportProgressSummary = new ByteArrayOutputStream();
        }

        @Override
        public void run() {
            // The reporting time is taken when the task runs, so it trails the incident time by at
            // least the scheduled delay.
            doReportIncident(exception, new Date());
        }

        private void doReportIncident(Throwable exception, Date reportingTime) {
            FlightRecorderProbe meta = new IncidentProbe(exception, reportDescription.getIncidentTime(), reportingTime);
            for (FlightRecorderReporter reporter : reporters) {
                // Exceptions from one reporter are logged and close still runs, so the remaining
                // reporters still get their report.
                try {
                    reporter.open(reportDescription.getReportId());
                    writeReport(reporter, meta);
                } catch (Exception x) {
                    Log.error("Uncaught exception while reporting incident.", x);
                } finally {
                    reporter.close();
                }

                // The summary is published after each reporter, so a caller polling the
                // description sees partial progress.
                reportDescription.updateSummary(reportProgressSummary.toString());

            }

            // Set after the loop even if some reporters failed, so completed means attempted, not
            // succeeded.
            reportDescription.setCompleted(true);

        }

        private void writeReport(FlightRecorderReporter reporter, FlightRecorderProbe meta) {
            writeProbe(reporter, meta);

            for (FlightRecorderProbe probe : probes) {
                writeProbe(reporter, probe);
            }
        }

        private void writeProbe(FlightRecorderReporter reporter, FlightRecorderProbe probe) {

            PrintStream summary = new PrintStream(reportProgressSummary);

            PrintStream out = reporter.getWriter();

            // probe.write is called twice per reporter, once for the reporter's writer and once
            // for the summary, so a probe whose output changes between calls can make the two
            // copies differ.
            out.println("== " + probe.getName() + " ==");
            summary.println("== " + probe.getName() + " ==");
            out.println();
            probe.write(out);
            out.println();
            summary.println();
            probe.write(summary);
            summary.println();

            // Taken once per report and shared by all reporters, since taking them can drain a
            // probe (the controller window).
            reporter.addAttachments(attachments.computeIfAbsent(probe, FlightRecorderProbe::getFileAttachments));
        }
    }

    /**
     * A one-off probe that describes the incident itself; it has no attachments, and start and
     * stop do nothing.
     */
    private static class IncidentProbe implements FlightRecorderProbe {

        private final Throwable exception;
        private final Date incidentTime;
        private final Date reportingTime;

        public IncidentProbe(Throwable exception, Date incidentTime, Date reportingTime) {
            this.exception = exception;
            this.incidentTime = incidentTime;
            this.reportingTime = reportingTime;
        }

        @Override
        public String getName() {
            return "Incident Report";
        }

        @Override
        public void write(PrintStream out) {
            out.println("Incident Time: " + incidentTime);
            out.println("Reporting Time: " + reportingTime);
            if (exception != null) {
                out.println("Stack Trace:");
                exception.printStackTrace(out);
            }
        }

        @Override
        public List<FlightRecorderAttachment> getFileAttachments() {
            return Collections.emptyList();
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }
    }
}
