/*
 * Screen for editing beauty settings with the panel from the beautycontrolview package. initView
 * loads the stored setting through BeautyUtils and subscribes to the view model's two LiveData
 * streams. Pressing back only starts the save, and either stream then closes the screen.
 */
package tech.telbebex.livechat.app.other;

import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Toast;

import com.faceunity.fulivedemo.ui.control.BeautyControlView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.base.ViewModelFactory;
import app.nav.UiUtils;
import app.welcome.BeautySettingViewModel;
import tech.telbebex.livechat.app.R;
import tech.telbebex.livechat.app.api.other.BeautyUtils;
import tech.telbebex.livechat.app.app.AppData;

/**
 * 美颜设置: 面板从用户的设置开始, 返回时保存, 保存结束后关闭
 */
public class FUBeautyActivity extends AppCompatActivity {
    /**
     * FaceUnity beauty control panel
     */
    public BeautyControlView beautyControlView;

    /**
     * Created in initView, so it is set before onBackPressed can run.
     */
    private BeautySettingViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fu_beauty);
        initView();
    }

    public void initView() {
        beautyControlView = findViewById(R.id.beauty_control);
        // Runs before the panel is shown to the user, so the panel opens from the stored setting.
        BeautyUtils.INSTANCE.toModel(AppData.beautySetting);
        viewModel = new ViewModelProvider(this, ViewModelFactory.INSTANCE).get(BeautySettingViewModel.class);
        // Both observers are bound to this activity's lifecycle, so they stop on destroy.
        viewModel.getResultEvent().observe(this, response -> finish());
        // 保存失败时提示后关闭
        viewModel.getResponseLiveData().observe(this, response -> {
            UiUtils.INSTANCE.showToast(response.getMessage(), Toast.LENGTH_SHORT);
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not close the screen by itself. The activity finishes
        // only when one of the two observers set up in initView fires.
        viewModel.saveBeautySetting(BeautyUtils.INSTANCE.fromModel());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check covers an onResume that runs without a successful initView.
        if (beautyControlView != null) {
            beautyControlView.onResume();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child view consumes reach here; they collapse the panel's bottom layout
        // and still go on to the default handling.
        if (beautyControlView.isShown()) {
            beautyControlView.hideBottomLayoutAnimator();
        }
        return super.onTouchEvent(event);
    }
}
