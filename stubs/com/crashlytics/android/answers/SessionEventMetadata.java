package com.crashlytics.android.answers;

/**
 * Stand-in for the analytics SDK's event metadata (not served): the install the event came from.
 */
final class SessionEventMetadata {
    final String installationId;
    final String betaDeviceToken;

    SessionEventMetadata(String installationId, String betaDeviceToken) {
        this.installationId = installationId;
        this.betaDeviceToken = betaDeviceToken;
    }
}
