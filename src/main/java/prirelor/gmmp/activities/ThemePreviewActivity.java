/*
 * Runs the main activity's UI as a theme preview. The theme comes from custom colors or a sticky
 * ThemeSettings event, the content is wrapped in a preview background, and touches reach only a
 * gesture detector. onDestroy clears the theme colors that the preview installed in ThemeManager.
 */
package prirelor.gmmp.activities;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;
import prirelor.gmmp.R;
import prirelor.gmmp.theme.ThemeColors;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.theme.ThemeSettings;
import prirelor.gmmp.theme.ViewInflater;
import prirelor.gmmp.ui.controller.ControllerCallbacks;

public class ThemePreviewActivity extends MainActivity {

    GestureDetector gestureDetector;
    ControllerCallbacks controller;

    /**
     * Asks the UI controller to refresh, and does nothing before onCreate or after onDestroy.
     */
    final void refreshController(){
        if (controller != null) {
            controller.refresh();
        }
    }

    /**
     * Builds themeHelper once and reuses it. When no custom colors are set, the sticky
     * ThemeSettings event on the default EventBus supplies the colors. ThemeManager's dark flag
     * then picks the dark or light inflater theme.
     */
    @Override
    protected Resources applyTheme(final Resources p_Resources) {
        if (themeHelper == null) {
            if (ThemeManager.getInstance().getCustomColors() == null) {
                ThemeColors colors = EventBus.getDefault().getStickyEvent(ThemeSettings.class);
                ThemeManager.getInstance().setThemeColors(colors);
            }

            darkTheme = ThemeManager.getInstance().isDarkTheme();
            if (darkTheme) {
                themeHelper = ViewInflater.createDarkTheme(this);
            } else {
                themeHelper = ViewInflater.createLightTheme(this);
            }
        }

        return themeHelper.apply(this, p_Resources);
    }

    /**
     * Always consumes the event without calling super, so the preview's own views never receive
     * touches and only the gesture detector sees them.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gestureDetector = new GestureDetector(this, new GestureListener(this));

        controller = this.getUIController();
    }

    /**
     * Colors are cleared before super.onDestroy so the previewed theme does not stay installed in
     * the shared ThemeManager.
     */
    @Override
    public void onDestroy() {
        ThemeManager.getInstance().setThemeColors(null);

        super.onDestroy();

        gestureDetector = null;
        controller = null;
    }

    /**
     * Back finishes the preview. Every other key returns false without reaching the superclass
     * handlers.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        }

        return false;
    }

    /**
     * Wraps each content view inside the preview background's theme_view frame. The track and
     * artist labels keep their RGB but get alpha 0x55 (85 of 255, about a third opaque), so
     * 0xFF202020 becomes 0x55202020.
     */
    @Override
    public void setContentView(View view) {
        View previewView = ThemeManager.getInstance().inflate(this, R.layout.preview_background, null, false);
        TextView tracknameTextView = ButterKnife.findById(previewView, R.id.trackname);
        TextView artistnameTextView = ButterKnife.findById(previewView, R.id.artistname);

        int textColor = tracknameTextView.getCurrentTextColor();
        int alphaTextColor = Color.argb(0x55, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
        tracknameTextView.setTextColor(alphaTextColor);
        artistnameTextView.setTextColor(alphaTextColor);

        FrameLayout viewLayout = ButterKnife.findById(previewView, R.id.theme_view);
        viewLayout.addView(view);

        super.setContentView(previewView);
    }
}
