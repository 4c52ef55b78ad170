/*
 * Extends the events strategy with two calls: applying analytics settings with a protocol-and-host
 * override, and handling a session event builder.
 */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.services.events.EventsStrategy;
import io.fabric.sdk.android.services.settings.AnalyticsSettingsData;

interface SessionAnalyticsManagerStrategy extends EventsStrategy {
    void setAnalyticsSettingsData(AnalyticsSettingsData analyticsSettingsData, String protocolAndHostOverride);
    void processEvent(SessionEvent.Builder builder);
}
