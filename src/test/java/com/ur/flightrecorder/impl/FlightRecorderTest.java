/*
 * Wires the recorder through Guice with FlightRecorderServiceBinder, as the host does, and runs
 * end-to-end checks. These cover the bound probes and reporter, the contents of a report zip and
 * its description, the rate limit on incidents, reading a report back and pruning old recordings.
 * They also cover what the system and controller-files probes attach, the real-time window fed by
 * a ControllerStandIn, and stopping the monitoring thread on shutdown. wire points user.home at a
 * fresh temporary folder before each test, and awaitReport polls a description until it completes,
 * then opens the zip under flightreports as a file system.
 */
package com.ur.flightrecorder.impl;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.ur.domain.Settings;
import com.ur.domain.event.ShutdownListener;
import com.ur.flightrecorder.FlightRecorder;
import com.ur.flightrecorder.FlightRecorderProbe;
import com.ur.flightrecorder.FlightRecorderReporter;
import com.ur.flightrecorder.ReportDescription;
import com.ur.host.ControllerStandIn;
import com.ur.injection.GuiceBinder;
import com.ur.util.event.EventManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The recorder's jobs as the host program joins them: FlightRecorderServiceBinder bound into Guice,
 * the real probes and the FileSystemReporter, with user.home in a temporary folder.
 */
public class FlightRecorderTest {
    /**
     * The summary's headings in the order they are expected to appear; sections keeps only lines
     * starting with "== ", so the comparison checks both presence and order.
     */
    private static final List<String> SECTIONS = Arrays.asList("== Incident Report ==",
            "== Controller Files Probe ==", "== Controller Probe ==", "== System Probe ==");

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private Injector injector;
    private FlightRecorder recorder;

    @Before
    public void wire() {
        // Set before the injector and recorder are created; reportPath and write build their paths
        // from the same temporary folder.
        System.setProperty("user.home", home.getRoot().getPath());
        System.setProperty("user.name", "tester");
        // Binds exactly what the bundle's own binder binds, through GuiceBinder, without starting
        // an OSGi framework.
        injector = Guice.createInjector(binder -> new FlightRecorderServiceBinder().bind(new GuiceBinder(binder)));
        recorder = injector.getInstance(FlightRecorder.class);
    }

    @After
    public void shutDown() {
        // Calls cleanUp on every registered ShutdownListener, as HostExample does before stopping
        // the bundle; shutdownEventStopsTheMonitoringThread relies on this ending the
        // ControllerMonitoringThread.
        for (ShutdownListener listener : injector.getInstance(EventManager.class).getListeners(ShutdownListener.class)) {
            listener.cleanUp();
        }
    }

    @Test
    public void wiringBuildsOneRecorderWithTheProbesAndReporterAndStartsTheProbes() {
        // A second lookup must give the object fetched in wire, so FlightRecorder is expected to
        // be bound as a single instance.
        assertSame(recorder, injector.getInstance(FlightRecorder.class));
        assertEquals(FlightRecorderImpl.class, recorder.getClass());
        assertEquals(classes(ControllerFilesProbe.class, ControllerMonitoringProbe.class, SystemProbe.class),
                classesOf(injector.getInstance(Key.get(new TypeLiteral<Set<FlightRecorderProbe>>() { }))));
        assertEquals(classes(FileSystemReporter.class), classesOf(reporters()));
        // At least one ControllerMonitoringThread must already be running right after wiring,
        // before any incident is reported.
        assertFalse(monitoringThreads().isEmpty());
    }

    @Test
    public void reportHoldsTheIncidentAndEveryProbeInSummaryAndDescription() throws Exception {
        ReportDescription description = recorder.reportIncident(new IllegalStateException("arm stuck"), 100);

        // Eight digits, then three two-digit groups joined by underscores, e.g. 20200101_00_00_06,
        // the form the recording file names below use.
        assertTrue(description.getReportId().matches("\\d{8}_\\d{2}_\\d{2}_\\d{2}"));
        // Writing is expected to finish asynchronously, so the zip is opened only after
        // awaitReport sees the description completed.
        try (FileSystem zip = awaitReport(description)) {
            List<String> summary = Files.readAllLines(zip.getPath("summary.log"));
            assertEquals(SECTIONS, sections(summary));
            assertTrue(summary.contains("java.lang.IllegalStateException: arm stuck"));
            // Expected even though no controller stream runs in this test.
            assertTrue(Files.exists(zip.getPath("files/realtimedata.csv")));
        }
        // The description's summary text must carry the same sections and exception line as
        // summary.log in the zip.
        List<String> described = Arrays.asList(description.getSummary().split("\n"));
        assertEquals(SECTIONS, sections(described));
        assertTrue(described.contains("java.lang.IllegalStateException: arm stuck"));
    }

