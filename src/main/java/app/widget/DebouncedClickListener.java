/*
 * Wraps a click listener so that clicks on a view within two seconds of its last accepted click
 * are dropped. The time of the last accepted click is kept in the view's own tag.
 */
package app.widget;

import android.view.View;

import com.netease.nis.basesdk.Logger;

import tech.telbebex.livechat.app.R;

//防抖点击监听器
public class DebouncedClickListener implements View.OnClickListener {

    public final View.OnClickListener delegate;

    public DebouncedClickListener(View.OnClickListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onClick(View v) {
        // 点击时间
        long curClickTime = System.currentTimeMillis();
        // 上次点击时间
        long lastClickTime = 0L;

        if (v.getTag(R.id.last_click_time) != null) {
            lastClickTime = (long) v.getTag(R.id.last_click_time);
        }

        // 两次点击间隔时间
        long intervalTime = curClickTime - lastClickTime;

        // The window runs from the last accepted click, because dropped clicks never update the
        // tag: after a click accepted at 1000 ms, a click at 2500 is dropped (1500) and one at
        // 3001 passes (2001).
        if ((lastClickTime != 0L) && (intervalTime <= 2000)) {
            //本次点击丢弃
            Logger.d("本次点击丢弃");
        } else {
            //更新点击时间
            if (delegate != null) {
                delegate.onClick(v);
            }
            v.setTag(R.id.last_click_time, curClickTime);
        }
    }

}
