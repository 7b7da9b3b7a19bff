/*
 * Overlays a full-screen error view on the given FrameLayout while the connection is lost, and
 * sets window brightness along with it. connectivityReceieved is the single entry point. A false
 * value adds the view once, keeps it in errorView and forces full brightness. A true value hands
 * over to destroyErrorView, which removes the view and picks the brightness from a stored
 * preference. A null errorView means no overlay is shown.
 */
package jp.jalbenor.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class ConnectionCheck {
    static final String TAG = "ConnectionCheck";

    private Context context;
    private FrameLayout root;
    private Window window;
    private View errorView;

    private MakeErrorView makeErrorView;

    public ConnectionCheck(Context pContext, FrameLayout pRoot, Window pWindow) {
        context = pContext;
        root = pRoot;
        window = pWindow;
        errorView = null;
        makeErrorView = new MakeErrorView(pContext);
    }

    public void connectivityReceieved(boolean connectivity) {
        Log.d(TAG, "connectivityReceieved");
        if(connectivity) {
            destroyErrorView();

        } else {
            // The null check stops repeated offline events from stacking several overlays, but
            // brightness is still re-applied each time.
            if(errorView == null) {
                errorView = makeErrorView.makeView();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                root.addView(errorView, params);
            }
            WindowManager.LayoutParams params = window.getAttributes();
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            window.setAttributes(params);
        }
    }

    /**
     * Does nothing when no overlay is shown, so a connected event with no earlier disconnect
     * leaves brightness untouched.
     */
    public void destroyErrorView() {
        if(errorView != null) {
            root.removeView(errorView);
            errorView = null;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            boolean opendMemberPage = sp.getBoolean("opendMmberPage", false);
            WindowManager.LayoutParams params = window.getAttributes();
            // When the stored flag is true, full brightness stays on; otherwise
            // BRIGHTNESS_OVERRIDE_NONE returns brightness to the user's own setting.
            if(opendMemberPage)
                params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            else
                params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            window.setAttributes(params);
        }
    }
}
