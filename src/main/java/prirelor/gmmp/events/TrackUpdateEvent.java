/*
 * Keeps the raw, untyped Hashtable it is given without copying it, so the poster and all receivers
 * share one table.
 */
package prirelor.gmmp.events;

import java.util.Hashtable;

/**
 * Songs whose file moved or changed: each old path is mapped to its new path.
 */
public class TrackUpdateEvent
{
    private final Hashtable changes;

    public TrackUpdateEvent(Hashtable changes) {
        this.changes = changes;
    }

    public Hashtable getChanges() {
        return changes;
    }
}
