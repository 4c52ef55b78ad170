/*
 * Checks that license checking ends as unlicensed: the check reports no license and the unlicensed
 * status, yet does not flag the copy as invalid.
 */
package prirelor.gmmp.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    @Test
    public void theCheckRefusesSoTheCopyIsUnlicensed() {
        Context context = RuntimeEnvironment.getApplication();

        assertFalse(LicenseChecker.isLicensed(context));
        assertEquals(LicenseChecker.STATUS_UNLICENSED, LicenseChecker.getLicenseStatus(context));
        // Being unlicensed is a separate result from being an invalid copy, so this stays false.
        assertFalse(LicenseChecker.isInvalidCopy(context));
    }
}
