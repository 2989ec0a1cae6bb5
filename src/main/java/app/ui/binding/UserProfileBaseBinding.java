package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.gift.GiftDialog;
import tech.telbebex.livechat.app.api.user.User;
import tech.telbebex.livechat.app.R;

/**
 * Base for the profile and gift panel binding. It holds the views the subclass receives from
 * mapBindings and the two variables it binds.
 */
public abstract class UserProfileBaseBinding extends ViewDataBinding {

    @NonNull
    public final ImageView avatarView;

    @NonNull
    public final LinearLayout headerLayout;

    @NonNull
    public final LinearLayout actionLayout;

    @NonNull
    public final LinearLayout infoLayout;

    @NonNull
    public final LinearLayout statsLayout;

    @NonNull
    public final LinearLayout tabLayout;

    @NonNull
    public final LinearLayout bottomLayout;

    @NonNull
    public final RecyclerView giftList;

    @NonNull
    public final RecyclerView fansList;

    @NonNull
    public final TextView nameView;

    @NonNull
    public final TextView idView;

    @NonNull
    public final View topDivider;

    @NonNull
    public final View bottomDivider;

    @NonNull
    public final ViewPager mainPager;

    @NonNull
    public final ViewPager secondPager;

    /**
     * Read at bind time and at click time. While it is null, panel clicks do nothing except the
     * recharge entry.
     */
    @Nullable
    public GiftDialog giftPanel;

    /**
     * Only its buy-coin text is bound; a null user leaves the balance text bound to null.
     */
    @Nullable
    public User user;

    /**
     * The subclass passes views in exactly this parameter order. Swapping two views of the same
     * type would still compile.
     */
    public UserProfileBaseBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView avatarView, LinearLayout headerLayout, LinearLayout actionLayout, LinearLayout infoLayout, LinearLayout statsLayout, LinearLayout tabLayout, LinearLayout bottomLayout, RecyclerView giftList, RecyclerView fansList, TextView nameView, TextView idView, View topDivider, View bottomDivider, ViewPager mainPager, ViewPager secondPager) {

        super(_bindingComponent, _root, _localFieldCount);
        this.avatarView = avatarView;
        this.headerLayout = headerLayout;
        this.actionLayout = actionLayout;
        this.infoLayout = infoLayout;
        this.statsLayout = statsLayout;
        this.tabLayout = tabLayout;
        this.bottomLayout = bottomLayout;
        this.giftList = giftList;
        this.fansList = fansList;
        this.nameView = nameView;
        this.idView = idView;
        this.topDivider = topDivider;
        this.bottomDivider = bottomDivider;
        this.mainPager = mainPager;
        this.secondPager = secondPager;
    }

    public abstract void setGiftPanel(@Nullable GiftDialog giftPanel);

    public abstract void setUser(@Nullable User user);

    public static UserProfileBaseBinding inflate(LayoutInflater inflater) {
        return (UserProfileBaseBinding) inflateInternal(inflater, R.layout.dialog_gift_bottom, null, false, DataBindingUtil.getDefaultComponent());
    }
}
