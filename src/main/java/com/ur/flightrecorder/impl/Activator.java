/*
 * When the OSGi bundle starts, registers a FlightRecorderServiceBinder under the ServicesBinder
 * interface name, and unregisters it when the bundle stops. stop depends on start having set
 * registration.
 */
package com.ur.flightrecorder.impl;

import com.ur.injection.ServicesBinder;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
    private ServiceRegistration registration;

    public void start(final BundleContext context) throws Exception {

        registration = context.registerService(
                ServicesBinder.class.getName(),
                new FlightRecorderServiceBinder(),
                null
        );
    }

    public void stop(final BundleContext context) throws Exception {
        registration.unregister();
    }
}
