package prirelor.gmmp.events;

/**
 * The library's files changed on the device.
 */
public class LibraryModifiedEvent
{
}