    @Test
    public void secondIncidentWithinTheWindowIsSkipped() throws Exception {
        ReportDescription first = recorder.reportIncident();

        // Issued right after the first incident, this one falls inside the rate-limit window and
        // is expected to give null rather than a description.
        assertNull(recorder.reportIncident(0));
        try (FileSystem zip = awaitReport(first)) {
            // The first incident was reported without an exception, and its summary is expected to
            // hold no "Stack Trace:" line.
            assertFalse(Files.readAllLines(zip.getPath("summary.log")).contains("Stack Trace:"));
        }
        // Exactly one file in flightreports shows the skipped incident wrote nothing.
        assertEquals(1, new File(home.getRoot(), "flightreports").list().length);
    }

    @Test
    public void reporterReadsAReportBackByItsId() throws Exception {
        ReportDescription description = recorder.reportIncident(0);
        // Closed at once; this test needs only the completed zip on disk.
        awaitReport(description).close();
        FlightRecorderReporter reporter = reporters().iterator().next();

        Path copy = home.getRoot().toPath().resolve("copy.zip");
        // getReport gives the zip as a stream, which is copied and then compared byte for byte
        // with the file on disk.
        Files.copy(reporter.getReport(description.getReportId()), copy);
        assertArrayEquals(Files.readAllBytes(reportPath(description)), Files.readAllBytes(copy));
        // An ID with no recording must give null, not an exception.
        assertNull(reporter.getReport("20000101_00_00_00"));
    }

    @Test
    public void onlyTheFiveNewestRecordingsStay() throws Exception {
        // Six recordings whose IDs end 01 to 06 exist before the incident, beside a file that is
        // not a recording.
        File reports = home.newFolder("flightreports");
        for (int i = 1; i <= 6; i++) {
            assertTrue(new File(reports, "recording20200101_00_00_0" + i + ".zip").createNewFile());
        }
        assertTrue(new File(reports, "notes.txt").createNewFile());

        ReportDescription description = recorder.reportIncident();
        awaitReport(description).close();

        // After the new report, 01 and 02 must be gone, leaving 03 to 06 plus the new one, five
        // recordings in all; notes.txt must stay.
        assertEquals(new HashSet<>(Arrays.asList("recording20200101_00_00_03.zip", "recording20200101_00_00_04.zip",
                "recording20200101_00_00_05.zip", "recording20200101_00_00_06.zip",
                "recording" + description.getReportId() + ".zip", "notes.txt")),
                new HashSet<>(Arrays.asList(reports.list())));
    }

    @Test
    public void systemProbeWritesItsWholeSectionAndCommandOutputs() throws Exception {
        try (FileSystem zip = awaitReport(recorder.reportIncident())) {
            List<String> summary = Files.readAllLines(zip.getPath("summary.log"));
            // The slice runs from the heading to the end of the summary, so it holds the whole
            // section only because System Probe comes last, as SECTIONS also expects.
            List<String> section = summary.subList(summary.indexOf("== System Probe =="), summary.size());
            for (String heading : Arrays.asList("Boot Class Path:", "VM Version:", "System Properties:",
                    "Environment:", "Thread Dump:")) {
                assertTrue(heading, section.stream().anyMatch(line -> line.startsWith(heading)));
            }
            // Checks only a header word that df and ps print, Filesystem and PID, so the test
            // needs both commands on the machine.
            assertTrue(new String(Files.readAllBytes(zip.getPath("files/df"))).contains("Filesystem"));
            assertTrue(new String(Files.readAllBytes(zip.getPath("files/ps"))).contains("PID"));
        }
    }

    @Test
    public void controllerFilesProbeAttachesConfigsLogsAndTheNewestRotatedLog() throws Exception {
        write(".urcontrol/urcontrol.conf", "urcontrol");
        write(".urcontrol/safety.conf", "safety");
        String logs = ".urcontrol/daemon/log/urcontrolLog/";
        write(logs + "current", "current log");
        // Two rotated logs besides current; the test expects current as URControl.log.0 and the
        // file holding "newest log" as URControl.log.1, with "older log" attached under neither
        // name.
        write(logs + "@400000006000000000000000.s", "older log");
        write(logs + "@400000006100000000000000.s", "newest log");
        write("ur-gui.log", "gui log");

        try (FileSystem zip = awaitReport(recorder.reportIncident())) {
            assertEquals("urcontrol", read(zip, "files/urcontrol/urcontrol.conf"));
            assertEquals("safety", read(zip, "files/urcontrol/safety.conf"));
            assertEquals("current log", read(zip, "files/urcontrol/URControl.log.0"));
            assertEquals("newest log", read(zip, "files/urcontrol/URControl.log.1"));
            assertEquals("gui log", read(zip, "files/ur-gui.log"));
            // No calibration.conf was written, so its absence shows that missing configs are
            // skipped; ur-gui.bak likewise.
            assertFalse(Files.exists(zip.getPath("files/urcontrol/calibration.conf")));
            assertFalse(Files.exists(zip.getPath("files/ur-gui.bak")));
        }
    }

    @Test
    public void reportHoldsTheLastRealTimePackagesInStreamingOrder() throws Exception {
        assertReportHoldsTheStreamedWindow();
    }

