package com.crashlytics.android.answers;

import b.a.a.a.a.d.j;
import b.a.a.a.a.g.b_2;

/**
 * The disabled strategy implements both methods as no-ops.
 */
interface SessionAnalyticsManagerStrategy extends j {
    void setAnalyticsSettingsData(b_2 analyticsSettingsData, String protocolAndHostOverride);
    void processEvent(SessionEvent.Builder builder);
}
