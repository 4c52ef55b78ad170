/*
 * Reads the device's ABI list and the app's installer to classify the processor, its vector
 * support and the install source. The status bar checks use only the API level.
 */
package prirelor.gmmp.util;

import android.content.Context;
import android.os.Build;

/**
 * Facts about the device: its processor, the store the app came from, its status bar.
 */
public class DeviceInfo
{
    public static final int CPU_ARM = 1;
    public static final int CPU_X86 = 2;
    public static final int CPU_OTHER = 0;

    public static final int MARKET_WEB = 0;
    public static final int MARKET_PLAY = 1;
    public static final int MARKET_AMAZON = 2;

    /** The processor family of the device's preferred ABI. */
    public static int getCpuType()
    {
        // The first ABI is the preferred one; an empty list falls through to CPU_OTHER.
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        if (abi.startsWith("x86")) {
            return CPU_X86;
        }
        // "armeabi-v7a" and "arm64-v8a" both start with "arm". "x86_64" was already matched as x86
        // above, and "mips" ends as CPU_OTHER.
        if (abi.startsWith("arm")) {
            return CPU_ARM;
        }
        return CPU_OTHER;
    }

    /** The store that installed the app: Play, Amazon, or neither (rate on the web). */
    public static int getMarketType(Context context)
    {
        // getInstallerPackageName gives null for a sideloaded install. The literal-first equals
        // calls accept null, and that case yields MARKET_WEB.
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if ("com.android.vending".equals(installer)) {
            return MARKET_PLAY;
        }
        if ("com.amazon.venezia".equals(installer)) {
            return MARKET_AMAZON;
        }
        return MARKET_WEB;
    }

    public static boolean supportsTranslucentStatus(Context context)
    {
        // The context is not used; the answer depends only on the API level.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Some API 19 devices draw a translucent status bar wrongly; none is known here, so every
     * device counts as drawing it right.
     */
    public static boolean hasBrokenTranslucency()
    {
        return false;
    }

    /**
     * The processor's vector features the audio engine's pitch correction needs: 1 NEON (ARMv7
     * and later), 2 SSE (x86); 0 neither.
     */
    public static int getCpuFeatures()
    {
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        // Plain "armeabi" is not listed here and gives 0.
        if (abi.equals("armeabi-v7a") || abi.equals("arm64-v8a")) {
            return 1;
        }
        if (abi.startsWith("x86")) {
            return 2;
        }
        return 0;
    }
}
