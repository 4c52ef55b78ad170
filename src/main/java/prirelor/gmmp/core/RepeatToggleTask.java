/*
 * Sets the player's own looping flag; it does not touch the gen_repeat_mode preference that
 * PlayerControls cycles.
 */
package prirelor.gmmp.core;

/**
 * Turns repeating the song playing on or off.
 */
public class RepeatToggleTask implements Runnable
{
    private final MusicService service;
    private final boolean repeat;

    public RepeatToggleTask(MusicService service, boolean repeat) {
        this.service = service;
        this.repeat = repeat;
    }

    @Override
    public void run() {
        service.setPlayerLooping(repeat);
    }
}
