/*
 * A plain holder: the screen number is a public field that can still be changed after
 * construction.
 */
package prirelor.gmmp.adapters;

/**
 * Asks the settings activity to open one settings screen: the PrefsFragment type 0 to 9.
 */
public class SettingsEvent {
    public int settingsScreen;

    public SettingsEvent(int settingsScreen) {
        this.settingsScreen = settingsScreen;
    }
}
