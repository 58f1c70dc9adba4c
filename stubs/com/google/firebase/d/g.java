// Stand-in for Firebase's UserAgentPublisher (com.google.firebase.platforminfo, named
// com.google.firebase.d.g by the callers).
package com.google.firebase.d;

public interface g {
    /**
     * getUserAgent.
     */
    String a();
}
