package com.ur.host;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.ur.domain.event.ShutdownListener;
import com.ur.flightrecorder.FlightRecorder;
import com.ur.flightrecorder.FlightRecorderReporter;
import com.ur.flightrecorder.ReportDescription;
import com.ur.injection.GuiceBinder;
import com.ur.injection.ServicesBinder;
import com.ur.util.event.EventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Example of the host program's part (a stand-in, not part of the bundle): starts the built bundle
 * in an embedded Apache Felix, binds its ServicesBinder into Guice, reports incidents, reads the
 * reports back and shuts down.
 * <p/>
 * Arguments: a delay in ms, then incident messages; with no message one incident without an
 * exception is reported.
 */
public final class HostExample {
    /**
     * The host's packages that the system bundle exports to the bundle from this class path.
     */
    private static final String HOST_PACKAGES = "com.ur.injection,com.ur.util.logging,com.ur.util.event,"
            + "com.ur.domain,com.ur.domain.event,javax.inject,com.ur.flightrecorder;version=1.0.0";

    public static final File BUNDLE_JAR = new File("target/com.ur.flightrecorder.jar");

    private HostExample() {
    }

    /**
     * Starts a Felix framework that keeps its cache in the given folder.
     */
    public static Framework startFramework(File cache) throws BundleException {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, HOST_PACKAGES);
        config.put(Constants.FRAMEWORK_STORAGE, cache.getAbsolutePath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = new Felix(config);
        framework.start();
        return framework;
    }

    public static void main(String[] args) throws Exception {
        int delay = Integer.parseInt(args[0]);
        Framework framework = startFramework(Files.createTempDirectory("felix").toFile());
        BundleContext context = framework.getBundleContext();
        Bundle bundle = context.installBundle(BUNDLE_JAR.toURI().toString());
        bundle.start();

        ServicesBinder services = context.getService(context.getServiceReference(ServicesBinder.class));
        Injector injector = Guice.createInjector(binder -> services.bind(new GuiceBinder(binder)));
        FlightRecorder recorder = injector.getInstance(FlightRecorder.class);

        List<ReportDescription> reports = new ArrayList<>();
        for (int i = 1; i < Math.max(args.length, 2); i++) {
            ReportDescription report = i < args.length
                    ? recorder.reportIncident(new Exception(args[i]), delay) : recorder.reportIncident(delay);
            System.out.println(report == null ? "Incident skipped" : "Report ID: " + report.getReportId());
            if (report != null) {
                reports.add(report);
            }
        }

        Set<FlightRecorderReporter> reporters
                = injector.getInstance(Key.get(new TypeLiteral<Set<FlightRecorderReporter>>() { }));
        for (ReportDescription report : reports) {
            while (!report.isCompleted()) {
                Thread.sleep(100);
            }
            System.out.println("Summary of " + report.getReportId() + ":");
            System.out.println(report.getSummary());
            for (FlightRecorderReporter reporter : reporters) {
                System.out.println(reporter.getClass().getSimpleName() + ": " + size(reporter.getReport(report.getReportId())));
            }
        }

        for (ShutdownListener listener : injector.getInstance(EventManager.class).getListeners(ShutdownListener.class)) {
            listener.cleanUp();
        }
        bundle.stop();
        framework.stop();
        framework.waitForStop(10000);
        System.exit(0);
    }

    private static String size(InputStream report) throws IOException {
        if (report == null) {
            return "no report";
        }
        long bytes = 0;
        try (InputStream in = report) {
            while (in.read() != -1) {
                bytes++;
            }
        }
        return bytes + " bytes";
    }
}
