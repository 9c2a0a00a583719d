/*
 * Installs the jar at HostExample.BUNDLE_JAR into a freshly started framework and starts it. It
 * checks that exactly one ServicesBinder service is registered and that the service is a
 * FlightRecorderServiceBinder. It then checks that stopping the bundle leaves no such service.
 */
package com.ur.flightrecorder.impl;

import com.ur.host.HostExample;
import com.ur.injection.ServicesBinder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The built bundle jar started and stopped in Apache Felix.
 */
public class ActivatorTest {
    /**
     * Gives each run an empty folder for the framework cache, so no installed bundle carries over
     * from an earlier run.
     */
    @Rule
    public TemporaryFolder cache = new TemporaryFolder();

    @Test
    public void bundleRegistersOneServicesBinderWhileActive() throws Exception {
        Framework framework = HostExample.startFramework(cache.getRoot());
        try {
            BundleContext context = framework.getBundleContext();
            Bundle bundle = context.installBundle(HostExample.BUNDLE_JAR.toURI().toString());
            bundle.start();
            ServiceReference<?>[] services = context.getServiceReferences(ServicesBinder.class.getName(), null);
            assertEquals(1, services.length);
            assertEquals(FlightRecorderServiceBinder.class.getName(), context.getService(services[0]).getClass().getName());

            bundle.stop();
            // In OSGi, getServiceReferences returns null rather than an empty array when nothing
            // matches, so assertNull is the check that stop unregistered the service.
            assertNull(context.getServiceReferences(ServicesBinder.class.getName(), null));
        } finally {
            // Runs in finally so the framework is shut down even when an assertion fails;
            // waitForStop then waits up to ten seconds for it.
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}
