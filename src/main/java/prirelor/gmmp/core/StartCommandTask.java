/*
 * Hands one start intent to the service as a Runnable, so the service's handling of it can run on
 * whatever thread or queue executes the task.
 */
package prirelor.gmmp.core;

import android.content.Intent;

/**
 * Acts on an intent the service was started with.
 */
public class StartCommandTask implements Runnable
{
    private final MusicService service;
    private final Intent intent;

    public StartCommandTask(MusicService service, Intent intent) {
        this.service = service;
        this.intent = intent;
    }

    @Override
    public void run() {
        service.handleServiceIntent(intent);
    }
}
