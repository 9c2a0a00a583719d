package com.ur.injection;

/**
 * Stand-in for the host program's type (not part of the bundle): a service through which a bundle
 * hands its bindings to the host's injector.
 */
public interface ServicesBinder {
    void bind(Binder binder);

    void load(Builder builder);
}
