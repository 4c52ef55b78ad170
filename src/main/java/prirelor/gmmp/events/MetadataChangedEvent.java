package prirelor.gmmp.events;

/**
 * A song's tags changed.
 */
public class MetadataChangedEvent
{
}
