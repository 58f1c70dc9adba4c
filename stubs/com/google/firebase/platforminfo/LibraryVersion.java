// Stand-in for Firebase's LibraryVersion (com.google.firebase.platforminfo): a library name and
// its version.
package com.google.firebase.platforminfo;

public abstract class LibraryVersion {
    public abstract String getLibraryName();

    public abstract String getVersion();
}
