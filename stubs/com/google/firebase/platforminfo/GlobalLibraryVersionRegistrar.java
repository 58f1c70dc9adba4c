// Stand-in for Firebase's GlobalLibraryVersionRegistrar (com.google.firebase.platforminfo): no
// library registers a version here.
package com.google.firebase.platforminfo;

import java.util.Collections;
import java.util.Set;

public class GlobalLibraryVersionRegistrar {
    private static final GlobalLibraryVersionRegistrar instance = new GlobalLibraryVersionRegistrar();

    public static GlobalLibraryVersionRegistrar getInstance() {
        return instance;
    }

    public Set<LibraryVersion> getRegisteredVersions() {
        // Always an empty, immutable set; Firebase returns the versions registered with it.
        return Collections.emptySet();
    }
}
