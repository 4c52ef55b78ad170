/*
 * Checks that the market type comes from the installer package recorded for the app. With no
 * installer it is the web market, and with the Amazon store's package it is the Amazon market.
 */
package prirelor.gmmp.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void marketTypeFollowsTheInstallingStore() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(DeviceInfo.MARKET_WEB, DeviceInfo.getMarketType(context));

        // Robolectric's package manager lets the test record the installer package for this app.
        context.getPackageManager().setInstallerPackageName("prirelor.gmmp", "com.amazon.venezia");
        assertEquals(DeviceInfo.MARKET_AMAZON, DeviceInfo.getMarketType(context));
    }
}
