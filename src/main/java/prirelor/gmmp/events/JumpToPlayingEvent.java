package prirelor.gmmp.events;

/**
 * Asks the open list to scroll to the playing item.
 */
public class JumpToPlayingEvent
{
}
