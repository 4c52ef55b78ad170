package com.crashlytics.android.answers;

/**
 * Stand-in for the analytics SDK's session event (not served): an event type with the metadata
 * of the install that sent it.
 */
final class SessionEvent {
    enum Type { CREATE, START, RESUME, SAVE_INSTANCE_STATE, PAUSE, STOP, DESTROY, ERROR, CRASH, CUSTOM }

    final SessionEventMetadata sessionEventMetadata;
    final Type type;

    private SessionEvent(SessionEventMetadata sessionEventMetadata, Type type) {
        this.sessionEventMetadata = sessionEventMetadata;
        this.type = type;
    }

    static class Builder {
        final Type type;

        Builder(Type type) {
            this.type = type;
        }

        SessionEvent build(SessionEventMetadata sessionEventMetadata) {
            return new SessionEvent(sessionEventMetadata, type);
        }
    }
}
