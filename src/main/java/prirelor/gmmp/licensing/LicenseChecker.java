/*
 * Static helpers that ask LicenseServer about this package and fold its answer into three
 * statuses. The helpers keep no state. Every call, including isLicensed and isInvalidCopy, queries
 * the server again.
 */
package prirelor.gmmp.licensing;

import android.content.Context;

/**
 * Asks the licence server whether this copy is licensed, and turns its answer into the status
 * the screens use: 0 not valid (the server cannot vouch for this copy), 1 unlicensed (the free
 * trial), 2 licensed.
 */
public class LicenseChecker
{
    public static final int STATUS_NOT_VALID = 0;
    public static final int STATUS_UNLICENSED = 1;
    public static final int STATUS_LICENSED = 2;

    public static int getLicenseStatus(Context context)
    {
        switch (LicenseServer.check(context.getPackageName())) {
            case LicenseServer.LICENSED:
                return STATUS_LICENSED;
            case LicenseServer.NOT_LICENSED:
                return STATUS_UNLICENSED;
            // Every answer other than LICENSED and NOT_LICENSED lands here,
            // ERROR_NOT_MARKET_MANAGED among them.
            default:
                return STATUS_NOT_VALID;
        }
    }

    public static boolean isLicensed(Context context)
    {
        return getLicenseStatus(context) == STATUS_LICENSED;
    }

    /** The server reports that this copy's package is not the one sold. */
    public static boolean isInvalidCopy(Context context)
    {
        return LicenseServer.check(context.getPackageName()) == LicenseServer.ERROR_NOT_MARKET_MANAGED;
    }
}
