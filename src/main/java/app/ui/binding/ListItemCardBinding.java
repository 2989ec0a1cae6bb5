/*
 * Fills a list row from one TitleBarConfig: the title, left text and icon, right text and two
 * right icons, three text colors, a divider, and click handlers for the left and right areas.
 * setItem stores the config and raises bit 0x1 of dirtyFlags, invalidateAll sets bit 0x2, and each
 * of them schedules a rebind. executeBindings then takes and clears the flags under the lock. If
 * either bit was set, it recomputes every value from the stored config and writes all the views in
 * one block. Two listener objects are created once and then reused; on each pass their target
 * config is replaced.
 */
package app.ui.binding;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.adapters.TextViewBindingAdapter;

import app.feature.common.TitleBarConfig;
import app.nav.StringUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public class ListItemCardBinding extends ListItemBaseBinding {

    public static final android.util.SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Maps one view id to slot 9, which becomes the container. mapBindings fills slots 0 to 8
        // from the layout's own tags.
        sViewsWithIds.put(2131231186, 9);
    }
    public final android.widget.LinearLayout rootLayout;
    public final android.widget.LinearLayout leftLayout;
    public final android.widget.TextView leftTextView;
    public final android.widget.ImageView rightIconView;
    public final android.widget.LinearLayout rightContainer;
    public final android.widget.ImageView secondaryIconView;
    public final android.widget.TextView rightTextView;
    public CancelClickListener mListenersCancelListener;
    public ActionClickListener mListenersActionListener;

    /**
     * Starts at -1, with every bit set, until the constructor's invalidateAll replaces it with
     * 0x2. It is read and zeroed inside synchronized(this), so hasPendingBindings is true only
     * between a change and the next pass.
     */
    public long dirtyFlags = -1L;

    public ListItemCardBinding(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, null, sViewsWithIds));
    }
    private ListItemCardBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots 9, 4 and 1 go to the base class as the container, title and divider; the other
        // slots go to this class's own fields.
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[9]
            , (android.widget.TextView) bindings[4]
            , (android.view.View) bindings[1]
            );
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        // Clears the tag that mapBindings used to find this view. The same is done for each
        // tag-located view below, but not for the container, which was found by id.
        this.rootLayout.setTag(null);
        this.leftLayout = (android.widget.LinearLayout) bindings[2];
        this.leftLayout.setTag(null);
        this.leftTextView = (android.widget.TextView) bindings[3];
        this.leftTextView.setTag(null);
        this.rightIconView = (android.widget.ImageView) bindings[5];
        this.rightIconView.setTag(null);
        this.rightContainer = (android.widget.LinearLayout) bindings[6];
        this.rightContainer.setTag(null);
        this.secondaryIconView = (android.widget.ImageView) bindings[7];
        this.secondaryIconView.setTag(null);
        this.rightTextView = (android.widget.TextView) bindings[8];
        this.rightTextView.setTag(null);
        this.titleTextView.setTag(null);
        this.dividerView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns the bits rather than ORing them, so a pending 0x1 is dropped. That
                // is harmless: 0x2 alone passes the 0x3 test and rebinds from the current mItem.
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only variable id 9 is accepted; any other id returns false and changes nothing.
        if (9 == variableId) {
            setItem((TitleBarConfig) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setItem(TitleBarConfig item) {
        // The item is stored before the flag is raised, so the pass scheduled by requestRebind
        // sees it. A null item is allowed and clears the texts, icons and listeners.
        this.mItem = item;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    // no observable fields are registered by this binding
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Copying and zeroing happen in one locked step. A setItem that arrives during this
            // pass sets 0x1 again and gets a pass of its own.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        TitleBarConfig item = this.mItem;
        Drawable itemLeftIcon = null;
        CancelClickListener cancelClickListener = null;
        // Bit 0x1 (new item) or bit 0x2 (invalidate) means every view value must be recomputed;
        // with neither bit set, nothing is written.
        long itemDirty = dirtyFlags & 0x3L;
        boolean rightContainerGone;
        int titleTextColor;
        boolean titleGone;
        boolean dividerGone;
        ActionClickListener actionClickListener;
        String itemTitle;
        boolean secondaryIconGone;
        Drawable itemRightIcon;
        boolean rightTextGone;
        boolean rightIconGone;
        Drawable itemSecondaryIcon;
        int rightTextColor;
        String itemRightText;
        boolean leftLayoutGone;
        int leftTextColor;
        String itemLeftText;
        if (itemDirty != 0L) {
            boolean hasRightContent;
            boolean itemShowRight;
            boolean hasLeftContent;
            if (item != null) {
                String rightText = item.rightText;
                // The right side has content when the right text is not blank or a secondary icon
                // is set. For example, rightText "  " with no secondary icon gives false, so
                // rightContainerGone is true even if showRight is true; rightText "5" gives true.
                hasRightContent = (rightText != null && !StringsKt.isBlank(rightText)) || item.secondaryIcon != null;
                itemShowRight = item.showRight;
                itemRightText = item.rightText;
                itemTitle = item.title;
                String leftText = item.leftText;
                // The left side uses the same rule: left text that is not blank, or a left icon.
                hasLeftContent = (leftText != null && !StringsKt.isBlank(leftText)) || item.leftIcon != null;
                itemLeftText = item.leftText;
                // Each listener is created on first use and then reused. Only its value is pointed
                // at the current item, so the views keep the same listener object across passes.
                cancelClickListener = mListenersCancelListener;
                if (cancelClickListener == null) {
                    cancelClickListener = new CancelClickListener();
                    mListenersCancelListener = cancelClickListener;
                }
                cancelClickListener.value = item;
                itemSecondaryIcon = item.secondaryIcon;
                itemRightIcon = item.rightIcon;
                actionClickListener = mListenersActionListener;
                if (actionClickListener == null) {
                    actionClickListener = new ActionClickListener();
                    mListenersActionListener = actionClickListener;
                }
                actionClickListener.value = item;
                itemLeftIcon = item.leftIcon;
            } else {
                // With a null item, every text, icon and listener is null and both content flags
                // are false. As a result, the Gone flags for the left layout, the right container
                // and the divider all come out true.
                itemRightText = null;
                cancelClickListener = null;
                itemSecondaryIcon = null;
                itemRightIcon = null;
                actionClickListener = null;
                itemLeftText = null;
                itemTitle = null;
                hasRightContent = false;
                itemShowRight = false;
                hasLeftContent = false;
            }
            if (itemDirty != 0L) {
                long showRightFlags;
                long colorFlags;
                if (itemShowRight) {
                    showRightFlags = dirtyFlags | 0x8L | 0x20L;
                    colorFlags = 0x80L;
                } else {
                    showRightFlags = dirtyFlags | 0x4L | 0x10L;
                    colorFlags = 0x40L;
                }
                dirtyFlags = showRightFlags | colorFlags;
            }
            rightContainerGone = !hasRightContent;
            TextView leftTextView = this.leftTextView;
            // showRight chooses between two color ids, and the right text and the title use the
            // same pair. With showRight false, all three take the second id.
            leftTextColor = itemShowRight ? getColorFromResource(leftTextView, 2131034446) : getColorFromResource(leftTextView, 2131034252);
            if (itemShowRight) {
                rightTextColor = getColorFromResource(this.rightTextView, 2131034446);
            } else {
                rightTextColor = getColorFromResource(this.rightTextView, 2131034252);
            }
            // The divider depends only on showRight, not on whether any right content exists.
            dividerGone = !itemShowRight;
            titleTextColor = itemShowRight ? getColorFromResource(this.titleTextView, 2131034446) : getColorFromResource(this.titleTextView, 2131034252);
            // The right text view and the right container are decided by different tests: the text
            // by StringUtils.isNullOrEmpty on rightText, the container by the blank-or-icon check
            // above.
            rightTextGone = StringUtils.isNullOrEmpty(itemRightText);
            titleGone = StringUtils.isNullOrEmpty(itemTitle);
            leftLayoutGone = !hasLeftContent;
            secondaryIconGone = itemSecondaryIcon == null;
            rightIconGone = itemRightIcon == null;
        } else {
            itemLeftIcon = null;
            itemSecondaryIcon = null;
            itemRightIcon = null;
            actionClickListener = null;
            itemRightText = null;
            itemLeftText = null;
            itemTitle = null;
            leftLayoutGone = false;
            rightTextColor = 0;
            rightContainerGone = false;
            rightIconGone = false;
            secondaryIconGone = false;
            leftTextColor = 0;
            titleGone = false;
            titleTextColor = 0;
            rightTextGone = false;
            dividerGone = false;
        }
        // The bits ORed in above never clear 0x1 or 0x2, so this test matches itemDirty: views are
        // written exactly when their values were recomputed.
        if ((dirtyFlags & 0x3L) != 0) {
            this.leftLayout.setOnClickListener(cancelClickListener);
            ViewVisibility.setVisibility(this.leftLayout, leftLayoutGone);
            TextView leftTextView = this.leftTextView;
            if (itemLeftIcon != null) {
                // Gives the icon its intrinsic size, because a compound drawable is drawn within
                // its own bounds. A null icon skips this step and removes the start drawable.
                itemLeftIcon.setBounds(0, 0, itemLeftIcon.getIntrinsicWidth(), itemLeftIcon.getIntrinsicHeight());
            }
            // Reads the current top, end and bottom drawables so that only the start slot is
            // replaced.
            Drawable[] compoundDrawablesRelative = leftTextView.getCompoundDrawablesRelative();
            leftTextView.setCompoundDrawablesRelative(itemLeftIcon, compoundDrawablesRelative[1], compoundDrawablesRelative[2],
                    compoundDrawablesRelative[3]);
            TextViewBindingAdapter.setText(this.leftTextView, itemLeftText);
            this.leftTextView.setTextColor(leftTextColor);
            this.rightIconView.setImageDrawable(itemRightIcon);
            ViewVisibility.setVisibility(this.rightIconView, rightIconGone);
            // When the item is null, a null listener is passed here, which removes the right
            // container's click handler; the left layout is handled the same way above.
            this.rightContainer.setOnClickListener(actionClickListener);
            ViewVisibility.setVisibility(this.rightContainer, rightContainerGone);
            this.secondaryIconView.setImageDrawable(itemSecondaryIcon);
            ViewVisibility.setVisibility(this.secondaryIconView, secondaryIconGone);
            TextViewBindingAdapter.setText(this.rightTextView, itemRightText);
            this.rightTextView.setTextColor(rightTextColor);
            ViewVisibility.setVisibility(this.rightTextView, rightTextGone);
            TextViewBindingAdapter.setText(this.titleTextView, itemTitle);
            this.titleTextView.setTextColor(titleTextColor);
            ViewVisibility.setVisibility(this.titleTextView, titleGone);
            ViewVisibility.setVisibility(this.dividerView, dividerGone);
        }
    }

    /**
     * Runs the item's right-click callback if one is set. value is the item from the last binding
     * pass.
     */
    public static class ActionClickListener implements android.view.View.OnClickListener{
        public TitleBarConfig value;
        @Override
        public void onClick(android.view.View arg1) {
            Function0<Unit> onRightClickListener = this.value.onRightClickListener;
            if (onRightClickListener != null) {
                onRightClickListener.invoke();
            }
        }
    }
    /**
     * Calls the left-click callback of the item stored by the last binding pass.
     */
    public static class CancelClickListener implements android.view.View.OnClickListener{
        public TitleBarConfig value;
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onLeftClickListener.invoke();
        }
    }
}
