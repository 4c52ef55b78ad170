package android.support.v7.app;

/**
 * Stand-in for the mediarouter library's MediaRouteDialogFactory (not served here): makes the
 * route chooser stand-in.
 */
public class MediaRouteDialogFactory
{
    private static final MediaRouteDialogFactory DEFAULT = new MediaRouteDialogFactory();

    public static MediaRouteDialogFactory getDefault() {
        return DEFAULT;
    }

    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new MediaRouteChooserDialogFragment();
    }
}
