package tech.telbebex.livechat.app.other;

import android.view.MotionEvent;

import com.faceunity.fulivedemo.ui.control.BeautyControlView;

import app.welcome.BaseActivity;

/**
 * The panel field is never set here, so every use of it must allow for it being unset.
 */
public class FUBeautyActivity extends BaseActivity {
    /**
     * FaceUnity beauty control panel
     */
    public BeautyControlView beautyControlView;

    @Override
    public void initView() {
        super.initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The panel may not exist yet, so resume is forwarded only once it has been set.
        if (beautyControlView != null) {
            beautyControlView.onResume();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity collapses a visible panel. The event still goes on to
        // super.
        if (beautyControlView.isShown()) {
            beautyControlView.hideBottomLayoutAnimator();
        }
        return super.onTouchEvent(event);
    }
}
