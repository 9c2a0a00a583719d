/*
 * Registers the flight recorder with the injection binder. Three probe classes and one reporter
 * class are bound to their extension points, and FlightRecorder is bound to FlightRecorderImpl,
 * whose constructor receives those sets. load does nothing.
 */
package com.ur.flightrecorder.impl;

import com.ur.flightrecorder.FlightRecorder;
import com.ur.flightrecorder.FlightRecorderProbe;
import com.ur.flightrecorder.FlightRecorderReporter;
import com.ur.injection.Binder;
import com.ur.injection.Builder;
import com.ur.injection.ServicesBinder;

public class FlightRecorderServiceBinder implements ServicesBinder {
	@Override
	public void bind(Binder binder) {
		binder.bindToExtensionPoint(FlightRecorderProbe.class, ControllerFilesProbe.class);
		binder.bindToExtensionPoint(FlightRecorderProbe.class, ControllerMonitoringProbe.class);
		binder.bindToExtensionPoint(FlightRecorderProbe.class, SystemProbe.class);
		binder.bindToExtensionPoint(FlightRecorderReporter.class, FileSystemReporter.class);
		binder.bindClass(FlightRecorder.class, FlightRecorderImpl.class);
	}

	@Override
	public void load(Builder builder) {
	}
}
