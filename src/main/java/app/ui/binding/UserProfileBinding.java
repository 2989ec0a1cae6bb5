/*
 * Binds a GiftDialog panel and a User onto the gift panel layout and routes the panel's clicks
 * back to the GiftDialog. Setters store a variable, set its bit in dirtyFlags under the lock and
 * request a rebind. executeBindings then reads the panel's tab, count and compact flag and the
 * user's coin string, and it updates only the views whose inputs changed. Eight
 * PositionClickListeners share this object as their callback. onItemClick switches on their source
 * id to set the count, switch tabs, open recharge or send the selected gift.
 */
package app.ui.binding;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.ui.dialog.DialogBuilder;
import app.gift.GiftDialog;
import app.gift.NoOpAction;
import app.nav.Nav;
import app.nav.UiUtils;
import app.binding.click.PositionClickListener;
import kotlin.jvm.functions.Function2;
import tech.telbebex.livechat.app.api.social.Gift;
import tech.telbebex.livechat.app.api.user.User;
import tech.telbebex.livechat.app.app.AppData;

public class UserProfileBinding extends UserProfileBaseBinding implements PositionClickListener.Callback {

    /**
     * Bit 1 marks the gift panel, bit 2 the user and bit 4 a full rebind. Mask 5 covers the panel
     * views, mask 6 the balance text, and bit 4 alone the listeners. The field starts at -1, but
     * the constructor's invalidateAll sets it to 4.
     */
    public long dirtyFlags = -1;
    @NonNull
    public final RelativeLayout headerLayout2;
    @NonNull
    public final LinearLayout giftTab;
    @NonNull
    public final TextView sendText;
    @NonNull
    public final LinearLayout count99Layout;
    @NonNull
    public final LinearLayout count10Layout;
    @NonNull
    public final LinearLayout count1Layout;
    @NonNull
    public final View divider;
    @NonNull
    public final LinearLayout watchTab;
    @NonNull
    public final TextView balanceText;
    @NonNull
    public final TextView rechargeText;
    @NonNull
    public final LinearLayout countLayout;
    @NonNull
    public final TextView countText;
    public final View.OnClickListener onSendClick;
    public final View.OnClickListener onWatchTabClick;
    public final View.OnClickListener onCount1Click;
    public final View.OnClickListener onCount99Click;
    public final View.OnClickListener onCountClick;
    public final View.OnClickListener onCount10Click;
    public final View.OnClickListener onGiftTabClick;
    public final View.OnClickListener onRechargeClick;

    public static final SparseIntArray idMap;
    static {
        idMap = new SparseIntArray();
        // Thirteen views found by id fill slots 14 to 26; slots 0 to 13 come from layout tags.
        idMap.put(2131231075, 14);
        idMap.put(2131231352, 15);
        idMap.put(2131231378, 16);
        idMap.put(2131231359, 17);
        idMap.put(2131231380, 18);
        idMap.put(2131231390, 19);
        idMap.put(2131231195, 20);
        idMap.put(2131231391, 21);
        idMap.put(2131231196, 22);
        idMap.put(2131231072, 23);
        idMap.put(2131231076, 24);
        idMap.put(2131231042, 25);
        idMap.put(2131231077, 26);
    }

