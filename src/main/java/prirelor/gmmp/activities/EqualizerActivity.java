/*
 * Makes its own service binder and exposes it through PlaybackHost, so the fragment can reach the
 * player. It binds in onStart and unbinds in onStop, so the connection exists only while the
 * screen is visible.
 */
package prirelor.gmmp.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import prirelor.gmmp.R;
import prirelor.gmmp.core.MusicServiceBinder;
import prirelor.gmmp.core.PlaybackHost;
import prirelor.gmmp.fragments.EqualizerFragment;

/**
 * Hosts the preset editor. The "preset" extra names the preset to edit; without it the editor
 * starts a new one, so the fragment then gets no arguments at all. Back goes to the editor first.
 */
public class EqualizerActivity extends BaseActivity implements PlaybackHost
{
    private MusicServiceBinder serviceBinder;
    private EqualizerFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        // Made with the application context; binding waits until onStart.
        serviceBinder = new MusicServiceBinder(getApplicationContext());

        if (savedInstanceState == null) {
            fragment = new EqualizerFragment();
            if (getIntent().hasExtra("preset")) {
                // When the extra is present, all of the intent's extras are passed on, not only
                // the preset.
                fragment.setArguments(getIntent().getExtras());
            }
            getSupportFragmentManager().beginTransaction().add(R.id.equalizer_content, fragment).commit();
        } else {
            // After recreation the fragment manager has already restored the fragment, so it is
            // looked up here instead of being added a second time.
            fragment = (EqualizerFragment) getSupportFragmentManager().findFragmentById(R.id.equalizer_content);
        }
    }

    @Override
    public MusicServiceBinder getServiceBinder()
    {
        return serviceBinder;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A true from the fragment stops the key here; otherwise the normal key handling runs.
        return fragment.onKeyDown(keyCode) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        serviceBinder.bind();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Unbinds on every stop, matching the bind in onStart.
        serviceBinder.unbind();
    }
}
