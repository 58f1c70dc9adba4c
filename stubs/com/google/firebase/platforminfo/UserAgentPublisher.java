// Stand-in for Firebase's UserAgentPublisher (com.google.firebase.platforminfo).
package com.google.firebase.platforminfo;

public interface UserAgentPublisher {
    String getUserAgent();
}
