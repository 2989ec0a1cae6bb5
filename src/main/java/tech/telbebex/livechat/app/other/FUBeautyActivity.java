package tech.telbebex.livechat.app.other;

import android.view.MotionEvent;

import com.faceunity.fulivedemo.ui.control.BeautyControlView;

import androidx.databinding.ViewDataBinding;

import app.base.BaseActivity;
import app.base.BaseViewModel;
import tech.telbebex.livechat.app.R;

/**
 * The panel field is never set here, so every use of it must allow for it being unset.
 */
public class FUBeautyActivity extends BaseActivity<BaseViewModel, ViewDataBinding> {
    /**
     * FaceUnity beauty control panel
     */
    public BeautyControlView beautyControlView;

    @Override
    public int provideLayoutId() {
        return R.layout.activity_fu_beauty;
    }

    @Override
    public void init() {
        super.init();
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
