/*
 * Reports JVM and host state as text and gathers log files and command output as attachments.
 * write prints, in order: storage, memory, load and class-loading figures with runtime details,
 * then every system property, every environment variable and a list of live threads.
 * getFileAttachments passes three log files and two commands to an AttachmentCollector. start and
 * stop do nothing, so the probe keeps no state between reports.
 */
package com.ur.flightrecorder.impl;

import com.ur.flightrecorder.FlightRecorderAttachment;
import com.ur.flightrecorder.FlightRecorderProbe;

import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class SystemProbe implements FlightRecorderProbe {
	/**
	 * 1024 * 1024 = 1,048,576, the length passed to the collector with each log file.
	 */
	private static final int LOG_TAIL_LENGTH = 1024 * 1024;

	@Inject
	public SystemProbe() {
	}

	@Override
	public String getName() {
		return "System Probe";
	}

	@Override
	public void write(PrintStream s) {
		writeStatistics(s);
		writeSystemProperties(s);
		writeEnvironment(s);
		writeThreadDump(s);
	}

	private void writeStatistics(PrintStream s) {
		// "." is the working directory, so the two storage figures, in bytes, describe the file
		// system that holds it.
		File f = new File(".");

		s.println("System Time: " + new Date());
		s.println("Free Storage: " + f.getFreeSpace());
		s.println("Total Storage: " + f.getTotalSpace());
		s.println("Free Memory: " + Runtime.getRuntime().freeMemory());
		s.println("Total Memory: " + Runtime.getRuntime().totalMemory());
		s.println("Max Memory: " + Runtime.getRuntime().maxMemory());
		// getSystemLoadAverage returns a negative value where the platform cannot provide one, and
		// that value is printed as is.
		s.println("System Load Average: " + ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
		s.println("Loaded Class Count: " + ManagementFactory.getClassLoadingMXBean().getLoadedClassCount());
		s.println("Total Loaded Class Count: " + ManagementFactory.getClassLoadingMXBean().getTotalLoadedClassCount());
		// getBootClassPath throws UnsupportedOperationException when boot class path is
		// unsupported, so the check comes first.
		s.println("Boot Class Path: " + (ManagementFactory.getRuntimeMXBean().isBootClassPathSupported()
				? ManagementFactory.getRuntimeMXBean().getBootClassPath() : "not supported"));
		s.println("Class Path: " + ManagementFactory.getRuntimeMXBean().getClassPath());
		s.println("Library Path: " + ManagementFactory.getRuntimeMXBean().getLibraryPath());
		// Uptime in milliseconds since the JVM started.
		s.println("VM Uptime: " + ManagementFactory.getRuntimeMXBean().getUptime());
		s.println("VM Name: " + ManagementFactory.getRuntimeMXBean().getVmName());
		s.println("VM Vendor: " + ManagementFactory.getRuntimeMXBean().getVmVendor());
		s.println("VM Version: " + ManagementFactory.getRuntimeMXBean().getVmVersion());
		s.println();
	}

	private void writeEnvironment(PrintStream s) {
		s.println("Environment:");
		for (Map.Entry<String, String> e : System.getenv().entrySet()) {
			s.println(e.getKey() + "=" + e.getValue());
		}
		s.println();
	}

	private void writeSystemProperties(PrintStream s) {
		s.println("System Properties:");
		for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
			s.println(e.getKey() + "=" + e.getValue());
		}
		s.println();
	}

	private void writeThreadDump(PrintStream s) {
		s.println("Thread Dump:");
		// Only each thread's id, name and state are printed; the stack trace array in each entry
		// is not used.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			s.format("Thread #%s: %s (%s)\n", t.getId(), t.getName(), t.getState());
		}
		s.println();
	}

	@Override
	public List<FlightRecorderAttachment> getFileAttachments() {
		AttachmentCollector collector = new AttachmentCollector();
		collector.collect(new File("/var/log/critical"), LOG_TAIL_LENGTH);
		collector.collect(new File("/var/log/kern.log"), LOG_TAIL_LENGTH);
		collector.collect(new File("/var/log/Xorg.0.log"), LOG_TAIL_LENGTH);
		collector.collect(new FlightRecorderCommandAttachment("df", "df -h"));
		collector.collect(new FlightRecorderCommandAttachment("ps", "ps -eLo pid,tid,class,rtprio,ni,pri,psr,pcpu,stat,wchan:20,comm"));
		return collector.asList();
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}
}
