package io.fabric.sdk.android.services.events;

/**
 * Stand-in for the analytics SDK's disabled events strategy (not served): a strategy that records
 * and sends nothing.
 */
public class DisabledEventsStrategy implements EventsStrategy {
}
