package io.fabric.sdk.android.services.events;

/**
 * Stand-in for the analytics SDK's events strategy (not served): the type the session strategies
 * extend. Nothing calls its members.
 */
public interface EventsStrategy {
}
