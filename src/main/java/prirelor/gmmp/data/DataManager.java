/*
 * Process-wide holder created eagerly at class load. getMusicSource returns null until some caller
 * has set a source, and a later set replaces it for every caller.
 */
package prirelor.gmmp.data;

import prirelor.gmmp.data.source.MusicSource;

/**
 * Holds the app's one music source, set by whoever first needs it.
 */
public class DataManager
{
    private static final DataManager instance = new DataManager();

    private MusicSource musicSource;

    public static DataManager getInstance() {
        return instance;
    }

    public MusicSource getMusicSource() {
        return musicSource;
    }

    public void setMusicSource(MusicSource musicSource) {
        this.musicSource = musicSource;
    }
}