    public UserProfileBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View view) {
        // 27 slots: 0 to 13 from layout tags and 14 to 26 from idMap.
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 27, null, idMap));
    }

    // Receives the views looked up once by mapBindings
    private UserProfileBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // Arguments follow UserProfileBaseBinding's parameter order, not the slot order. For
        // example, slot 23 becomes headerLayout and slot 14 becomes infoLayout.
        super(bindingComponent, view, 0, (ImageView) bindings[25], (LinearLayout) bindings[23],
                (LinearLayout) bindings[4], (LinearLayout) bindings[14], (LinearLayout) bindings[24],
                (LinearLayout) bindings[26], (LinearLayout) bindings[5], (RecyclerView) bindings[20],
                (RecyclerView) bindings[22], (TextView) bindings[15], (TextView) bindings[17], (View) bindings[16],
                (View) bindings[18], (ViewPager) bindings[19], (ViewPager) bindings[21]);
        // Tags are cleared only on views that were found through layout tags (slots 0 to 13).
        giftPageLayout.setTag((Object)null);
        watchPageLayout.setTag((Object)null);
        headerLayout2 = (RelativeLayout) bindings[0];
        headerLayout2.setTag((Object)null);
        giftTab = (LinearLayout) bindings[1];
        giftTab.setTag((Object)null);
        sendText = (TextView) bindings[10];
        sendText.setTag((Object)null);
        count99Layout = (LinearLayout) bindings[11];
        count99Layout.setTag((Object)null);
        count10Layout = (LinearLayout) bindings[12];
        count10Layout.setTag((Object)null);
        count1Layout = (LinearLayout) bindings[13];
        count1Layout.setTag((Object)null);
        divider = (View) bindings[2];
        divider.setTag((Object)null);
        watchTab = (LinearLayout) bindings[3];
        watchTab.setTag((Object)null);
        balanceText = (TextView) bindings[6];
        balanceText.setTag((Object)null);
        rechargeText = (TextView) bindings[7];
        rechargeText.setTag((Object)null);
        countLayout = (LinearLayout) bindings[8];
        countLayout.setTag((Object)null);
        countText = (TextView) bindings[9];
        countText.setTag((Object)null);

        view.setTag(androidx.databinding.library.R.id.dataBinding, this);
        // Each listener reports its number as sourceId to onItemClick. Which view
        // gets which listener is set in executeBindings.
        onSendClick = new PositionClickListener(this, 5);
        onWatchTabClick = new PositionClickListener(this, 2);
        onCount1Click = new PositionClickListener(this, 8);
        onCount99Click = new PositionClickListener(this, 6);
        onCountClick = new PositionClickListener(this, 4);
        onCount10Click = new PositionClickListener(this, 7);
        onGiftTabClick = new PositionClickListener(this, 1);
        onRechargeClick = new PositionClickListener(this, 3);
        // The listeners are created before this call, so the full rebind it schedules has them
        // ready to attach.
        this.invalidateAll();
    }

    @Override
    public void setGiftPanel(@Nullable GiftDialog giftPanel) {
        // The panel is stored before its bit is set, so the rebind reads the new panel.
        this.giftPanel = giftPanel;
        synchronized(this) {
            dirtyFlags |= 1;
        }

        // 6 matches the id that setVariable routes to setGiftPanel.
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public void setUser(@Nullable User user) {
        this.user = user;
        synchronized(this) {
            // Bit 2 alone refreshes only the balance text. For example, setUser with no other bits
            // pending leaves the flags at 2, which passes mask 6 but not mask 5 or bit 4.
            dirtyFlags |= 2;
        }

        // 4 matches the id that setVariable routes to setUser.
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copies and clears the flags in one locked step, so a setter that runs during binding
            // schedules a new pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        GiftDialog giftPanel = this.giftPanel;
        User user = this.user;

        boolean compact_giftPanelCompact = false;
        String userBuyCoinStr = null;
        String giftCountText = null;
        boolean giftPanelCurrentTabNotOne = false;
        boolean giftPanelCurrentTabNotTwo = false;
        // Panel state is read once per pass. With a null panel the tab is 0, the count is 0 and
        // compact is false, so countText shows "0" and both page layouts get true.
        if ((dirtyFlags & 5) != 0) {
            int giftPanelGiftCount = 0;
            int giftPanelCurrentTab = 0;
            if (giftPanel != null) {
                compact_giftPanelCompact = giftPanel.compact;
                giftPanelCurrentTab = giftPanel.currentTab;
                giftPanelGiftCount = giftPanel.giftCount;
            }

            // Example: currentTab 1 gives false for giftPageLayout and true for watchPageLayout,
            // and currentTab 2 gives the reverse.
            giftPanelCurrentTabNotTwo = giftPanelCurrentTab != 2;
            giftPanelCurrentTabNotOne = giftPanelCurrentTab != 1;
            // Example: a giftCount of 10 becomes the text "10".
            giftCountText = String.valueOf(giftPanelGiftCount);
        }

        if ((dirtyFlags & 6) != 0) {
            if (user != null) {
                // A null user leaves userBuyCoinStr null, and the balance text is then set from
                // null.
                userBuyCoinStr = user.getBuyCoinStr();
            }
        }

        if ((dirtyFlags & 5) != 0) {
            ViewVisibility.setVisibility(this.giftPageLayout, giftPanelCurrentTabNotOne);
            ViewVisibility.setVisibility(this.watchPageLayout, giftPanelCurrentTabNotTwo);
            // The compact flag is passed for both the gift tab and its divider, so the two change
            // together.
            ViewVisibility.setVisibility(this.giftTab, compact_giftPanelCompact);
            ViewVisibility.setVisibility(this.divider, compact_giftPanelCompact);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(countText, giftCountText);
        }

        // Listeners are attached only on a full rebind. Source ids by view: giftTab 1,
        // watchTab 2, rechargeText 3, countLayout 4, sendText 5, count99Layout 6,
        // count10Layout 7, count1Layout 8.
        if ((dirtyFlags & 4) != 0) {
            this.giftTab.setOnClickListener(onGiftTabClick);
            this.sendText.setOnClickListener(onSendClick);
            this.count99Layout.setOnClickListener(onCount99Click);
            this.count10Layout.setOnClickListener(onCount10Click);
            this.count1Layout.setOnClickListener(onCount1Click);
            this.watchTab.setOnClickListener(onWatchTabClick);
            this.rechargeText.setOnClickListener(onRechargeClick);
            this.countLayout.setOnClickListener(onCountClick);
        }

        if ((dirtyFlags & 6) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(balanceText, userBuyCoinStr);
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Replaces any pending bits with the full-rebind bit. Bit 4 passes masks 5 and 6 and
            // the bit-4 check, so every view and listener is refreshed.
            this.dirtyFlags = 4;
        }

        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Id 6 sets the panel and id 4 sets the user; any other id returns false. A value of the
        // wrong type throws ClassCastException at the cast.
        if (6 == variableId) {
            this.setGiftPanel((GiftDialog)variable);
            variableSet = true;
        } else if (4 == variableId) {
            this.setUser((User)variable);
            variableSet = true;
        } else {
            variableSet = false;
        }

        return variableSet;
    }


    @Override
    public final void onItemClick(int sourceId, View view) {
        // The panel is read at click time. With no panel, only source 3 (recharge) does anything.
        GiftDialog giftPanel = this.giftPanel;
        boolean giftPanelNotNull = giftPanel != null;
        switch(sourceId) {
            case 8:
                if (giftPanelNotNull) {
                    // Sources 8, 7 and 6 set fixed counts of 1, 10 and 99 on the panel. This
                    // binding shows the new count only after its next rebind.
                    giftPanel.setGiftCount(1);
                }
                break;
            case 7:
                if (giftPanelNotNull) {
                    giftPanel.setGiftCount(10);
                }
                break;
            case 6:
                if (giftPanelNotNull) {
                    giftPanel.setGiftCount(99);
                }
                break;
            case 5:
                if (giftPanelNotNull) {
                    // Sending runs its checks in order: a gift must be selected, the current
                    // user's isLiver() must be false, and the balance must cover the total. Each
                    // failed check shows a message and stops.
                    if (giftPanel.selectedGift == null) {
                        UiUtils.INSTANCE.showToast("请选择礼物", 0);
                        break;
                    }
                    User currentUser = AppData.INSTANCE.getCurrentUser();
                    if (currentUser.isLiver()) {
                        // A notice dialog with a single positive button bound to
                        // NoOpAction.INSTANCE is shown instead of sending.
                        Context context = giftPanel.getContext();
                        DialogBuilder dialog = new DialogBuilder(context);
                        dialog.setTitle("温馨提示");
                        dialog.setMessage("暂未开放主播赠送礼物");
                        dialog.setPositiveButton("我知道了", NoOpAction.INSTANCE);
                        dialog.show();
                        break;
                    }
                    Gift selectedGift = giftPanel.selectedGift;
                    // Example: a price of 20 and a giftCount of 10 give 200, which must not exceed
                    // getBuyCoin(). A balance of 199 stops here, and a balance of 200 passes.
                    int totalPrice = selectedGift.getPrice() * giftPanel.giftCount;
                    User buyer = AppData.INSTANCE.getCurrentUser();
                    if (totalPrice > buyer.getBuyCoin()) {
                        UiUtils.INSTANCE.showToast("余额不足，请先充值", 0);
                        break;
                    }
                    // The send itself is left to the panel's onGiftSelected callback, which gets
                    // the gift and the count. If no callback is set, the click does nothing more.
                    Function2 onGiftSelected = giftPanel.onGiftSelected;
                    if (onGiftSelected != null) {
                        Gift gift = giftPanel.selectedGift;
                        onGiftSelected.invoke(gift, giftPanel.giftCount);
                    }
                }
                break;
            case 4:
                if (giftPanelNotNull) {
                    // Source 4 is the count row; what the toggle does is up to the panel.
                    giftPanel.toggleGiftCount();
                }
                break;
            case 3:
                // Recharge does not use the panel, so it runs even when giftPanel is null.
                Nav.openRecharge();
                break;
            case 2:
                if (giftPanelNotNull) {
                    // Tab choices go to the panel. The page visibility follows on the next rebind,
                    // from currentTab.
                    giftPanel.selectTab(2);
                }
                break;
            case 1:
                if (giftPanelNotNull) {
                    giftPanel.selectTab(1);
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The field count is 0, so changes inside the panel or the user do not trigger a rebind by
        // themselves.
        return false;
    }
}
