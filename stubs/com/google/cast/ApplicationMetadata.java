// Stand-in for the old Cast SDK's com.google.cast.ApplicationMetadata: the receiver application
// that a session started.
package com.google.cast;

public final class ApplicationMetadata {
    private final String applicationId;

    ApplicationMetadata(String applicationId) {
        this.applicationId = applicationId;
    }

}
