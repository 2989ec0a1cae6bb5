/*
 * Binds one Gift to a six-view list item made up of a selection badge, an overlay, an icon, a name
 * and a price. setGift, or setVariable with id 5, stores the gift, sets dirty bit 0 and requests a
 * rebind. executeBindings later takes a snapshot of dirtyFlags, clears it under the object lock,
 * and refreshes every view when bit 0 or bit 1 was set. The lock guards only dirtyFlags; the gift
 * field is read outside it.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import tech.telbebex.livechat.app.api.social.Gift;

public class GiftItemBinding extends GiftBaseBinding  {

    public final LinearLayout rootLayout;
    public final ImageView badgeImage;
    public final RelativeLayout overlayLayout;
    public final ImageView iconImage;
    public final TextView nameText;
    public final TextView priceText;
    // Bit 0: gift changed, bit 1: full rebind requested.
    public long dirtyFlags;

    public GiftItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View view) {
        // Asks mapBindings for six slots, which the private constructor reads in order as indexes
        // 0 to 5.
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 6, null, null));
    }

    private GiftItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View view, Object[] bindings) {
        super(bindingComponent, view, 0);
        // invalidateAll() at the end of the constructor overwrites this with 2, so the first executeBindings() pass binds
        // every view.
        this.dirtyFlags = -1L;
        this.rootLayout = ((LinearLayout) bindings[0]);
        this.rootLayout.setTag(null);
        this.badgeImage = ((ImageView) bindings[1]);
        this.badgeImage.setTag(null);
        this.overlayLayout = ((RelativeLayout) bindings[2]);
        this.overlayLayout.setTag(null);
        this.iconImage = ((ImageView) bindings[3]);
        this.iconImage.setTag(null);
        this.nameText = ((TextView) bindings[4]);
        this.nameText.setTag(null);
        this.priceText = ((TextView) bindings[5]);
        this.priceText.setTag(null);
        // Stores this binding on the root view under the dataBinding id, so the binding can be
        // looked up from its view.
        view.setTag(androidx.databinding.library.R.id.dataBinding, this);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including the -1 set in the constructor.
            return this.dirtyFlags != 0L;
        }
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns rather than ORs, which drops a pending bit 0; nothing is lost because bit 1
            // alone makes executeBindings refresh every view.
            this.dirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean handled = true;
        // Only id 5 is handled; any other id returns false and leaves the gift untouched, and a
        // non-Gift value for id 5 fails the cast.
        if (5 == variableId) {
            setGift((Gift) variable);
        } else {
            handled = false;
        }
        return handled;
    }
    @Override
    public void setGift(Gift gift) {
        this.gift = gift;
        synchronized(this) {
            this.dirtyFlags |= 1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    public void executeBindings() {
        long flags;
        synchronized(this) {
            // Taking and clearing the flags together means a setGift that arrives during binding
            // sets its bit again and triggers another pass.
            flags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }


        Gift gift = this.gift;
        int price = 0;

        // Bit 0 or bit 1 both mean a full refresh, since the gift is the only variable.
        long giftDirty = flags & 3L;
        String badgeUrl = null;
        String iconUrl = null;
        String priceText = null;
        String name = null;
        int isNormal = 0, isSelected = 0;

        if (giftDirty != 0L) {
            // A null gift leaves price 0, a null name and icon, and no selection, so the price
            // reads "0", the badge is off and the overlay is on.
            if (gift != null) {
                price = gift.getPrice();
                name = gift.getName();
                iconUrl = gift.getImageUrl();
                isSelected = gift.getSelected() ? 1 : 0;
            }

            // The badge shows the same image URL as the icon.
            badgeUrl = iconUrl;
            priceText = String.valueOf(price);
            // Flips 1 to 0 and 0 to 1, so a selected gift turns the badge on and the overlay off,
            // and an unselected one does the reverse.
            isNormal = isSelected ^ 1;
        }

        if (giftDirty != 0L) {
            ViewVisibility.setVisibility(this.badgeImage, isSelected != 0);
            ImageLoader.loadImage(this.badgeImage, badgeUrl, null);

            ViewVisibility.setVisibility(this.overlayLayout, isNormal != 0);
            ImageLoader.loadImage(this.iconImage, iconUrl, null);

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.nameText, name);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.priceText, priceText);
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, since localFieldCount is 0, so there is never a
        // field change to act on.
        return false;
    }
}
