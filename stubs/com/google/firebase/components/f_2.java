// Stand-in for Firebase components' ComponentContainer (com.google.firebase.components, named f_2
// by the callers).
package com.google.firebase.components;

import java.util.Set;

public interface f_2 {
    /**
     * setOf: every registered instance of the interface.
     */
    <T> Set<T> d(Class<T> anInterface);
}
