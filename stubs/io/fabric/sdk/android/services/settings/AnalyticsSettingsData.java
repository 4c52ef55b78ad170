package io.fabric.sdk.android.services.settings;

/**
 * Stand-in for the analytics SDK's analytics settings data (not served): only passed around,
 * never read.
 */
public class AnalyticsSettingsData {
}
