/*
 * Shows the now-playing screen as a lockscreen. It reuses NowPlayingFragment but skips its view
 * setup, binds the playback background images through CoreManager, and wires an unlock button. The
 * view fields live in a nested ViewHolder, injected from rootView in onActivityCreated and
 * released in onDestroyView after the background is unbound. onStart applies lockscreen window
 * flags, and the first onStop after creation marks the UI for refresh.
 */
package prirelor.gmmp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import prirelor.gmmp.R;
import prirelor.gmmp.core.CoreManager;
import prirelor.gmmp.theme.ViewInflater;
import prirelor.gmmp.util.ActivityUtils;

public class LockscreenFragment
        extends NowPlayingFragment {
    /**
     * True from onActivityCreated until the first onStop, so needsUiRefresh is set once per
     * creation.
     */
    private boolean shouldRestoreOnStop;
    private ViewHolder viewHolder;

    @Override
    protected void setupViews() {
        // NOOP
    }

    @Override
    public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        fragmentActive = true;
        // Needs the rootView that onCreateView inflated.
        viewHolder = new ViewHolder(rootView);
        viewHolder.unlockButton.setOnClickListener(new UnlockClickListener(this));
        viewHolder.background.setVisibility(View.VISIBLE);
        CoreManager.getInstance().bindBackground(this.getActivity(), viewHolder.background, viewHolder.crossfadeBackground);
        shouldRestoreOnStop = true;
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.rootView = ViewInflater.inflate(this.getActivity(), R.layout.fragment_lockscreen, null, false);
        ButterKnife.inject(this, this.rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unbinds while viewHolder still refers to the background view, then clears its drawable.
        // The holder is reset and nulled only after the superclass has torn down its views.
        CoreManager.getInstance().unbindBackground(viewHolder.background);
        ActivityUtils.setBackground(viewHolder.background, null);
        super.onDestroyView();
        ButterKnife.reset(viewHolder);
        viewHolder = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied on every start, so the flags are set again whenever the screen returns.
        ActivityUtils.applyLockscreenFlags(this.getActivity(), rootView);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (shouldRestoreOnStop) {
            this.needsUiRefresh = true;
            shouldRestoreOnStop = false;
        }
    }

    public static class ViewHolder {
        @InjectView(R.id.background)
        ImageView background;
        @InjectView(R.id.crossfadeBackground)
        ImageView crossfadeBackground;
        @InjectView(R.id.unlockButton)
        ImageButton unlockButton;

        public ViewHolder(final View view) {
            ButterKnife.inject(this, view);
        }
    }
}
