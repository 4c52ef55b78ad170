/*
 * Binds DrawerUIController's view fields to views looked up through ButterKnife's Finder, and
 * attaches the touch and click listeners that route mini-controller input back to the controller.
 * inject finds each required view by id, casts it to the field's type and stores it. The next and
 * previous buttons are looked up as optional, and they get listeners only when they exist. reset
 * clears the same twelve fields so the controller drops its view references, but the listeners set
 * in inject stay on the views.
 */
package prirelor.gmmp.ui.controller;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class DrawerUIController$$ViewInjector implements Injector<DrawerUIController>
{

    @Override
    public void inject(final Finder finder, final DrawerUIController target, Object source)
    {
        // Each findRequiredView call fails with the quoted description when the id is absent from
        // source, and castView fails when the view is not of the field's type. The layout must
        // therefore contain every one of these views.
        target.m_DrawerLayout = (DrawerLayout) finder.castView((View) finder.findRequiredView(source, 2131689601, "field 'm_DrawerLayout'"), 2131689601, "field 'm_DrawerLayout'");
        target.m_DrawerList = (ScrollView) finder.castView((View) finder.findRequiredView(source, 2131689605, "field 'm_DrawerList'"), 2131689605, "field 'm_DrawerList'");
        target.m_SlidingUpLayout = (SlidingUpPanelLayout) finder.castView((View) finder.findRequiredView(source, 2131689602, "field 'm_SlidingUpLayout'"), 2131689602, "field 'm_SlidingUpLayout'");
        target.m_NowPlayingView = (FrameLayout) finder.castView((View) finder.findRequiredView(source, 2131689603, "field 'm_NowPlayingView'"), 2131689603, "field 'm_NowPlayingView'");
        target.m_Toolbar = (Toolbar) finder.castView((View) finder.findRequiredView(source, 2131689843, "field 'm_Toolbar'"), 2131689843, "field 'm_Toolbar'");
        target.m_DrawerListContainer = (LinearLayout) finder.castView((View) finder.findRequiredView(source, 2131689606, "field 'm_DrawerListContainer'"), 2131689606, "field 'm_DrawerListContainer'");
        // The mini controller view is fetched once and used twice: it is stored in the field and
        // given a touch listener. For that reason the description names both the field and
        // onGestureAreaTouch.
        View view = (View) finder.findRequiredView(source, 2131689872, "field 'm_MiniControlView' and method 'onGestureAreaTouch'");
        target.m_MiniControlView = (RelativeLayout) finder.castView(view, 2131689872, "field 'm_MiniControlView'");
        ((View) view).setOnTouchListener(new GestureTouchListener(this, target));
        // The play button follows the same pattern: one lookup serves both the field and a click
        // listener bound to the target.
        view = (View) finder.findRequiredView(source, 2131689877, "field 'm_PlayPauseButton' and method 'onClickMiniPlayPause'");
        target.m_PlayPauseButton = (ImageButton) finder.castView(view, 2131689877, "field 'm_PlayPauseButton'");
        ((View) view).setOnClickListener(new PlayPauseClickListener(this, target));
        target.m_MiniAlbumArtButton = (ImageView) finder.castView((View) finder.findRequiredView(source, 2131689874, "field 'm_MiniAlbumArtButton'"), 2131689874, "field 'm_MiniAlbumArtButton'");
        target.m_MiniAlbumArtCrossfadeButton = (ImageView) finder.castView((View) finder.findRequiredView(source, 2131689875, "field 'm_MiniAlbumArtCrossfadeButton'"), 2131689875, "field 'm_MiniAlbumArtCrossfadeButton'");
        target.m_MiniTrackText = (TextView) finder.castView((View) finder.findRequiredView(source, 2131689876, "field 'm_MiniTrackText'"), 2131689876, "field 'm_MiniTrackText'");
        target.m_MiniArtistAlbumText = (TextView) finder.castView((View) finder.findRequiredView(source, 2131689878, "field 'm_MiniArtistAlbumText'"), 2131689878, "field 'm_MiniArtistAlbumText'");

        // Next and previous may be missing from the layout, so findOptionalView can return null
        // and no field is kept for them. Their listeners are attached only when the view is
        // present.
        view = (View) finder.findOptionalView(source, 2131689880, null);
        if( view != null )
        {
            view.setOnClickListener(new NextClickListener(this, target));
        }

        view = (View) finder.findOptionalView(source, 2131689879, null);
        if( view != null )
        {
            view.setOnClickListener(new PreviousClickListener(this, target));
        }

    }

    @Override
    public void reset(DrawerUIController target)
    {
        // Only fields are cleared here; touch and click listeners set in inject remain attached to
        // the views.
        target.m_DrawerLayout = null;
        target.m_DrawerList = null;
        target.m_SlidingUpLayout = null;
        target.m_NowPlayingView = null;
        target.m_Toolbar = null;
        target.m_DrawerListContainer = null;
        target.m_MiniControlView = null;
        target.m_PlayPauseButton = null;
        target.m_MiniAlbumArtButton = null;
        target.m_MiniAlbumArtCrossfadeButton = null;
        target.m_MiniTrackText = null;
        target.m_MiniArtistAlbumText = null;
    }
}
