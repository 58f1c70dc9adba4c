// Stand-in for Firebase components' Dependency (com.google.firebase.components, named q by the
// callers).
package com.google.firebase.components;

public final class q {
    private final Class<?> anInterface;

    private q(Class<?> anInterface) {
        this.anInterface = anInterface;
    }

    /**
     * setOf: a dependency on the set of all instances of the interface.
     */
    public static q c(Class<?> anInterface) {
        return new q(anInterface);
    }
}
