/*
 * Abstract binding for the bottom gift panel layout. The layout has two tabs, each with a label,
 * an underline view, a page layout, a ViewPager and an indicator list, plus header, info and count
 * option layouts. It carries two variables, a GiftDialog panel and a User, which subclasses bind
 * through setGiftPanel and setUser. inflate creates it from R.layout.dialog_gift_bottom with no
 * parent.
 */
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

public abstract class UserProfileBaseBinding extends ViewDataBinding {

    @NonNull
    public final ImageView giftCountIcon;

    @NonNull
    public final LinearLayout headerLayout;

    @NonNull
    public final LinearLayout giftPageLayout;

    @NonNull
    public final LinearLayout infoLayout;

    @NonNull
    public final LinearLayout countOptionsLayout;

    @NonNull
    public final LinearLayout tabLayout;

    @NonNull
    public final LinearLayout watchPageLayout;

    @NonNull
    public final RecyclerView indicatorList;

    @NonNull
    public final RecyclerView watchIndicatorList;

    @NonNull
    public final TextView giftTabText;

    @NonNull
    public final TextView watchTabText;

    @NonNull
    public final View giftTabLine;

    @NonNull
    public final View watchTabLine;

    @NonNull
    public final ViewPager giftPager;

    @NonNull
    public final ViewPager watchPager;

    /**
     * Stays null until setGiftPanel runs. The subclass reads the panel's state when it rebinds and
     * sends clicks to it.
     */
    @Nullable
    public GiftDialog giftPanel;

    /**
     * Stays null until setUser runs. The subclass takes the balance text from it.
     */
    @Nullable
    public User user;

    /**
     * Each argument is stored as given. The parameter order must match what UserProfileBinding
     * passes from its slots.
     */
    public UserProfileBaseBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView giftCountIcon, LinearLayout headerLayout, LinearLayout giftPageLayout, LinearLayout infoLayout, LinearLayout countOptionsLayout, LinearLayout tabLayout, LinearLayout watchPageLayout, RecyclerView indicatorList, RecyclerView watchIndicatorList, TextView giftTabText, TextView watchTabText, View giftTabLine, View watchTabLine, ViewPager giftPager, ViewPager watchPager) {

        super(_bindingComponent, _root, _localFieldCount);
        this.giftCountIcon = giftCountIcon;
        this.headerLayout = headerLayout;
        this.giftPageLayout = giftPageLayout;
        this.infoLayout = infoLayout;
        this.countOptionsLayout = countOptionsLayout;
        this.tabLayout = tabLayout;
        this.watchPageLayout = watchPageLayout;
        this.indicatorList = indicatorList;
        this.watchIndicatorList = watchIndicatorList;
        this.giftTabText = giftTabText;
        this.watchTabText = watchTabText;
        this.giftTabLine = giftTabLine;
        this.watchTabLine = watchTabLine;
        this.giftPager = giftPager;
        this.watchPager = watchPager;
    }

    public abstract void setGiftPanel(@Nullable GiftDialog giftPanel);

    public abstract void setUser(@Nullable User user);

    public static UserProfileBaseBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root gets no layout parameters from a container, and the caller
        // attaches it itself.
        return (UserProfileBaseBinding) inflateInternal(inflater, R.layout.dialog_gift_bottom, null, false, DataBindingUtil.getDefaultComponent());
    }
}
