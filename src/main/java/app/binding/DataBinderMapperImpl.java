/*
 * Turns an inflated root view and its layout resource id into the matching generated binding, and
 * turns a root tag back into that id. Both directions rest on one numbering: LAYOUT_IDS maps each
 * resource id to a case index from 1 to 21, the switch in the single-view getDataBinder picks the
 * binding class by that index after checking the view's tag, and getLayoutId reads the name for
 * the same index from LAYOUT_NAMES. The two tables and the switch therefore have to be edited
 * together. Layouts not listed give null or 0, and collectDependencies returns one further mapper,
 * from the data binding library's base adapters, as a dependency of this one.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import app.ui.binding.CallDialogBinding;
import app.ui.binding.CallInviteBinding;
import app.ui.binding.CallUserItemBinding;
import app.ui.binding.ContentBinding;
import app.ui.binding.DialogButtonsBinding;
import app.ui.binding.EditFormBindingImpl;
import app.ui.binding.GiftItemBinding;
import app.ui.binding.ListItemCardBinding;
import app.ui.binding.ProgressDialogBinding;
import app.ui.binding.ProgressImageItemBinding;
import app.ui.binding.SelectedBackgroundBinding;
import app.ui.binding.SvgaLayoutBinding;
import app.ui.binding.TextItemBinding;
import app.ui.binding.UserProfileBinding;
import app.ui.binding.UserReportBinding;
import app.ui.binding.VideoCallBinding;
import app.ui.binding.VideoDialogBindingImpl;
import app.ui.binding.VoiceCallBinding;
import app.ui.binding.VoiceDialogBinding;
import app.ui.binding.WebPageBinding;
import app.ui.binding.WebViewBinding;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;

import tech.telbebex.livechat.app.R;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Keys are layout resource ids and values are case indexes 1 to 21. Index 0 is never used
     * because SparseIntArray.get returns 0 for a missing key, which the getDataBinder methods read as "not
     * handled here". The capacity of 21 equals the number of entries. Adding a layout needs a new
     * key, a new index and a new case.
     */
    public static final SparseIntArray LAYOUT_IDS = new SparseIntArray(21);

    static {
        // Each value put here is also the position of that layout's name in LAYOUT_NAMES: for
        // example R.layout.base_url gets 7, and LAYOUT_NAMES[7] is "base_url". A value with no
        // matching position there would make getLayoutId read the wrong name or run past the end
        // of the array.
        LAYOUT_IDS.put(R.layout.activity_video_call, 1);
        LAYOUT_IDS.put(R.layout.activity_video_dialog, 2);
        LAYOUT_IDS.put(R.layout.activity_voice_call, 3);
        LAYOUT_IDS.put(R.layout.activity_voice_dialog, 4);
        LAYOUT_IDS.put(R.layout.activity_web_view, 5);
        LAYOUT_IDS.put(R.layout.activity_welcome, 6);
        LAYOUT_IDS.put(R.layout.base_url, 7);
        LAYOUT_IDS.put(R.layout.dialog_alert, 8);
        LAYOUT_IDS.put(R.layout.dialog_gift_bottom, 9);
        LAYOUT_IDS.put(R.layout.item_gift, 10);
        LAYOUT_IDS.put(R.layout.item_indicator, 11);
        LAYOUT_IDS.put(R.layout.layout_call_end, 12);
        LAYOUT_IDS.put(R.layout.layout_call_wait, 13);
        LAYOUT_IDS.put(R.layout.layout_dialog_end, 14);
        LAYOUT_IDS.put(R.layout.layout_dialog_wait, 15);
        LAYOUT_IDS.put(R.layout.layout_item_roommsg, 16);
        LAYOUT_IDS.put(R.layout.layout_upgrade, 17);
        LAYOUT_IDS.put(R.layout.nav_common, 18);
        LAYOUT_IDS.put(R.layout.popup_buy_vip, 19);
        LAYOUT_IDS.put(R.layout.popup_svga_player, 20);
        LAYOUT_IDS.put(R.layout.popup_webview, 21);
    }

    /**
     * Layout names by case index, as their root tags give them.
     */
    private static final String[] LAYOUT_NAMES = {null,
            "activity_video_call",
            "activity_video_dialog",
            "activity_voice_call",
            "activity_voice_dialog",
            "activity_web_view",
            "activity_welcome",
            "base_url",
            "dialog_alert",
            "dialog_gift_bottom",
            "item_gift",
            "item_indicator",
            "layout_call_end",
            "layout_call_wait",
            "layout_dialog_end",
            "layout_dialog_wait",
            "layout_item_roommsg",
            "layout_upgrade",
            "nav_common",
            "popup_buy_vip",
            "popup_svga_player",
            "popup_webview",
    };

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // The capacity of 1 matches the single mapper added on the next line.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    /**
     * For a listed layout the result is always a new binding or an exception, never null. For
     * example, the id of R.layout.item_gift gives index 10, a root tag of "layout/item_gift_0"
     * yields a GiftItemBinding, and a tag of "layout/item_gift_1" throws IllegalArgumentException
     * with the received tag in its message.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
                                         int layoutId) {
        int localizedLayoutId = LAYOUT_IDS.get(layoutId);
        // Unlisted layouts skip the view entirely, so their tag is never read and they reach the
        // final return null.
        if(localizedLayoutId > 0) {
            // A null tag on a listed layout is an error rather than a null result, so the caller
            // sees a failure instead of a missing binding.
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // Every case accepts only the "_0" form of its own tag, compared with String.equals. A
            // tag that is not a String, or that names another layout, also ends in the case's
            // IllegalArgumentException.
            switch(localizedLayoutId) {
                case  1: {
                    if ("layout/activity_video_call_0".equals(tag)) {
                        return new VideoCallBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_video_call is invalid. Received: " + tag);
                }
                case  2: {
                    if ("layout/activity_video_dialog_0".equals(tag)) {
                        return new VideoDialogBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_video_dialog is invalid. Received: " + tag);
                }
                case  3: {
                    if ("layout/activity_voice_call_0".equals(tag)) {
                        return new VoiceCallBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_voice_call is invalid. Received: " + tag);
                }
                case  4: {
                    if ("layout/activity_voice_dialog_0".equals(tag)) {
                        return new VoiceDialogBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_voice_dialog is invalid. Received: " + tag);
                }
                case  5: {
                    if ("layout/activity_web_view_0".equals(tag)) {
                        return new WebPageBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_web_view is invalid. Received: " + tag);
                }
                case  6: {
                    if ("layout/activity_welcome_0".equals(tag)) {
                        return new ProgressImageItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_welcome is invalid. Received: " + tag);
                }
                case  7: {
                    if ("layout/base_url_0".equals(tag)) {
                        return new EditFormBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for base_url is invalid. Received: " + tag);
                }
                case  8: {
                    if ("layout/dialog_alert_0".equals(tag)) {
                        return new ContentBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_alert is invalid. Received: " + tag);
                }
                case  9: {
                    if ("layout/dialog_gift_bottom_0".equals(tag)) {
                        return new UserProfileBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_gift_bottom is invalid. Received: " + tag);
                }
                case  10: {
                    if ("layout/item_gift_0".equals(tag)) {
                        return new GiftItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_gift is invalid. Received: " + tag);
                }
                case  11: {
                    if ("layout/item_indicator_0".equals(tag)) {
                        return new SelectedBackgroundBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_indicator is invalid. Received: " + tag);
                }
                case  12: {
                    if ("layout/layout_call_end_0".equals(tag)) {
                        return new CallUserItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for layout_call_end is invalid. Received: " + tag);
                }
                case  13: {
                    if ("layout/layout_call_wait_0".equals(tag)) {
                        return new CallDialogBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for layout_call_wait is invalid. Received: " + tag);
                }
                case  14: {
                    if ("layout/layout_dialog_end_0".equals(tag)) {
                        return new UserReportBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for layout_dialog_end is invalid. Received: " + tag);
                }
                case  15: {
                    if ("layout/layout_dialog_wait_0".equals(tag)) {
                        return new CallInviteBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for layout_dialog_wait is invalid. Received: " + tag);
                }
                case  16: {
                    if ("layout/layout_item_roommsg_0".equals(tag)) {
                        return new TextItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for layout_item_roommsg is invalid. Received: " + tag);
                }
                case  17: {
                    if ("layout/layout_upgrade_0".equals(tag)) {
                        return new ProgressDialogBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for layout_upgrade is invalid. Received: " + tag);
                }
                case  18: {
                    if ("layout/nav_common_0".equals(tag)) {
                        return new ListItemCardBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for nav_common is invalid. Received: " + tag);
                }
                case  19: {
                    if ("layout/popup_buy_vip_0".equals(tag)) {
                        return new DialogButtonsBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for popup_buy_vip is invalid. Received: " + tag);
                }
                case  20: {
                    if ("layout/popup_svga_player_0".equals(tag)) {
                        return new SvgaLayoutBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for popup_svga_player is invalid. Received: " + tag);
                }
                case  21: {
                    if ("layout/popup_webview_0".equals(tag)) {
                        return new WebViewBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for popup_webview is invalid. Received: " + tag);
                }
            }
        }
        // Only unlisted layouts arrive here, because the switch has a case for each of the 21
        // indexes and every case either returns or throws.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // A null or empty array returns null before the lookup, so views[0] below is always
        // present.
        if(views == null || views.length == 0) {
            return null;
        }
        // Only the first view's tag is checked, and no binding is built in this method: it ends in
        // null unless that tag is null for a listed layout, which throws.
        int localizedLayoutId = LAYOUT_IDS.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    /**
     * The layout id for a root tag "layout/<name>_0", or 0 for a tag of no layout here.
     */
    @Override
    public int getLayoutId(String tag) {
        // Rejecting anything without the "layout/" prefix or the "_0" suffix keeps the substring
        // below in range. For example, "layout/item_gift" and "item_gift_0" both give 0.
        if (tag == null || !tag.startsWith("layout/") || !tag.endsWith("_0")) {
            return 0;
        }
        // The prefix is 7 characters and the suffix 2, so "layout/item_gift_0" is cut down to
        // "item_gift".
        String name = tag.substring("layout/".length(), tag.length() - 2);
        // A linear scan over the entries: valueAt gives the case index used to read LAYOUT_NAMES,
        // and keyAt gives the resource id returned on a match. SparseIntArray keeps its keys
        // sorted, so this order follows the resource ids, not the case indexes. Because the names
        // are unique, at most one entry can match.
        for (int i = 0; i < LAYOUT_IDS.size(); i++) {
            if (LAYOUT_NAMES[LAYOUT_IDS.valueAt(i)].equals(name)) {
                return LAYOUT_IDS.keyAt(i);
            }
        }
        return 0;
    }

    /**
     * The bindings number their variables without names.
     */
    @Override
    public String convertBrIdToString(int localId) {
        // Every localId, including 0, gets null.
        return null;
    }
}
