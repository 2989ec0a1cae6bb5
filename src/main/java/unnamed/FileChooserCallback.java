/*
 * Answers a web page's file-chooser callback when an album action completes. Kinds 0, 1 and 2 each
 * pass an empty Uri array and ignore the result string, while any other kind throws.
 */
package unnamed;

import android.net.Uri;
import android.webkit.ValueCallback;

import com.yanzhenjie.album.Action;

public final class FileChooserCallback implements Action<String> {
    public final int kind;

    public final ValueCallback<Uri[]> callback;

    @Override
    public final void onAction(String result) {
        // Each branch answers the callback exactly once.
        if (kind == 0) {
            callback.onReceiveValue(new Uri[0]);
        } else if (kind == 1) {
            callback.onReceiveValue(new Uri[0]);
        } else if (kind == 2) {
            callback.onReceiveValue(new Uri[0]);
        } else {
            // Any kind other than 0, 1 or 2 is not a file chooser of the web page.
            throw new IllegalStateException("kind " + kind);
        }
    }

    public FileChooserCallback(int kind, ValueCallback<Uri[]> callback) {
        this.kind = kind;
        this.callback = callback;
    }
}
