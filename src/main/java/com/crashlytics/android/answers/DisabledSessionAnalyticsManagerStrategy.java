/*
 * Implements both analytics-strategy calls with empty bodies, so event builders and settings
 * updates handed to this strategy have no effect.
 */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.services.events.DisabledEventsStrategy;
import io.fabric.sdk.android.services.settings.AnalyticsSettingsData;

class DisabledSessionAnalyticsManagerStrategy extends DisabledEventsStrategy implements SessionAnalyticsManagerStrategy {
    DisabledSessionAnalyticsManagerStrategy() {

    }

    @Override
    public void processEvent(SessionEvent.Builder eventBuilder) {

    }

    @Override
    public void setAnalyticsSettingsData(AnalyticsSettingsData analyticsSettingsData, String protocolAndHostOverride) {

    }
}
