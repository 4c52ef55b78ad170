/*
 * Lifecycle hook the service starts and stops alongside itself; start does nothing, and stop only
 * drops the service reference.
 */
package prirelor.gmmp.core;

/**
 * Keeps home-screen widgets in step with the player while started. The app has no widget
 * provider, so there is nothing to update.
 */
public class WidgetUpdater
{
    private MusicService service;

    public WidgetUpdater(MusicService service) {
        this.service = service;
    }

    public void start() {
    }

    public void stop() {
        service = null;
    }
}
