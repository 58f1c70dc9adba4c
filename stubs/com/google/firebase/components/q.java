// Stand-in for Firebase components' Dependency (com.google.firebase.components, named q by the
// callers): nothing reads it, so it keeps no interface.
package com.google.firebase.components;

public final class q {
    private q() {
    }

    /**
     * setOf: a dependency on the set of all instances of the interface.
     */
    public static q c(Class<?> anInterface) {
        return new q();
    }
}
