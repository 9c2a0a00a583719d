package com.ur.injection;

/**
 * Stand-in for the host program's type (not part of the bundle): collects a bundle's bindings.
 */
public interface Binder {
    /**
     * Adds the implementation to the set injected for the extension point type.
     */
    <T> void bindToExtensionPoint(Class<T> extensionPoint, Class<? extends T> implementation);

    /**
     * Links the type to the implementation.
     */
    <T> void bindClass(Class<T> type, Class<? extends T> implementation);
}
