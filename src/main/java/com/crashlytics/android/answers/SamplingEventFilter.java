/*
 * Decides, for each session event, whether to drop it by sampling lifecycle and error events by
 * installation id.
 */
package com.crashlytics.android.answers;

import java.util.HashSet;
import java.util.Set;

/**
 * Skips events of the sampled types for non-beta installs whose installation id hash
 * is not a multiple of the sampling rate.
 */
class SamplingEventFilter implements EventFilter {

    /**
     * Only these lifecycle and error types are sampled, so this filter never skips an event of any
     * other type.
     */
    static final Set EVENTS_TYPE_TO_SAMPLE = new HashSet() {
        {
            add(SessionEvent.Type.CREATE);
            add(SessionEvent.Type.START);
            add(SessionEvent.Type.RESUME);
            add(SessionEvent.Type.SAVE_INSTANCE_STATE);
            add(SessionEvent.Type.PAUSE);
            add(SessionEvent.Type.STOP);
            add(SessionEvent.Type.DESTROY);
            add(SessionEvent.Type.ERROR);
        }
    };

    final int samplingRate;

    public SamplingEventFilter(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    @Override
    public boolean skipEvent(SessionEvent event) {
        final boolean eventMatchesFilter = EVENTS_TYPE_TO_SAMPLE.contains(event.type) && event.sessionEventMetadata.betaDeviceToken == null;
        // Abs is applied after the remainder, so negative hashes behave like positive ones. With
        // rate 10, hash 37 gives 7 and the event is skipped, while hash -30 gives 0 and it is
        // kept. A rate of 1 keeps every event, and a rate of 0 makes % throw ArithmeticException.
        final boolean eventDoesNotMatchSample = Math.abs(event.sessionEventMetadata.installationId.hashCode() % samplingRate) != 0;
        return eventMatchesFilter && eventDoesNotMatchSample;
    }
}
