/*
 * Callback that receives a licence check's outcome on the main thread.
 */
package prirelor.gmmp.license;

/**
 * Hears the result of a licence check.
 */
public interface LicenseCheckListener
{
    void onResult(boolean allowed, int status, int reason);
}
