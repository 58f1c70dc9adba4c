// Stand-in for Firebase's GlobalLibraryVersionRegistrar (com.google.firebase.platforminfo, named
// com.google.firebase.d.d_2 by the callers): no library registers a version here.
package com.google.firebase.d;

import java.util.Collections;
import java.util.Set;

public class d_2 {
    private static final d_2 instance = new d_2();

    /**
     * getInstance.
     */
    public static d_2 a() {
        return instance;
    }

    /**
     * getRegisteredVersions.
     */
    public Set<e_2> b() {
        return Collections.emptySet();
    }
}
