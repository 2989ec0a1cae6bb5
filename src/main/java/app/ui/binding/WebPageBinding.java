/*
 * Exposes a page layout's container, title text and web view through the base class, with no bound
 * values to draw. executeBindings writes nothing; it only clears the flags that invalidateAll
 * sets.
 */
package app.ui.binding;

import android.view.View;

public class WebPageBinding extends WebViewBaseBinding {

    public static final android.util.SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // All three child views are found by id into slots 1 to 3. Only the root, in slot 0, comes
        // from a tag, so only its tag is cleared.
        sViewsWithIds.put(2131231189, 1);
        sViewsWithIds.put(2131231393, 2);
        sViewsWithIds.put(2131231351, 3);
    }
    public final android.widget.LinearLayout rootLayout;

    public long dirtyFlags = -1L;

    public WebPageBinding(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }
    private WebPageBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.webkit.WebView) bindings[2]
            );
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 keeps hasPendingBindings true until the next pass clears it.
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
        if (3 == variableId) {
            // the item is accepted but not used by this layout
            app.feature.common.TitleBarConfig item = (app.feature.common.TitleBarConfig) variable;
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    // no observable fields are registered by this binding
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Clearing the flags is the whole pass; it stops hasPendingBindings from reporting work
        // after each invalidate.
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }
}
