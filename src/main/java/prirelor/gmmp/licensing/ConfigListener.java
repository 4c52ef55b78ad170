/*
 * Callback that receives the three-way licence status once known.
 */
package prirelor.gmmp.licensing;

/**
 * Told the licence status once the licence server has answered.
 */
public interface ConfigListener
{
    void onLicenseStatus(int status);
}
