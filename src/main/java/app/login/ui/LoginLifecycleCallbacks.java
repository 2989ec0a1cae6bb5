/*
 * Customizes the quick-login screens as activities move through their lifecycle. Each hook except
 * onActivitySaveInstanceState passes the activity and the hook's name to LoginUiHelper.c. When
 * LoginUiHelper.i accepts the activity, the hook forwards the event to the object returned by
 * uiHelper.c.getActivityLifecycleCallbacks(). On resume, a build gated by uiHelper.j does several
 * things: it sizes the window or sets the orientation, adds background, shadow and custom views,
 * and calls the helper's layout methods in a fixed order. All of this state lives in uiHelper's
 * fields, and onActivityDestroyed partly resets them so the next accepted activity is built again.
 */
package app.login.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.nis.quicklogin.ui.CmccLoginActivity;
import com.netease.nis.quicklogin.ui.ProtocolDetailActivity;
import com.netease.nis.quicklogin.ui.YDQuickLoginActivity;
import com.netease.nis.quicklogin.utils.LoginUiHelper;
import com.netease.nis.quicklogin.view.GifView;
import com.netease.nis.quicklogin.view.PlayerView;

import app.quicklogin.ResourceIds;

import common.utils.ViewUtilsKt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoginLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * 存储uiHelper对象
     */
    public final LoginUiHelper uiHelper;

    /**
     * Keeps a reference to the given helper, not a copy. Every hook reads and writes its fields,
     * so the order of lifecycle events decides their state.
     */
    public LoginLifecycleCallbacks(LoginUiHelper uiHelper) {
        this.uiHelper = uiHelper;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Runs before the LoginUiHelper.i check, so it is called for every activity in the app,
        // not only for the ones that check accepts.
        LoginUiHelper.c(uiHelper, activity, "onActivityCreated");

        if (LoginUiHelper.i(uiHelper, activity)) {
            // Both null checks matter: if uiHelper.c is missing or supplies no callbacks object,
            // the event is simply not forwarded.
            if (uiHelper.c != null && uiHelper.c.getActivityLifecycleCallbacks() != null) {
                uiHelper.c.getActivityLifecycleCallbacks().onCreate(activity);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        LoginUiHelper.c(uiHelper, activity, "onActivityStarted");

        if (LoginUiHelper.i(uiHelper, activity)) {
            if (uiHelper.c != null && uiHelper.c.getActivityLifecycleCallbacks() != null) {
                uiHelper.c.getActivityLifecycleCallbacks().onStart(activity);
            }
        }
    }

    /**
     * Nothing here runs when uiHelper.c is null. While j is true, the login page gets its
     * one-time layout customization. After that, every resume restarts the background video and
     * restyles the protocol page.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // Called before any check, even when uiHelper.c is null.
        LoginUiHelper.c(uiHelper, activity, "onActivityResumed");

        if (uiHelper.c != null) {
            // This test guards only the one-time build and the player restart. The
            // ProtocolDetailActivity block further down depends only on the uiHelper.c null check.
            if (LoginUiHelper.i(uiHelper, activity)) {
                if (uiHelper.c.getActivityLifecycleCallbacks() != null) {
                    // Forwarded before the build below, so on the first resume the user's onResume
                    // sees the activity before this method changes its layout.
                    uiHelper.c.getActivityLifecycleCallbacks().onResume(activity);
                }
                // 布局尚未初始化时执行以下自定义操作
                if (uiHelper.j) {
                    // 赋予 当前activity
                    uiHelper.l = new WeakReference<>(activity);
                    // 判读是否为 dialog 布局
                    if (uiHelper.c.isDialogMode()) {
                        // uiHelper.l keeps the activity only weakly, so uiHelper does not keep it
                        // reachable. get() cannot return null here, because the activity parameter
                        // still refers to it strongly.
                        Activity loginActivity = uiHelper.l.get();
                        // dp
                        int dialogWidth = uiHelper.c.getDialogWidth();
                        int dialogHeight = uiHelper.c.getDialogHeight();
                        int dialogOffsetX = uiHelper.c.getDialogX();
                        int dialogOffsetY = uiHelper.c.getDialogY();
                        // Width and height go through dpToPx, while the x and y offsets are
                        // written to the window attributes as given. For example, dialogX 20 sets
                        // layoutParams.x to 20, while dialogWidth 300 is converted first.
                        boolean bottomDialog = uiHelper.c.isBottomDialog();
                        Context applicationContext = loginActivity.getApplicationContext();
                        WindowManager.LayoutParams layoutParams = loginActivity.getWindow().getAttributes();
                        DisplayMetrics dm = new DisplayMetrics();
                        loginActivity
                            .getWindow()
                            .getWindowManager()
                            .getDefaultDisplay()
                            .getMetrics(dm);
                        // width
                        layoutParams.width = ViewUtilsKt.dpToPx(applicationContext, dialogWidth);
                        // height
                        layoutParams.height = ViewUtilsKt.dpToPx(applicationContext, dialogHeight);
                        // offset x
                        layoutParams.x = dialogOffsetX;
                        // 是否底部弹出
                        if (bottomDialog) {
                            // Bottom mode replaces the window gravity with Gravity.BOTTOM and
                            // leaves y untouched. With isBottomDialog true and dialogY 50, the
                            // window sits at the bottom and the 50 is not applied.
                            layoutParams.gravity = Gravity.BOTTOM;
                        } else {
                            // offset y
                            layoutParams.y = dialogOffsetY;
                        }
                        // Changes to the attributes object take effect on the window only once it
                        // is written back with setAttributes.
                        loginActivity.getWindow().setAttributes(layoutParams);
                    } else {
                        // On API 26, only a landscape page requests an orientation:
                        // SCREEN_ORIENTATION_BEHIND, which follows the activity beneath it in the
                        // stack. A portrait page requests nothing there. Other versions force
                        // landscape or portrait from isLandscape().
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                            // Android 8.0 上仅在横屏时设置方向
                            if (uiHelper.c.isLandscape()) {
                                activity
                                    .setRequestedOrientation(
                                        ActivityInfo.SCREEN_ORIENTATION_BEHIND);
                            }
                        } else {
                            if (uiHelper.c.isLandscape()) {
                                activity
                                    .setRequestedOrientation(
                                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            } else {
                                activity
                                    .setRequestedOrientation(
                                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                        }
                    }
                    // 移动登录页中找不到易盾布局时回调错误并关闭页面
                    boolean can = true;
                    {
                        // If the CMCC page lacks the custom root layout, the error goes to the
                        // listener and the monitor, and the page closes. j stays true because
                        // the method returns before clearing it.
                        if (activity instanceof CmccLoginActivity) {
                            View view = activity.findViewById(ResourceIds.rl_quick_login_root);
                            if (view == null) {
                                // The error callback is made only when isAlive(uiHelper.k) is
                                // true. The monitor record and send below run either way, before
                                // the page is finished.
                                if (ViewUtilsKt.isAlive(uiHelper.k)) {
                                    uiHelper.k.get().onGetMobileNumberError(uiHelper.n, "移动接口添加易盾布局文件失败");
                                }
                                LoginSession.getInstance().record(LoginSession.MonitorType.MONITOR_SDK_INTERNAL,
                                    7, uiHelper.n, 2, 0,
                                    0, "移动接口添加易盾布局文件失败", System.currentTimeMillis());
                                LoginSession.getInstance().send();
                                activity.finish();
                                can = false;
                            }
                        }
                    }

                    if (!can) {
                        // Returning here also skips, for this resume, the player restart and the
                        // protocol-page styling further down.
                        return;
                    }

                    // 判断是否存在背景动图
                    String bgGifPath = uiHelper.c.getBackgroundGif();
                    Drawable bgGifDrawable = uiHelper.c.getBackgroundGifDrawable();
                    // 判断是否存在背景图
                    String bgImagePath = uiHelper.c.getBackgroundImage();
                    // A static image is applied only when an image is set and no GIF is, in either
                    // form. Within each kind, the Drawable is used before the path. For example,
                    // an image path plus a GIF drawable gives only the GIF.
                    Drawable bgImageDrawable = uiHelper.c.getBackgroundImageDrawable();
                    // 无背景动图时设置背景图
                    if ((!TextUtils.isEmpty(bgImagePath) || bgImageDrawable != null)
                        && (TextUtils.isEmpty(bgGifPath) && bgGifDrawable == null)) {
                        View bgView = activity.findViewById(ResourceIds.rl_quick_login_root);
                        // On CmccLoginActivity the root's own background is cleared to color 0,
                        // and the image goes on the root's parent instead.
                        if (activity instanceof CmccLoginActivity) {
                            bgView.setBackgroundColor(0);
                            bgView = (View) bgView.getParent();
                        }
                        if (bgImageDrawable != null) {
                            bgView.setBackground(bgImageDrawable);
                        } else {
                            // Reached only with a non-empty bgImagePath. The outer test required
                            // the path or the drawable, and the drawable is null in this branch.
                            bgView.setBackground(uiHelper.d.getDrawable(bgImagePath));
                        }
                    }
                    // 判断是否存在背景视频
                    String bgVideoPath = uiHelper.c.getBackgroundVideo();
                    String bgVideoImagePath = uiHelper.c.getBackgroundVideoImage();
                    Drawable bgVideoImageDrawable = uiHelper.c.getBackgroundVideoImageDrawable();
                    // GIF与视频仅能添加一个，GIF优先
                    if (!TextUtils.isEmpty(bgGifPath) || bgGifDrawable != null) {
                        // GIF and video exclude each other: this branch wins whenever a GIF is
                        // set. The video branch needs a non-empty video URI plus a loading image,
                        // as drawable or path. A video path with no loading image adds no player,
                        // so uiHelper.m stays unset.
                        RelativeLayout layout = (RelativeLayout) activity
                            .findViewById(ResourceIds.rl_quick_login_root);
                        // Turning off fitsSystemWindows stops the root from padding itself by the
                        // system-window insets, so the full-size background is not inset. The
                        // video branch does the same.
                        layout.setFitsSystemWindows(false);
                        GifView gv_bg = new GifView(uiHelper.b);
                        if (bgGifDrawable != null) {
                            gv_bg.setGifDrawable(bgGifDrawable);
                        } else {
                            gv_bg.setGifResId(uiHelper.d.getDrawableResId(bgGifPath));
                        }
                        gv_bg.setLayoutParams(
                            new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT));
                        // Index 0 puts the background first among the root's children, so it is
                        // drawn behind the login views.
                        layout.addView(gv_bg, 0);
                    } else if (!TextUtils.isEmpty(bgVideoPath) && (!TextUtils
                        .isEmpty(bgVideoImagePath) || bgVideoImageDrawable != null)) {
                        RelativeLayout layout = (RelativeLayout) activity
                            .findViewById(ResourceIds.rl_quick_login_root);
                        layout.setFitsSystemWindows(false);
                        // Kept in uiHelper.m so that later resumes can restart it and the shadow
                        // step can test for it. onActivityDestroyed sets it back to null.
                        uiHelper.m = new PlayerView(uiHelper.b);
                        uiHelper.m.setVideoURI(Uri.parse(bgVideoPath));
                        // Calls the same getter that filled bgVideoImageDrawable, so the drawable
                        // wins over the path here too.
                        if (uiHelper.c.getBackgroundVideoImageDrawable() != null) {
                            uiHelper.m.setLoadingImageResId(bgVideoImageDrawable);
                        } else {
                            uiHelper.m.setLoadingImageResId(uiHelper.d.getDrawableResId(bgVideoImagePath));
                        }
                        uiHelper.m.setLayoutParams(
                            new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT));
                        layout.addView(uiHelper.m, 0);
                    }

                    // 2.创建布局
                    LoginUiHelper.d(uiHelper, activity);

                    // 3.修改布局设置
                    if (activity instanceof CmccLoginActivity) {
                        CmccLoginActivity cmccLoginActivity = (CmccLoginActivity) activity;
                        cmccLoginActivity.z = uiHelper.c;
                        View rlQuickLoginRoot = activity
                            .getWindow().
                                getDecorView().
                                findViewById(android.R.id.content);
                        ViewGroup viewGroup = (ViewGroup) rlQuickLoginRoot;
                        // android.R.id.content is the frame that holds the page's layout. Its
                        // first child is what the scan and the other-login test below work on.
                        ViewGroup contentView = (ViewGroup) viewGroup.getChildAt(0);

                        // 手机号码
                        uiHelper.j(activity);
                        // logo
                        uiHelper.g(activity);
                        // 切换按钮
                        uiHelper.e(activity);
                        // 隐藏SDK自带的手机号码
                        ArrayList<View> childViews = ViewUtilsKt.getAllChildViews(contentView);
                        // Scans the views returned by getAllChildViews. A TextView with masked
                        // text that is not oauth_mobile_et copies its text into that field and
                        // hides its own parent. Any CheckBox other than the privacy checkbox has
                        // its grandparent hidden and is stored weakly in uiHelper.f. If several
                        // checkboxes match, the last one seen stays in f.
                        for (View itemView : childViews) {
                            if (itemView instanceof TextView) {
                                TextView tv = (TextView) itemView;
                                String num = tv.getText().toString();
                                // For example, text such as 123****6789 matches. Empty text, or
                                // text without four asterisks in a row, does not.
                                if (!TextUtils.isEmpty(num) && num.contains("****")) {
                                    int oauth_mobile_id = ResourceIds.oauth_mobile_et;
                                    // Skipping the target field itself keeps it from copying its
                                    // own text and hiding its own parent.
                                    if (itemView.getId() != oauth_mobile_id) {
                                        View tvView = activity
                                            .findViewById(oauth_mobile_id);
                                        // If the page has no oauth_mobile_et field, nothing
                                        // changes and the original number stays visible.
                                        if (tvView != null) {
                                            {
                                                EditText itemNumber = activity.findViewById(ResourceIds.oauth_mobile_et);
                                                itemNumber.setText(num);
                                            }
                                            ViewGroup vg_number = (ViewGroup) itemView.getParent();
                                            vg_number.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                            if (itemView instanceof CheckBox) {
                                int cb_protocol_id = ResourceIds.yd_quick_login_privacy_checkbox;
                                if (itemView.getId() != cb_protocol_id) {
                                    CheckBox cb = (CheckBox) itemView;
                                    // Assumes the CheckBox sits two levels down, so that
                                    // cb.getParent().getParent() is a ViewGroup; otherwise the
                                    // cast fails.
                                    ViewGroup group = (ViewGroup) cb.getParent().getParent();
                                    group.setVisibility(View.GONE);
                                    uiHelper.f = new WeakReference<>(cb);
                                }
                            }
                        }

                        // 协议
                        uiHelper.h(activity);

                        // 其他登录方式
                        ViewGroup other_login = null;
                        // The third child is taken only when there are at least three children and
                        // it is a ViewGroup. For example, with two children other_login stays
                        // null, the next test fails, and that row is left untouched.
                        if (contentView.getChildCount() >= 3 && (contentView.getChildAt(
                            2) instanceof ViewGroup)) {
                            other_login = (ViewGroup) (contentView.getChildAt(2));
                        }
                        // Only a RelativeLayout with exactly one child qualifies. It is hidden,
                        // uiHelper.f(activity) is called, and clicks on oauth_login go to an
                        // OauthLoginClickListener that receives the hidden layout.
                        if (other_login instanceof RelativeLayout &&
                            other_login.getChildCount() == 1) {
                            other_login.setVisibility(View.GONE);
                            uiHelper.f(activity);
                            ViewGroup tv_oauth_ll = other_login;
                            int otherLoginId = ResourceIds.oauth_login;
                            activity.findViewById(otherLoginId)
                                .setOnClickListener(
                                    new OauthLoginClickListener(uiHelper, tv_oauth_ll));
                        }
                        // token登录
                        uiHelper.a(activity, 0);
                    }

                    // Separate from the CmccLoginActivity branch. Here the protocol call comes
                    // before the switch button, and uiHelper.f runs unconditionally rather than
                    // only when an other-login row is found.
                    if (activity instanceof YDQuickLoginActivity) {
                        // 修改登录拉起动画效果
                        if (!TextUtils.isEmpty(uiHelper.c.getActivityEnterAnimation()) || !TextUtils
                            .isEmpty(uiHelper.c.getActivityExitAnimation())) {
                            // An empty enter or exit name maps to 0, which
                            // overridePendingTransition treats as no animation for that side. For
                            // example, only an exit name gives (0, exit resource).
                            activity.overridePendingTransition(
                                !TextUtils.isEmpty(uiHelper.c.getActivityEnterAnimation()) ?
                                    uiHelper.d.getAnimResId(
                                        uiHelper.c.getActivityEnterAnimation()) : 0,
                                !TextUtils.isEmpty(uiHelper.c.getActivityExitAnimation()) ?
                                    uiHelper.d.getAnimResId(
                                        uiHelper.c.getActivityExitAnimation()) : 0);
                        }
                        YDQuickLoginActivity ydQuickLoginActivity = (YDQuickLoginActivity) activity;
                        ydQuickLoginActivity.d = uiHelper.c;
                        // Must follow the assignment of d, because the listener is read from the
                        // object just stored there.
                        ydQuickLoginActivity.e = ydQuickLoginActivity.d.getLoginListener();
                        boolean isSecondType = ydQuickLoginActivity.i;
                        // 手机号码
                        uiHelper.j(activity);
                        // logo
                        uiHelper.g(activity);
                        // 协议
                        uiHelper.h(activity);
                        // 切换按钮
                        uiHelper.e(activity);
                        // 其他登录方式
                        uiHelper.f(activity);
                        // token登录
                        if (isSecondType) {
                            // The second argument to uiHelper.a is 0 on CmccLoginActivity, 1 here
                            // when ydQuickLoginActivity.i is true, and 2 otherwise.
                            uiHelper.a(activity, 1);
                        } else {
                            uiHelper.a(activity, 2);
                        }
                    }

                    // 是否开启快捷登录蒙层
                    if (uiHelper.c.getBackgroundShadow() != null) {
                        // The shadow goes in at index 1, directly above the background at index 0.
                        // It is added only when the root exists and uiHelper.m is non-null, and m
                        // is set by the video branch above.
                        Activity loginActivity = uiHelper.l.get();
                        View backgroundShadow = uiHelper.c.getBackgroundShadow();
                        RelativeLayout layout = (RelativeLayout) loginActivity
                            .findViewById(ResourceIds.rl_quick_login_root);
                        if (layout != null && uiHelper.m != null) {
                            layout.addView(backgroundShadow, 1);
                            // The root is kept weakly in g so onActivityDestroyed can empty it,
                            // detaching the same shadow view so a later build can add it again.
                            uiHelper.g = new WeakReference<>(layout);
                        }
                    }

                    // The same activity as the parameter, read back through uiHelper.l.
                    Activity loginActivity = uiHelper.l.get();
                    // 添加客户自定义视图
                    ArrayList<LoginUiHelper.d> customViewHolders = uiHelper.c
                        .getCustomViewHolders();
                    if (customViewHolders != null) {
                        RelativeLayout layout;
                        // Placement follows viewHolder.b: 1 adds the view to yd_navigation_rl, 0
                        // adds it to yd_quick_login_body, and any other value adds nothing. Every
                        // non-null view still gets the click listener.
                        for (LoginUiHelper.d viewHolder : customViewHolders) {
                            View viewViewHolder = viewHolder.a;
                            if (viewViewHolder != null) {
                                // addView throws if the child already has a parent, so a view
                                // still attached elsewhere is left where it is.
                                if (viewViewHolder.getParent() == null) {
                                    if (viewHolder.b == 1) {
                                        layout = (RelativeLayout) loginActivity
                                            .findViewById(ResourceIds.yd_navigation_rl);
                                        layout.addView(viewHolder.a);
                                        // The container is kept weakly in h for the navigation bar
                                        // or in i for the body, so it can be cleared on destroy.
                                        // With several views, the same container is stored again
                                        // each time.
                                        uiHelper.h = new WeakReference<>(layout);
                                    } else if (viewHolder.b == 0) {
                                        layout = (RelativeLayout) loginActivity
                                            .findViewById(ResourceIds.yd_quick_login_body);
                                        layout.addView(viewHolder.a);
                                        uiHelper.i = new WeakReference<>(layout);
                                    }
                                }
                                // setOnClickListener replaces any listener the caller put on the
                                // view with one that calls the holder's callback.
                                viewHolder.a
                                    .setOnClickListener(new CustomViewClickListener(viewHolder));
                            }
                        }
                    }
                    // Setup is done; onActivityDestroyed sets j back to true.
                    uiHelper.j = false;
                }
                // Runs on every accepted resume, including right after the build. A nonzero m.b is
                // set as the background resource; otherwise the background is cleared to color 0.
                // Playback then starts.
                if (uiHelper.m != null) {
                    if (uiHelper.m.b != 0) {
                        uiHelper.m.setBackgroundResource(uiHelper.m.b);
                    } else {
                        uiHelper.m.setBackgroundColor(0);
                    }
                    uiHelper.m.start();
                }
            }

            // 隐私协议界面
            if (activity instanceof ProtocolDetailActivity) {
                // 2.创建布局
                LoginUiHelper.d(uiHelper, activity);
                // 3.修改布局设置
                // a.导航条
                RelativeLayout navLayout = (RelativeLayout) activity
                    .findViewById(ResourceIds.yd_navigation_rl);
                // Runs for ProtocolDetailActivity whatever LoginUiHelper.i returns. A setting left
                // at 0 keeps the layout's own value; for example, nav color 0 with height 48
                // changes only the height.
                if (navLayout != null) {
                    if (uiHelper.c.getProtocolNavColor() != 0) {
                        navLayout.setBackgroundColor(uiHelper.c.getProtocolNavColor());
                    }
                    if (uiHelper.c.getProtocolNavHeight() != 0) {
                        // The cast assumes the navigation bar's parent is a LinearLayout. The
                        // configured height goes through dpToPx before it is stored.
                        LinearLayout.LayoutParams navParams =
                            (LinearLayout.LayoutParams) navLayout.getLayoutParams();
                        navParams.height = ViewUtilsKt.dpToPx(uiHelper.b, uiHelper.c.getProtocolNavHeight());
                        navLayout.setLayoutParams(navParams);
                    }
                }
                // b.标题
                TextView navTitle = (TextView) activity.findViewById(ResourceIds.yd_navigation_title);
                if (navTitle != null) {
                    // A nonzero size goes to setTextSize(float), which uses sp, and wins over the
                    // dp size, which uses unit 1, TypedValue.COMPLEX_UNIT_DIP. For example, size 0
                    // with dp size 16 gives 16 dp, while size 18 ignores the dp size.
                    if (uiHelper.c.getProtocolNavTitleSize() != 0) {
                        navTitle.setTextSize(uiHelper.c.getProtocolNavTitleSize());
                    } else if (uiHelper.c.getProtocolNavTitleDpSize() != 0) {
                        navTitle.setTextSize(1, uiHelper.c.getProtocolNavTitleDpSize());
                    }
                    if (uiHelper.c.getProtocolNavTitleColor() != 0) {
                        navTitle.setTextColor(uiHelper.c.getProtocolNavTitleColor());
                    }
                }
                // c.返回按钮
                ImageView navBack = (ImageView) activity.findViewById(ResourceIds.yd_navigation_back);
                if (navBack != null) {
                    // The drawable wins over the icon path. With neither set, the layout's own
                    // icon stays.
                    if (uiHelper.c.getProtocolNavBackIconDrawable() != null) {
                        navBack.setImageDrawable(uiHelper.c.getProtocolNavBackIconDrawable());
                    } else if (!TextUtils.isEmpty(uiHelper.c.getProtocolNavBackIcon())) {
                        navBack.setImageDrawable(uiHelper.d.getDrawable(uiHelper.c.getProtocolNavBackIcon()));
                    }
                    // Unlike the settings above, width and height are applied even when the
                    // configured values are 0.
                    ViewGroup.LayoutParams backParams = navBack.getLayoutParams();
                    backParams.width = ViewUtilsKt.dpToPx(uiHelper.b, uiHelper.c.getProtocolNavBackIconWidth());
                    backParams.height = ViewUtilsKt.dpToPx(uiHelper.b, uiHelper.c.getProtocolNavBackIconHeight());
                    navBack.setLayoutParams(backParams);
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LoginUiHelper.c(uiHelper, activity, "onActivityPaused");

        if (LoginUiHelper.i(uiHelper, activity)) {
            if (uiHelper.c != null && uiHelper.c.getActivityLifecycleCallbacks() != null) {
                uiHelper.c.getActivityLifecycleCallbacks().onPause(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        LoginUiHelper.c(uiHelper, activity, "onActivityStopped");

        if (LoginUiHelper.i(uiHelper, activity)) {
            if (uiHelper.c != null && uiHelper.c.getActivityLifecycleCallbacks() != null) {
                uiHelper.c.getActivityLifecycleCallbacks().onStop(activity);
            }
        }
    }

    /**
     * Empty: nothing is logged or forwarded, so the user's callbacks get no save-state event.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * Resets j so the next login activity is customized again. It empties the root layout that
     * took the shadow and the containers that took custom views, so those views lose their parent
     * and can be added again. Logging runs last here, unlike the other hooks.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        // For activities that LoginUiHelper.i rejects, j, the containers and m are left as they
        // are.
        if (LoginUiHelper.i(uiHelper, activity)) {
            if (uiHelper.c != null && uiHelper.c.getActivityLifecycleCallbacks() != null) {
                uiHelper.c.getActivityLifecycleCallbacks().onDestroy(activity);
            }
            uiHelper.j = true;
            if (ViewUtilsKt.isAlive(uiHelper.g)) {
                uiHelper.g.get().removeAllViews();
            }
            if (ViewUtilsKt.isAlive(uiHelper.h)) {
                uiHelper.h.get().removeAllViews();
            }
            if (ViewUtilsKt.isAlive(uiHelper.i)) {
                uiHelper.i.get().removeAllViews();
            }
            // Dropping uiHelper.m stops later resumes from restarting this page's player. The next
            // shadow check then sees no player until a new one is built.
            if (uiHelper.m != null) {
                uiHelper.m = null;
            }
        }
        LoginUiHelper.c(uiHelper, activity, "onActivityDestroyed");
    }
}
