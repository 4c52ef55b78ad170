package com.crashlytics.android.answers;

import b.a.a.a.a.d.a_2;
import b.a.a.a.a.g.b_2;

/**
 * Strategy for when analytics is off. Every event and settings update is ignored.
 */
class DisabledSessionAnalyticsManagerStrategy extends a_2 implements SessionAnalyticsManagerStrategy {
    DisabledSessionAnalyticsManagerStrategy() {

    }

    @Override
    public void processEvent(SessionEvent.Builder eventBuilder) {

    }

    @Override
    public void setAnalyticsSettingsData(b_2 analyticsSettingsData, String protocolAndHostOverride) {

    }
}
