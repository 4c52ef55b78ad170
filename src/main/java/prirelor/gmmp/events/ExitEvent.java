package prirelor.gmmp.events;

/**
 * Asks the open screens to close: the settings screen finishes, the main screen restarts the app.
 */
public class ExitEvent
{
}
