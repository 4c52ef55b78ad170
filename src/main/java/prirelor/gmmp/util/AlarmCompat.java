/*
 * Schedules a single alarm that wakes the device at the current wall-clock time plus delayMs.
 */
package prirelor.gmmp.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Sets a one-shot wake-up alarm a delay from now, exact where the platform allows it.
 */
public class AlarmCompat
{
    public static void set(Context context, long delayMs, PendingIntent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long triggerAt = System.currentTimeMillis() + delayMs;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, plain set may be deferred and batched, so setExact keeps the time.
            // For example, delayMs 60000 fires about a minute later.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, intent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, intent);
        }
    }
}
