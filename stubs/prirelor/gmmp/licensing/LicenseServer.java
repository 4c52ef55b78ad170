/*
 * check ignores its package and always answers NOT_LICENSED.
 */
package prirelor.gmmp.licensing;

/**
 * Stand-in for the store's licence server, which is not here. It refuses every copy: each check
 * answers NOT_LICENSED, so the app runs as the unlicensed copy. Response codes as the store's
 * licensing service gives them.
 */
public class LicenseServer
{
    public static final int LICENSED = 0x100;
    public static final int NOT_LICENSED = 0x231;
    public static final int ERROR_NOT_MARKET_MANAGED = 3;

    public static int check(String packageName)
    {
        return NOT_LICENSED;
    }
}
