// Stand-in for Firebase's LibraryVersion (com.google.firebase.platforminfo, named
// com.google.firebase.d.e_2 by the callers): a library name and its version.
package com.google.firebase.d;

public abstract class e_2 {
    /**
     * getLibraryName.
     */
    public abstract String a();

    /**
     * getVersion.
     */
    public abstract String b();
}
