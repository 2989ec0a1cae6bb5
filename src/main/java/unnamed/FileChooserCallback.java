package unnamed;

import android.net.Uri;
import android.webkit.ValueCallback;

import com.yanzhenjie.album.Action;

import kotlin.jvm.internal.Intrinsics;

/**
 * For kinds 0 to 2, callback must be a ValueCallback. Each kind answers it with an empty Uri
 * array, meaning no file was chosen.
 */
public final class FileChooserCallback<T> implements Action {
    public final int kind;

    public final Object callback;

    @Override
    public final void onAction(Object obj) {
        int i = this.kind;
        if (i == 0) {
            Intrinsics.checkNotNullParameter((String) obj, "it");
            ((ValueCallback) this.callback).onReceiveValue(new Uri[0]);
        } else if (i == 1) {
            Intrinsics.checkNotNullParameter((String) obj, "it");
            ((ValueCallback) this.callback).onReceiveValue(new Uri[0]);
        } else if (i == 2) {
            Intrinsics.checkNotNullParameter((String) obj, "it");
            ((ValueCallback) this.callback).onReceiveValue(new Uri[0]);
        } else {
            // Any kind other than 0, 1 or 2 throws NullPointerException.
            throw null;
        }
    }

    public FileChooserCallback(int i, Object obj) {
        this.kind = i;
        this.callback = obj;
    }
}
