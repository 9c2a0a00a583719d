package com.ur.injection;

import com.google.inject.multibindings.Multibinder;

/**
 * Stand-in for the host program's injector (not part of the bundle): hands a bundle's bindings to
 * Guice, where an extension point becomes a Multibinder set of its type. The host builds its
 * injector with {@code Guice.createInjector(b -> servicesBinder.bind(new GuiceBinder(b)))}.
 */
public class GuiceBinder implements Binder {
    private final com.google.inject.Binder binder;

    public GuiceBinder(com.google.inject.Binder binder) {
        this.binder = binder;
    }

    @Override
    public <T> void bindToExtensionPoint(Class<T> extensionPoint, Class<? extends T> implementation) {
        Multibinder.newSetBinder(binder, extensionPoint).addBinding().to(implementation);
    }

    @Override
    public <T> void bindClass(Class<T> type, Class<? extends T> implementation) {
        binder.bind(type).to(implementation);
    }
}
