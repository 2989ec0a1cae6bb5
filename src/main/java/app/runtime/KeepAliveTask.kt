/*
 * A timer task that moves each run onto the main dispatcher before calling
 * WebViewKeepAlive.keepAlive, instead of running it on the timer's thread.
 */
package app.runtime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.TimerTask

class KeepAliveTask : TimerTask() {

    override fun run() {
        GlobalScope.launch(Dispatchers.Main) { WebViewKeepAlive.keepAlive() }
    }
}
