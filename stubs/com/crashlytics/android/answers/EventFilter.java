package com.crashlytics.android.answers;

/**
 * Stand-in for the analytics SDK's event filter (not served): decides which events are dropped.
 */
interface EventFilter {
    boolean skipEvent(SessionEvent event);
}
