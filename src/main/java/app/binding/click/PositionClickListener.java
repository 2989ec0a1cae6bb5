package app.binding.click;

import android.view.View;

/**
 * OnClickListener that forwards the click, together with a fixed id, to a callback
 */
public final class PositionClickListener implements View.OnClickListener {

    public final Callback listener;
    public final int position;

    public PositionClickListener(Callback listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // Every click reports the same position fixed at construction, together with the view that
        // was clicked.
        listener.onItemClick(position, v);
    }

    public interface Callback {
        void onItemClick(int position, View view);
    }

}
