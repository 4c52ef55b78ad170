/*
 * Binds the now-playing fragment's views through ButterKnife. inject looks up each required view
 * in the source and casts it into the matching field of the target. It also routes touch events on
 * the metadata root and the gesture area to the target's handler methods. reset clears the bound
 * fields again. NowPlayingFragment calls ButterKnife.inject in onCreateView and ButterKnife.reset
 * in onDestroyView.
 */
package prirelor.gmmp.fragments;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import prirelor.gmmp.R;

public class NowPlayingFragment$$ViewInjector implements ButterKnife.Injector<NowPlayingFragment> {
    @Override
    public void inject(ButterKnife.Finder finder, final NowPlayingFragment target, Object source) {
        target.m_AlbumArtView = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.m_AlbumArt, "field 'm_AlbumArtView'"), R.id.m_AlbumArt, "field 'm_AlbumArtView'");
        target.m_AlbumArtCrossfadeView = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.m_AlbumArtCrossfade, "field 'm_AlbumArtCrossfadeView'"), R.id.m_AlbumArtCrossfade, "field 'm_AlbumArtCrossfadeView'");
        target.m_AlbumArtParent = (View) finder.findRequiredView(source, R.id.m_AlbumartParent, "field 'm_AlbumArtParent'");
        View view = (View) finder.findRequiredView(source, R.id.m_MetadataRoot, "field 'm_MetadataRoot' and method 'onMetadataTouch'");
        target.m_MetadataRoot = (LinearLayout) finder.castView(view, R.id.m_MetadataRoot, "field 'm_MetadataRoot'");
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touchedView, MotionEvent event) {
                return target.onMetadataTouch(touchedView, event);
            }
        });
        ((View) finder.findRequiredView(source, R.id.gestureArea, "method 'onGestureAreaTouch'")).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touchedView, MotionEvent event) {
                return target.onGestureAreaTouch(touchedView, event);
            }
        });
    }

    /**
     * Only the four view fields are nulled; the touch listeners that inject set stay on their
     * views, and they still hold the target.
     */
    @Override
    public void reset(NowPlayingFragment target) {
        target.m_AlbumArtView = null;
        target.m_AlbumArtCrossfadeView = null;
        target.m_AlbumArtParent = null;
        target.m_MetadataRoot = null;
    }
}
