package app.call

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.ConcurrentLinkedQueue

/** Every script that the app evaluates in a web view, in order (Robolectric's WebView keeps only the last). */
@Implements(WebView::class)
class PageScripts : ShadowWebView() {
    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // The shadow still records the script, so lastEvaluatedJavascript keeps working.
        super.evaluateJavascript(script, callback)
        evaluated.add(script)
    }

    companion object {
        /**
         * One queue shared by every web view, in a thread-safe queue.
         */
        val evaluated = ConcurrentLinkedQueue<String>()
    }
}