    @Test
    public void aSecondReporterGetsTheSameRealTimeWindow() throws Exception {
        // Cleans up the injector made in wire before replacing it, so its monitoring thread stops
        // rather than run beside the new injector's; @After then cleans up the new one.
        shutDown();
        injector = Guice.createInjector(binder -> {
            GuiceBinder guiceBinder = new GuiceBinder(binder);
            new FlightRecorderServiceBinder().bind(guiceBinder);
            // Adds a second member to the same Set<FlightRecorderReporter>, so the recorder is
            // built with two reporters.
            guiceBinder.bindToExtensionPoint(FlightRecorderReporter.class, SecondReporter.class);
        });
        recorder = injector.getInstance(FlightRecorder.class);
        // both reporters write the same zip, so it holds what the later one received
        assertReportHoldsTheStreamedWindow();
    }

    /** A second reporter bound beside the bundle's own. */
    public static class SecondReporter extends FileSystemReporter {
    }

    private void assertReportHoldsTheStreamedWindow() throws Exception {
        // Three rows of three values. ControllerStandIn sends them in a cycle, so any run of
        // streamed packages is a rotation of these rows.
        List<String> rows = Arrays.asList("1.0,2.5,-3.0", "4.0,5.5,-6.0", "7.0,8.5,-9.0");
        File csv = home.newFile("controller.csv");
        Files.write(csv.toPath(), rows);
        ControllerStandIn standIn = new ControllerStandIn(csv);
        standIn.start();
        try {
            // the probe reconnects within a second, then the stand-in sends ten packages a second
            Thread.sleep(3000);
            try (FileSystem zip = awaitReport(recorder.reportIncident())) {
                // The most lines the realtimedata.csv file may hold.
                int windowSize = Settings.flightRecorderWindowSizeInSeconds();
                List<String> lines = Files.readAllLines(zip.getPath("files/realtimedata.csv"));
                // After about three seconds at ten packages a second, more than three packages
                // have arrived, so the file must hold more rows than the CSV but no more than the
                // window; with a window of 10, that is 4 to 10 lines.
                assertTrue(lines.toString(), lines.size() > rows.size() && lines.size() <= windowSize);
                // The window may start at any row, so the first line fixes the offset and each
                // next line must be the next row modulo 3; e.g. first = 2 expects rows 2, 0, 1, 2
                // and so on.
                int first = rows.indexOf(lines.get(0));
                for (int i = 0; i < lines.size(); i++) {
                    assertEquals(rows.get((first + i) % rows.size()), lines.get(i));
                }
                assertTrue(Files.readAllLines(zip.getPath("summary.log")).contains("Window Size: " + windowSize));
            }
        } finally {
            // In finally so port 30003 is released for the next test even when an assertion fails.
            standIn.close();
        }
    }

    @Test
    public void shutdownEventStopsTheMonitoringThread() throws Exception {
        // Captured before shutdown so the same threads can be joined afterwards.
        List<Thread> threads = monitoringThreads();
        assertFalse(threads.isEmpty());

        shutDown();

        for (Thread thread : threads) {
            // Gives each thread up to five seconds to end after cleanUp.
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    private Set<FlightRecorderReporter> reporters() {
        return injector.getInstance(Key.get(new TypeLiteral<Set<FlightRecorderReporter>>() { }));
    }

    private Path reportPath(ReportDescription description) {
        return home.getRoot().toPath().resolve("flightreports/recording" + description.getReportId() + ".zip");
    }

    private FileSystem awaitReport(ReportDescription description) throws Exception {
        // Polls every 100 ms up to 300 times, about 30 seconds, before the assertion fails on an
        // unfinished report.
        for (int i = 0; i < 300 && !description.isCompleted(); i++) {
            Thread.sleep(100);
        }
        assertTrue(description.isCompleted());
        // Opens the zip through the JDK zip file system so entries read as paths, and the caller
        // must close it. The cast selects the ClassLoader overload, since a bare null can be
        // ambiguous between two-argument overloads.
        return FileSystems.newFileSystem(reportPath(description), (ClassLoader) null);
    }

    private void write(String name, String content) throws IOException {
        Path path = home.getRoot().toPath().resolve(name);
        Files.createDirectories(path.getParent());
        Files.write(path, content.getBytes("UTF-8"));
    }

    private static String read(FileSystem zip, String name) throws IOException {
        return new String(Files.readAllBytes(zip.getPath(name)), "UTF-8");
    }

    private static List<String> sections(List<String> lines) {
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            // Keeps only headings, in the order they appear.
            if (line.startsWith("== ")) {
                result.add(line);
            }
        }
        return result;
    }

    private static Set<Class<?>> classes(Class<?>... classes) {
        return new HashSet<>(Arrays.asList(classes));
    }

    private static Set<Class<?>> classesOf(Set<?> objects) {
        Set<Class<?>> result = new HashSet<>();
        for (Object each : objects) {
            // Gathers runtime classes into a set, so the comparison ignores order and counts each
            // class once.
            result.add(each.getClass());
        }
        return result;
    }

    private static List<Thread> monitoringThreads() {
        List<Thread> result = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by type, not name, and getAllStackTraces lists only live
            // threads.
            if (thread instanceof ControllerMonitoringThread) {
                result.add(thread);
            }
        }
        return result;
    }
}
